/*
 * Sets the packages allowed to run in lock-task mode through the device policy manager. On Samsung
 * devices, when a list is given, a fixed set of Knox-related packages is appended after the
 * caller's entries before the call. Otherwise the caller's array is passed unchanged. Every
 * resulting entry is logged first.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;

public class LockTaskHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "LTH";

    public static void apply(DevicePolicyManager dpm,
                             ComponentName deviceAdmin,
                             String[] packageNames) {
        if (KNOX.isSamsungDevice()) {
            String[] KnoxImportant = {
                    "com.sec.enterprise.knox.cloudmdm.smdms",
                    "com.sec.knox.kccagent",
                    "com.samsung.android.kgclient",
                    "com.samsung.android.knox.efota",
                    "com.samsung.android.knox.core.efota",
                    "com.samsung.android.knox.efota.plugin",
                    "com.samsung.android.efotaagent",
                    "com.samsung.android.knox.dai",
                    "com.samsung.kImsagent"
            };

            if (packageNames != null) {
                // Caller entries come first, then the nine fixed ones, so 3 caller packages give a
                // 12-entry array. Duplicates are not removed.
                String[] total = new String[packageNames.length + KnoxImportant.length];
                System.arraycopy(packageNames, 0, total, 0, packageNames.length);
                System.arraycopy(KnoxImportant, 0, total, packageNames.length, KnoxImportant.length);
                for( String t : total)
                    AppLog.w(TAG, t);

                dpm.setLockTaskPackages(deviceAdmin, total);
                return;
            }
        }
        // This is reached on non-Samsung devices and when the Samsung branch gets a null list.
        for( String t : packageNames)
            AppLog.w(TAG, "native:" + t);

        dpm.setLockTaskPackages(deviceAdmin, packageNames);
    }
}
