/*
 * A Throwable whose text lives in its own field, read through getMsg; getMessage stays null.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

public class MessageException extends Throwable {
    private final String msg;

    public MessageException(final String msg) {
        this.msg = msg;
    }
    public String getMsg() {
        return msg;
    }
}
