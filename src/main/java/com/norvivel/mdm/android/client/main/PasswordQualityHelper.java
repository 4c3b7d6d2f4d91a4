/*
 * Sets a device admin's password quality through DevicePolicyManager, and has a helper that maps a
 * quality value onto one of four coarse levels.
 */
package com.norvivel.mdm.android.client.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;

import com.norvivel.mdm.android.client.base.Constants;

public class PasswordQualityHelper {
    private static final String TAG = Constants.TAG_PREFFIX+"-PQH";

    /**
     * Passes the given quality to setPasswordQuality without changing it.
     */
    public static void set(DevicePolicyManager dpm, ComponentName admin, int qualityNumber) {
        dpm.setPasswordQuality(admin, qualityNumber);
    }

    /**
     * On Android Q and later, an unspecified quality stays unspecified. Anything up to SOMETHING
     * becomes SOMETHING, anything up to NUMERIC_COMPLEX becomes NUMERIC_COMPLEX, and anything
     * higher becomes ALPHANUMERIC. For example, PASSWORD_QUALITY_NUMERIC lies above SOMETHING and
     * maps to NUMERIC_COMPLEX. Below Q, every input gives UNSPECIFIED.
     */
    private static int convert(int qualityNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (qualityNumber == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            }
            if (qualityNumber <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            }
            if (qualityNumber <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX) {
                return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
            }
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
        return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }
}
