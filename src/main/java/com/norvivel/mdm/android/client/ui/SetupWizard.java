/*
 * Holds process-wide setup state in plain static mutable fields with no synchronization; the
 * values last only while the process lives.
 */
package com.norvivel.mdm.android.client.ui;

public class SetupWizard {

    public static boolean enabled = false;
    public static boolean kmeNoxReady = false;
    public static int kmeKnoxLicenseErrorCode;
    public static String kmeKnoxLicenseStatus = null;

}
