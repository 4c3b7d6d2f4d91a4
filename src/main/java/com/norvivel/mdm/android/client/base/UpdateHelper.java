/*
 * Reads an APK file on disk with PackageManager.getPackageArchiveInfo and compares it with the
 * running app. Each method checks the package name. The methods differ in how they treat the
 * archive's versionName against the app_version string resource: exact match, numeric ordering
 * through FCM.compareVersions, or not at all. Each method catches every Throwable, logs it and
 * returns its negative result, so callers never receive an exception.
 */
package com.norvivel.mdm.android.client.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.FCM;

public class UpdateHelper {
    static private final String TAG = Constants.TAG_PREFFIX + "UpdateHelper";
    /**
     * Returns true only when the package name matches and versionName equals app_version as text.
     * A different version of this same app gives false.
     */
    public static boolean isTheSamePackage(
            String apkPath,Context context
    ) {
        try {
            Log.w(TAG,"isTheSamePackage:"+apkPath);
            // Flags 0 asks for basic package info only. A missing or unparsable file yields null.
            PackageInfo info2 = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (info2 == null) {
                AppLog.d(TAG,"invalid package");
                return false;
            }
            Log.w(TAG,info2.packageName+" vs "+context.getPackageName());
            Log.w(TAG,info2.versionName + " vs " + context.getString(R.string.app_version));
            if (info2.packageName.equals(context.getPackageName()))
            {
                // Plain string equality, so "1.0" and "1.0.0" count as different.
                if(context.getString(R.string.app_version).equals(info2.versionName))
                {
                    return true;
                }
            }

        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns 0 for an unreadable archive, another package or an exception. Returns 1 when the
     * archive's version is higher than app_version, and 2 when it is equal or lower.
     */
    public static int isNewVersion(
            String apkPath, Context context
    ) {
        try {
            Log.w(TAG,"isTheSamePackage:"+apkPath);
            // Same lookup as isTheSamePackage. From here only the version test differs.
            PackageInfo info2 = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (info2 == null) {
                AppLog.d(TAG,"invalid package");
                return 0;
            }
            Log.w(TAG,info2.packageName+" vs "+context.getPackageName());
            Log.w(TAG,info2.versionName + " vs " + context.getString(R.string.app_version));
            // An archive of another package falls through to the final return of 0.
            if (info2.packageName.equals(context.getPackageName()))
            {
                // Compared numerically, component by component, so with app_version "1.10" and
                // archive "1.9" the archive is older and the result is 2. A null versionName throws
                // here and ends as 0.
                int result =  FCM.compareVersions(context.getString(R.string.app_version), info2.versionName);
                if (result < 0)
                {
                    return 1;
                }
                else
                {
                    return 2;
                }
            }

        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
        }
        return 0;
    }


    /**
     * Returns true for any readable archive of this app's package, whatever its version, so an
     * older or equal build also passes.
     */
    public static boolean isAutoUpdate(
            String apkPath,
            Context context) {

        try{
            AppLog.d(TAG,"isAutoUpdate:"+apkPath);
            PackageInfo info2 = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (info2 == null)
            {
                AppLog.d(TAG,"invalid package");
                return false;
            }
            AppLog.d(TAG,info2.packageName+" vs "+context.getPackageName());
            AppLog.d(TAG,info2.versionName + " vs " + context.getString(R.string.app_version));
            // The versions are only logged above and play no part in the result.
            if (info2.packageName.equals(context.getPackageName()))
            {
                return true;
            }
        }catch (Throwable t)
        {
            AppLog.e(TAG,t.getMessage(),t);
        }
        return false;
    }

}
