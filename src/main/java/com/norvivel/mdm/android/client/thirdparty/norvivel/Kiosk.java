/*
 * Downloads a kiosk APK and activates it as the device's locked-down app. It has two entry flows
 * that share one instance's params and results. execute saves an encrypted copy of params to a
 * file, reinstalls the app through Samsung Knox, enables Knox kiosk mode and waits up to about a
 * minute for a marker file. executeV2 stores params in the client database and reinstalls only
 * when the downloaded version differs from the installed one, unless forced. It then either hands
 * off to COSU for native Android kiosk mode or uses Knox. Each run starts a fresh results object
 * that records step outcomes and a final status.
 */
package com.norvivel.mdm.android.client.thirdparty.norvivel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.KioskHelper;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.security.Util;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class Kiosk {
    private final static String KIOSK_WALLPAPER_PNG="kiosk_wallpaper.jpg";
    private final static String KIOSK_ICON_MASK="icon_mask.png";

    /**
     * Number of one-second polls execute makes for the .done marker, so the wait lasts about 60
     * seconds.
     */
    private static final int TIMEOUT_TO_INSTALL = 60;
    private static final long ONE_SECOND = 1000;
    private static final String MDM_KIOSK = "MDM_KIOSK";
    private static final int BUFFER_SIZE = 1024;

    private final static String TAG = Constants.TAG_PREFFIX + "KSK";
    private final JSONObject params;
    private final Context context;
    /**
     * Replaced by each execute or executeV2 call; COSU.apply also writes into it through
     * getResults.
     */
    private JSONObject results = new JSONObject();

    public Kiosk(Context context, JSONObject params) {
        this.context = context;
        this.params = params;
    }

    /**
     * Resolves filename inside the public folder and rejects anything whose canonical path leaves
     * it, such as "../x" or an absolute path. The separator is appended so that with base /a/pub,
     * a file /a/pubx/f does not pass the prefix test.
     */
    private static File newFile(String filename) {
        File base = Util.getPublicFolder();
        File file = new File(base, filename);
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid file name: " + filename);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + filename, e);
        }
        return file;
    }

    /**
     * Writes the string's bytes in the platform default charset, creating the file or truncating
     * an existing one.
     */
    private static void storeString(String input, String filename) throws Exception {
        try (OutputStream out = Files.newOutputStream(newFile(filename).toPath())) {
            out.write(input.getBytes());
        }
    }

    /**
     * Copies the URL's body in 1 KB chunks into saveAs under the public folder and returns that
     * file. saveAs goes through newFile first, so a name escaping the folder fails before any
     * network access.
     */
    private File download(String downloadFrom, String saveAs) throws Exception {

        File result = newFile(saveAs);

        URL url = new URL(downloadFrom);
        url.openConnection().connect();
        try (BufferedInputStream in = new BufferedInputStream(url.openStream());
             OutputStream out = Files.newOutputStream(result.toPath())) {
            byte data[] = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            in.close();
            return result;
        }
    }

    /**
     * On failure, the steps already recorded stay in results, and status "error" is added with the
     * exception text. On success the run ends with kioskActivated and status "success".
     */
    public final void execute() {
        results = new JSONObject();
        try {
            String apkUrl = params.getString("apkUrl");
            String backgroundUrl = params.optString("backgroundUrl","");
            String localFile = params.getString("localFile");

            MDMLogger.writeDebug(MDM_KIOSK, "downloading: " + apkUrl + " at " + localFile);
            download(apkUrl, localFile);
            results.put("downloaded", true);

            // An empty backgroundUrl, which is also the default when the key is absent, skips the
            // wallpaper download.
            if (!backgroundUrl.isEmpty()) {
                download(backgroundUrl, KIOSK_WALLPAPER_PNG);
            }

            MDMLogger.writeDebug(MDM_KIOSK, "Encrypting parameters");
            String toSave = params.toString();
            ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();
            // The whole params object, including URLs and file names, is encrypted and then stored
            // as configurationFilename in the public folder.
            String encryptedString = storage.encrypt(toSave);
            results.put("encrypted", true);

            String configurationFilename = params.getString("configurationFilename");
            MDMLogger.writeDebug(MDM_KIOSK, "Storing encrypted configuration");
            storeString(encryptedString, configurationFilename);
            results.put("stored", true);

            ApplicationPolicy appPolicy = KNOX.getEnteprisePolicy(context).getApplicationPolicy();

            String kioskPackage = params.getString("kioskPackage");

            KioskMode kiosk =
                    KNOX3.getKiosk();

            updateKioskApp(
                    newFile(localFile),
                    appPolicy,
                    kioskPackage,
                    kiosk);

            MDMLogger.writeDebug(MDM_KIOSK, "Enabling kiosk mode with package=" + params.getString("kioskPackage"));
            // The package is recorded through SAFE before kiosk mode is enabled; COSU.remove calls
            // SAFE.restorePreviousKiosk when undoing this.
            SAFE.storeCurrentKiosk(context, kioskPackage);
            kiosk.enableKioskMode(kioskPackage);

            results.put("kioskOperation", true);
            SAFE.setExtraKioskParameters(results, this.params, this.context, kioskPackage);

            int retries = 0;
            // The marker is looked up in the app's private files directory, unlike the
            // configuration file in the public folder. The loop stops as soon as the marker
            // exists; after 60 checks it carries on anyway, so a timeout is not an error.
            File doneFile = context.getFileStreamPath(configurationFilename + ".done");
            while(retries < TIMEOUT_TO_INSTALL) {
                if (doneFile.exists()) {
                    break;
                }
                AppLog.d(TAG, "Waiting for file to be deleted");
                    Thread.sleep(ONE_SECOND);
                retries++;
            }
            // Deletion outcomes are recorded as booleans and never fail the activation.
            try {
                FileHelper.delete(doneFile);
                results.put("semaphoreDeleted", true);
            } catch (Exception e) {
                results.put("semaphoreDeleted", false);
            }

            final File configurationFile = newFile(configurationFilename);

            try {
                FileHelper.delete(configurationFile);
                results.put("configurationDeleted", true);
            } catch (Exception e) {
                results.put("configurationDeleted", false);
            }

            UserLog.append(UserLog.Type.INFO, "Kiosk activation was applied");

            results.put("kioskActivated", true);
            results.put("status", "success");

        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
            UserLog.append(UserLog.Type.INFO, "Kiosk activation was not applied 1: " + e);

            try {
                results.put("status", "error");
                results.put("message", e.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final JSONObject getResults() {
        return results;
    }

    /**
     * Only the Knox branch reports status "success" here. The native branch leaves results as
     * COSU.apply filled them.
     */
    public void executeV2() {
        results = new JSONObject();
        try {
            AppLog.i(TAG, "Kiosk activation v2.0 [BEGIN]");
            String toSave = params.toString();

            // Params are saved under "kioskv2::" plus the RemotePayload key before any download.
            // The catch block removes them again, so a failed activation leaves no stored payload.
            String KIOSK_v2 = Constants.Keys.RemotePayload.toString();
            MDMWrapper.getInstance().getDB().setString(
                    "kioskv2::" + KIOSK_v2, toSave);

            String apkUrl = params.getString("apkUrl");
            String localFile = params.getString("localFile");

            AppLog.d(TAG, "downloading: " + apkUrl + " at " + localFile);
            File apkFilename = download(apkUrl, localFile);
            results.put("downloaded", true);

            // andInstall is true unless the installed version equals the downloaded one.
            boolean andInstall = checkSameVersion(apkFilename);
            AppLog.d(TAG, "must install:" + andInstall);

            results.put("stored", true);

            long forceNativeKiosk =
                    MDM.DB().getLong(Constants.Keys.ForceNativeKiosk.name(),0);
            long forceUpdateKiosk =
                    MDM.DB().getLong(Constants.Keys.ForceUpdateKiosk.name(), 0);

            // Native COSU mode is used when ForceNativeKiosk is non-zero, the device is not
            // Samsung, or params set forceNative; otherwise Knox kiosk mode is used.
            if ((forceNativeKiosk != 0) || (!KNOX.isSamsungDevice()) || params.
                    optBoolean("forceNative")) {
                // assume is a native kiosk and thru a special activity
                COSU.apply(this, andInstall, apkFilename.getAbsolutePath());
            }
            else {
                ApplicationPolicy appPolicy = KNOX.getEnteprisePolicy(context).getApplicationPolicy();

                String kioskPackage = params.getString("kioskPackage");
                KioskMode kiosk =
                        KNOX3.getKiosk();

                // A reinstall happens when the version differs, forceInstallation is set,
                // Release.VERBOSE is on, or ForceUpdateKiosk is positive. Otherwise the kiosk app
                // already running is only told to reload its configuration.
                if ( (andInstall)
                        || (params.optBoolean("forceInstallation", false))
                        || (Release.VERBOSE)
                        || (forceUpdateKiosk > 0)
                ) {
                    updateKioskApp(
                            apkFilename,
                            appPolicy,
                            kioskPackage,
                            kiosk);
                } else {
                    JSONObject o = new JSONObject();
                    o.put("command", "updateConfiguration");
                    KioskHelper.notifyKioskApp(o);
                }

                AppLog.d(TAG, "Enabling kiosk mode with package=" + params.getString("kioskPackage"));
                SAFE.storeCurrentKiosk(context, kioskPackage);

                kiosk.enableKioskMode(kioskPackage);

                results.put("kioskOperation", true);
                SAFE.setExtraKioskParameters(results, this.params, this.context, kioskPackage);

                Thread.sleep(5000L);

                try {
                    // localFile here is the downloaded APK, so this deletes it after the
                    // five-second wait; the result key is still configurationDeleted.
                    final File configurationFile = newFile(localFile);
                    FileHelper.delete(configurationFile);
                    results.put("configurationDeleted", true);
                } catch (Exception e) {
                    results.put("configurationDeleted", false);
                }

                UserLog.append(UserLog.Type.INFO, "Kiosk activation was applied");

                results.put("kioskActivated", true);
                results.put("status", "success");
                AppLog.i(TAG, "Kiosk activation v2 [DONE]");
            }
        } catch (Throwable e) {
            MDMWrapper.getInstance().getDB().remove(
                    "kioskv2::" + Constants.Keys.RemotePayload.toString());
            AppLog.w(TAG, e.getMessage(), e);
            UserLog.append(UserLog.Type.INFO, "Kiosk activation was not applied 3:  " + e);

            try {
                results.put("status", "error");
                results.put("message", e.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            AppLog.i(TAG, "Kiosk activation v2 [ERROR]:" + e.getMessage());
        }
    }

    /**
     * Starts the kiosk activity, disables kiosk mode and uninstalls the current package, with
     * one-second pauses between; each of these failures is only logged. Then it installs the APK,
     * and only the install result counts: false throws, which the caller turns into status
     * "error". params must contain installOnSDCard, or getBoolean throws.
     */
    private void updateKioskApp(
            File originalApkFilename,
            ApplicationPolicy appPolicy,
            String kioskPackage,
            KioskMode kiosk) throws Exception {

        try {
            AppLog.w(TAG, "Launching kiosk app");
            appPolicy.startApp(kioskPackage, "com.norvivel.android.mdm.kiosk.MainActivity");
        } catch(Throwable t) {
            AppLog.w(TAG, "Launching kiosk failed:" + t.getMessage());
        }

        Thread.sleep(ONE_SECOND);

        try {
            kiosk.disableKioskMode();
        } catch(Throwable t) {
            AppLog.w(TAG, "disabling kiosk mode:" + t.getMessage());
        }

        try {
            boolean preparingAppUninstallation =
                    appPolicy.uninstallApplication(kioskPackage, false);
            AppLog.i(TAG, "uninstall previous kiosk = " + preparingAppUninstallation);
        } catch(Throwable endd) {
            AppLog.w(TAG, "uninstalling current kiosk just in case:" + endd.getMessage());
        }

        Thread.sleep(ONE_SECOND);

        MDMLogger.writeDebug(MDM_KIOSK, "installing: " + originalApkFilename.getAbsolutePath() +
                " with installOnSdCard=" + params.getBoolean("installOnSDCard"));

        boolean result =
                SAFE.installApplication(context, originalApkFilename.getAbsolutePath(),
                        params.getBoolean("installOnSDCard"));

        results.put("installed", result);
        AppLog.i(TAG, "kiosk installation returned " + Boolean.valueOf(result));

        if (!result) {
            throw new Exception("Installation not possible");
        }

        MDMLogger.writeDebug(MDM_KIOSK, "waiting some time to let the app install");

        Thread.sleep(ONE_SECOND);
    }

    /**
     * On API 29 and later this maps a path under primary external storage into the public folder:
     * "/storage/emulated/0/Download/a.apk" becomes publicFolder + "/Download/a.apk". The first 19
     * characters, the length of "/storage/emulated/0", are dropped without checking that they
     * match, so a shorter path makes substring throw.
     */
    private String Android11_addPublicPath(String afile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String publicFolder = Util.getPublicFolder().getAbsolutePath();
            if (afile.startsWith(publicFolder)) {
                return afile;
            }
            int aphOffset = "/storage/emulated/0".length();
            afile =  publicFolder + afile.substring(aphOffset);
        }
        return afile;
    }

    /**
     * Example: an archive with versionCode 12 and version 12 installed returns false; with 11
     * installed it returns true. An unreadable archive, a versionCode of 0 or less, or a package
     * that is not installed (getPackageInfo throws) all leave the result true.
     */
    private boolean checkSameVersion(File apkFilename) {
        String packageName = null;
        int version = -1;
        boolean andInstall = true;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                    apkFilename.getAbsolutePath(), 0);
            if (packageInfo != null) {
                packageName = packageInfo.packageName;
                version = packageInfo.versionCode;
            }
        } catch (Throwable ee) {
            Log.w(TAG, ee.getMessage());
        }

        if ((version > 0) && (packageName != null)) {
            Log.i(TAG, "Currently installed package:" + packageName + " version:" + version);
            // query package manager
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    andInstall = !(packageInfo.versionCode == version);
                }
            } catch(Throwable ee) {
                Log.w(TAG, ee.getMessage());
            }
        }
        return andInstall;
    }

    /**
     * COSU.apply reads its inputs through this.
     */
    public JSONObject getParams() {
        return params;
    }
}
