/*
 * Checked exception that carries only a message string, with no cause or extra state.
 */
package com.norvivel.mdm.android.client.exceptions;

public class DeviceException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeviceException(String message) {
        super(message);
    }
}
