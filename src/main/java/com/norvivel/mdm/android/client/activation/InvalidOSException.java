/*
 * Throwable whose text sits in its own field, read via getMsg; getMessage returns null.
 */
package com.norvivel.mdm.android.client.activation;

public class InvalidOSException extends Throwable {
    private final String msg;

    public InvalidOSException(String s) {
        msg = s;
    }

    public String getMsg() {
        return msg;
    }
}
