/*
 * Installs, uninstalls, opens and queries Android packages for the device-management client.
 * installApplication validates an APK file and fills the payload's version and label from the
 * archive. It then tries a device-owner install, then a Samsung KNOX install, and finally checks
 * whether the package is already present, throwing InstallWaitTimeoutException when it is not
 * handled. Uninstallation tries self-removal, then device-owner removal, then hands off to
 * DelayedInstallationHelper. The query methods ask PackageManager, or KNOX when the target is
 * KnoxContainer.
 */
package com.norvivel.mdm.android.client.base.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDMClient;
import com.norvivel.mdm.android.client.base.UpdateHelper;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.AppUpdateWorker;
import com.norvivel.mdm.android.client.filecommands.AppInstallationHelper;
import com.norvivel.mdm.android.client.filecommands.DelayedInstallationHelper;
import com.norvivel.mdm.android.client.filecommands.InstallationPayload;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.PreventWrongPackage;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidParameterException;

public class AppManager {
    private static final String TAG = Constants.TAG_PREFFIX + "AppManager";

    /**
     * Returns normally when an install path succeeds or an already-installed or same-package check
     * passes. Throws InvalidPackageException when PreventWrongPackage rejects the file,
     * FileNotFoundException when the file is missing or no package name can be extracted, and
     * otherwise InstallWaitTimeoutException carrying every payload field.
     */
    public static void installApplication(Context context, InstallationPayload payload) throws FileNotFoundException, SecurityException, InstallWaitTimeoutException, InvalidPackageException {
        File file = new File(payload.getSource());
        // The package check runs before the existence check, and a rejection ends the call before
        // anything is logged or read.
        if (!PreventWrongPackage.valid(file)) {
            throw new InvalidPackageException();
        }
        AppLog.i(TAG, "installing application the old way [" + payload.getSource() + "]");
        if (!file.exists()) {
            AppLog.w(TAG, "file does not exist:" + file.getAbsolutePath());
            throw new FileNotFoundException(payload.getSource());
        }
        // we should extract from the file if possible
        PackageInfo packageInfo = null;
        // Archive metadata is best effort: any throwable is only logged, and installation
        // continues with whatever the payload already held.
        try {
            packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (packageInfo != null) {
                if (packageInfo.versionName != null) {
                    payload.setVersion(packageInfo.versionName);
                    AppLog.d(TAG, "Using version:" + payload.getVersion());
                }
                if (packageInfo.applicationInfo != null) {
                    // getApplicationLabel reads through applicationInfo's source paths, so both
                    // are pointed at the archive file to take the label from it.
                    packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                    packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                    String appName = context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
                    payload.setAppName(appName);
                    AppLog.d(TAG, "Using name:" + appName);
                }
            }
        } catch (Throwable tt) {
            AppLog.w(TAG, "Can't extract version:" + tt.getMessage());
        }

        // we check if device-owner mode, and use AFW
        if (AFWHelper.isDeviceOwner(context)) {
            try {
                // On success, the archive's package name is stored and saved through
                // AppUpdateWorker.saveMDM, if the archive yielded one, and the call ends. Any
                // failure is logged, and the KNOX and generic paths below are tried.
                AppInstallationHelper.installAppUsingAFW(context, payload.getSource());
                if (packageInfo != null && packageInfo.packageName != null) {
                    payload.setPackageName(packageInfo.packageName);
                    AppUpdateWorker.saveMDM(payload.getPackageName());
                }
                AppLog.i(TAG, "is already installed: " + payload.getPackageName() + "=>" + payload.findIfAlreadyInstalled(context));
                return;
            } catch (Throwable aException) {
                AppLog.w(TAG, aException.getMessage(), aException);
            }
        }

        if (KNOX.isSamsungDevice()) {
            AppLog.w(TAG, "Installing as Samsung device: " + payload.getSource());
            if (!payload.extractPackageName(context)) {
                AppLog.w(TAG, "package name not found");
                throw new FileNotFoundException(payload.getSource());
            }
            // With auto-update on, the KNOX install is skipped when the payload is already
            // installed with a version, or when isNewVersion returns 2.
            if (UpdateHelper.isAutoUpdate(payload.getSource(), context)) {
                if (payload.findIfAlreadyInstalled(context) && payload.hasVersion()) {
                    AppLog.w(TAG, "Application already installed");
                    return;
                } else if ((UpdateHelper.isNewVersion(payload.getSource(), context) == 2)) {
                    AppLog.w(TAG, "Is new version");
                    return;
                }
            }
            boolean result = KNOX.installApp(context, payload.getSource());
            AppLog.w(TAG, "Installing using KNOX " + payload.getSource() + "=" + result);
            // A false result from KNOX falls through to the generic checks instead of failing.
            if (result) return;
        }

        AppLog.w(TAG, "checking if package can be extracted...");
        // Reached on every device where no earlier path returned, so the package name must be
        // extracted here too.
        if (!payload.extractPackageName(context)) {
            AppLog.w(TAG, "package name not found");
            throw new FileNotFoundException(payload.getSource());
        }
        AppLog.w(TAG, "find if already extracted...");
        if (payload.findIfAlreadyInstalled(context) && payload.hasVersion()) {
            AppLog.i(TAG, "Application already installed 2");
            return;
        } else {
            AppLog.w(TAG, "find if the same package...");
            // Only when the package is neither installed with a version nor the same package does
            // the call fail, handing every payload field to the caller.
            if (!UpdateHelper.isTheSamePackage(payload.getSource(), context)) {
                AppLog.w(TAG, "InstallWaitTimeoutException " + payload.getVersion() + ":" + payload.getSource() + ":" + payload.getTarget() + ":" + payload.getAppName());
                throw new InstallWaitTimeoutException(payload.getPackageName(), payload.getFcid(), payload.getVersion(), payload.getSource(), payload.getAppName(), payload.getTarget());
            } else {
                AppLog.w(TAG, "Is the same package");
            }
        }
    }

