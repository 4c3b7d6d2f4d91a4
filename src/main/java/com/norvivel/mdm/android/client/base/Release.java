/*
 * Holds process-wide switches as static fields. Every field except APP_HASH_FOR_SMS_RETRIEVAL can
 * be reassigned at runtime.
 */
package com.norvivel.mdm.android.client.base;

import android.os.Build;

public class Release {
    public static String LOG_PREGIX = "7P";

    public static String MDM_POST_PARAMTER_ID = "7p";

    public static boolean PLAYSTORE = true;

    public static boolean RESPOND_TO_CALL_HOME = true;


    /**
     * A fixed API level constant, not the device's Build.VERSION.SDK_INT.
     */
    public static int SDK_INT = Build.VERSION_CODES.O;

    public static final String APP_HASH_FOR_SMS_RETRIEVAL = "DcMdVRMDuEr";


    /**
     * null until assigned. CHECK_PINNING_CERTIFICATES starts as false.
     */
    public static String[] PINNING_CERTIFICATE;
    public static boolean CHECK_PINNING_CERTIFICATES;

    public static boolean VERBOSE = false;
}
