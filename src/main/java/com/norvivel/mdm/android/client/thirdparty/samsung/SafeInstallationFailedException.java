/*
 * Checked exception with no message or fields of its own.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

public class SafeInstallationFailedException extends Exception {
    private static final long serialVersionUID = 1L;
}
