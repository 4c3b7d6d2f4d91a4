/*
 * Returns whether an installed package carries the system flag; a missing package or any other
 * error gives false.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

class PackageHelper {
    private static final String TAG = Constants.TAG_PREFFIX+"PH";

    public static boolean isSystemApp(PackageManager aManager, String app) {
        try {
            // Flags 0 asks for no extra metadata; a name that is not installed throws
            // NameNotFoundException.
            final ApplicationInfo appinfo = aManager.getApplicationInfo(app, 0);

            if (appinfo != null) {
                if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException an_exception) {
            // Package is not installed
            AppLog.w(TAG, " package not found");
        } catch (Throwable an_error){

        }
        return false;
    }
}
