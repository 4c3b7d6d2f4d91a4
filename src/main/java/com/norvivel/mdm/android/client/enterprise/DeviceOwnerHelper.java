/*
 * Helpers around Android runtime permissions. getRuntimePermissions lists the permissions a
 * package requests whose base protection level is dangerous, checking each entry with
 * isRuntimePermission. onEnroll and onEnrollTest each ask the user for one permission under their
 * own request code. The grant or denial therefore arrives later, in the activity's
 * permission-result callback, keyed by that code.
 */
package com.norvivel.mdm.android.client.enterprise;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceOwnerHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "DOH";

    /**
     * Returns an empty list, never null, when the package is unknown or requests nothing.
     * Otherwise the entries keep the order of requestedPermissions.
     */
    private static List<String> getRuntimePermissions(PackageManager pm, String packageName) {
        List<String> runtimePermissions = new ArrayList<>();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(TAG, "Could not retrieve info about the package: " + packageName, e);
            return runtimePermissions;
        }

        if ((packageInfo != null) && (packageInfo.requestedPermissions != null)) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(pm, permission)) {
                    runtimePermissions.add(permission);
                }
            }
        }
        return runtimePermissions;
    }

    private static boolean isRuntimePermission(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            if (info != null) {
                // Only the base bits are compared, so extra flag bits do not hide a dangerous
                // permission; a level of dangerous combined with development still matches.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.i(TAG, "Could not retrieve info about the permission: " + permission);
            return false;
        }
        return false;
    }

    /**
     * Uses request code 103. The request is asynchronous, so the END log means only that the
     * dialog was asked for, not that access was granted. Any throwable is logged and swallowed, so
     * callers never see it.
     */
    public static void onEnroll(Activity activity) {
        try {

            AppLog.i( TAG, "[BEGIN]");

            ActivityCompat.requestPermissions(  activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    103);

            AppLog.i(TAG, "[END]");

        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
    }

    /**
     * Uses request code 5001. When READ_CONTACTS is already granted, nothing happens.
     */
    public static void onEnrollTest(DefaultActivity defaultActivity) {
        if (ContextCompat.checkSelfPermission(defaultActivity,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted; request it unless a rationale should be shown
            if (!ActivityCompat.shouldShowRequestPermissionRationale(defaultActivity,
                    Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions( defaultActivity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        5001);
            }
        }

    }
}