    /**
     * Views the file as an APK through a file URI. NEW_TASK is needed because context need not be
     * an Activity.
     */
    public static void startApkInstallation(Context context, File file) {
        AppLog.i(TAG, "startApkInstallation: [BEGIN]");
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        AppLog.i(TAG, "startApkInstallation: [END]");
    }

    /**
     * Self-removal is delegated to MDMClient.uninstallMe(false). Any exception there, including
     * one from a null packageName, is swallowed and the normal path continues. Without
     * device-owner rights, or when that removal throws, the package goes to
     * processTimeoutException as an UninstallAplication policy with no version or source.
     */
    public static void uninstallApplication(Context context, String packageName, int fcid, String appname, DelayedInstallationHelper.Target target) throws SecurityException {
        try {
            if (packageName.equals("com.norvivel.mdm.android.client")) {
                MDMClient.uninstallMe(false);
                return;
            }
        } catch (Exception _ignore) {
        }
        if (AFWHelper.isDeviceOwner(context)) {
            try {
                AppInstallationHelper.uninstallAppUsingAFW(context, packageName);
                return;
            } catch (Throwable aException) {
                AppLog.w(TAG, aException.getMessage(), aException);
            }
        }
        DelayedInstallationHelper.processTimeoutException(context, Constants.PolicyType.UninstallAplication, new InstallWaitTimeoutException(packageName, fcid, null, null, appname, target));
    }

    /**
     * The extension comes from the last dot anywhere in the path, trimmed and lowercased, so ".PDF
     * " gives "pdf". "notes." fails for an empty extension, and an extension with no known MIME
     * type throws a plain Exception.
     */
    public static void openFile(Context context, String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        int idx = path.lastIndexOf('.');
        if (idx == -1) {
            throw new InvalidParameterException("No file extension was specified!");
        } else {
            String ext = path.substring(idx + 1, path.length()).trim().toLowerCase();
            if (ext.length() == 0) {
                throw new InvalidParameterException("No file extension was specified!");
            }
            String type = mime.getMimeTypeFromExtension(ext);
            if (type == null) {
                throw new Exception("No MIME type found for extension " + ext + " !");
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * A KnoxContainer target asks KNOX and ignores version. Otherwise a null or empty version
     * matches any installed version, a non-empty one must equal versionName ignoring case, and an
     * unknown package yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName, String version, DelayedInstallationHelper.Target target) {
        if (target == DelayedInstallationHelper.Target.KnoxContainer) {
            return KNOX.isAppInstalledInContainer(packageName);
        }
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            if (version != null && version.length() > 0) {
                if (!packageInfo.versionName.equalsIgnoreCase(version)) {
                    return false;
                }
            }
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * Presence only, with no version or KNOX handling; an unknown package yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            if (pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * Returns -1 for a null name or an unknown package. The KnoxContainer branch asks KNOX without
     * passing the package name.
     */
    public static long getLastUpdateTime(Context context, String packageName, DelayedInstallationHelper.Target target) {
        if (packageName == null) {
            return -1;
        }
        if (target == DelayedInstallationHelper.Target.KnoxContainer) {
            return KNOX.getLastAppUpdateTimeInContainer();
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pinfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return pinfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return -1;
    }

    /**
     * context is also the activity that receives the installer's result, and key names the user
     * command removed when the task finishes.
     */
    public static void installExternalApk(Activity context, File pathOfApk, String key, Activity aParentActivity) {
        InstallThirdPartyApp task = new InstallThirdPartyApp(context, key, aParentActivity);
        task.execute(new File[]{pathOfApk});
    }
}
