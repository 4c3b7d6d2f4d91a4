/*
 * Checked exception with the fixed message "NoKnoxContainer" and no other state.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

public class NoKnoxContainerException extends Exception {
    private static final long serialVersionUID = -4465586094997037902L;
    public NoKnoxContainerException(){
        super("NoKnoxContainer");
    }
}
