/*
 * Downloads APKs and installs or uninstalls apps through the platform PackageInstaller.
 * downloadAndInstall fetches a URL into a fixed temp file in app storage, points the payload's
 * source at that local path and hands the payload to SAFE.installWithFallback. The two
 * installAppUsingAFW variants run one session in a fixed order: createSession, then writeSession
 * to copy the APK in, then a commit. The commit result comes back either as an
 * ACTION_INSTALL_COMPLETE broadcast or by starting PoliciesActivity. Before each install they log
 * the file's MD5 and stamp the AppInventoryChange key in the DB with the current time.
 */
package com.norvivel.mdm.android.client.filecommands;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.listeners.LooperHelper;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.InstallWaitTimeoutException;
import com.norvivel.mdm.android.client.base.tools.InvalidPackageException;
import com.norvivel.mdm.android.client.base.tools.NonMarketAppException;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.ShortcutHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.SafeInstallationFailedException;
import com.norvivel.mdm.android.client.ui.PoliciesActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInstallationHelper {
    /**
     * Action shared by the broadcast and the activity intents that receive commit results; any
     * receiver must match this exact string.
     */
    public static final String ACTION_INSTALL_COMPLETE = "com.norvivel.android.INSTALL_COMPLETE";
    /**
     * Copy buffer for downloads only; session writes use their own 64 KiB buffer.
     */
    private static final int BUFFER_SIZE = 1024;
    private static final String TAG = Constants.TAG_PREFFIX + "AIHR";


    /**
     * From Android Q this uses the external files dir directly. Below Q it falls back to the
     * internal files dir when the external one is null or its lookup throws. It returns null only
     * when the internal lookup also throws, so callers must check for null.
     */
    private static File newFile(String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new File(ApplicationContext.getContext().getExternalFilesDir(null), fileName);
        } else {
            File f = null;
            try {
                f = ApplicationContext.getContext().getExternalFilesDir(null);
            } catch (Throwable t) {

            }
            if (f == null) {
                try {
                    f = ApplicationContext.getContext().getFilesDir();
                } catch (Throwable e) {
                    return null;
                }
            }
            return new File(f, fileName);
        }
    }

    /**
     * Streams the URL's body into toFile in 1 KiB chunks, replacing any earlier content. If the
     * output stream cannot be opened, the input is closed and the error rethrown. After that,
     * close failures on either stream are ignored so they cannot hide a copy error.
     */
    private static void download(String url, File toFile) throws Exception {
        URL u = new URL(url);
        URLConnection c = u.openConnection();
        c.connect();

        BufferedInputStream inputStream = new BufferedInputStream(u.openStream());
        OutputStream outputStream;
        try {
            outputStream = Files.newOutputStream(toFile.toPath());
        } catch (Exception e) {
            inputStream.close();
            throw e;
        }
        try {
            byte[] data = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
            outputStream.flush();
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Returns an MDMErrorCodes value when preparing or downloading fails, and 0 once the local
     * file has been handed to the installer. Exceptions from installWithFallback propagate to the
     * caller. Every call reuses the same temp name, so a file left from an earlier run is deleted
     * first.
     */
    public static int downloadAndInstall(MDMWrapper mdmWrapper, InstallationPayload ip, boolean controlInstall)
            throws FileNotFoundException, Settings.SettingNotFoundException, SecurityException, InstallWaitTimeoutException, NonMarketAppException, SafeInstallationFailedException, InvalidPackageException {

        File out = null;
        try {
            out = newFile("download.temp.apk");
            // newFile yields null only when no storage directory could be read, and that case is
            // reported as a bad descriptor.
            if (out == null) {
                return MDMErrorCodes.ERROR_CODE_BAD_DESCRIPTOR;
            }

            if (out.exists()) {
                FileHelper.delete(out);
            }
        } catch (Exception e) {
            AppLog.w(TAG, "Error creating temp file:" + e.getMessage());
            return MDMErrorCodes.ERROR_CODE_WEB_INSTALLATION_NOT_SUPPORTED;
        }
        try {
            download(ip.getSource(), out);
        } catch (Exception x) {
            AppLog.w(TAG, "Error downloading: " + x.getMessage());
            return MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT;
        }
        // The payload now names the local APK instead of the remote URL, so the installer reads it
        // from disk.
        ip.setSource(out.getAbsolutePath());
        SAFE.installWithFallback(controlInstall, mdmWrapper, ip);
        return 0;
    }


    ///////////////////////////////////////////////////////
    // INSTALL
    ///////////////////////////////////////////////////////
    private static int createSession(PackageInstaller packageInstaller) {
        // A session callback registered without a Handler is delivered on the calling thread's
        // Looper, so the looper helper runs first; a failure there is only logged.
        try {
            LooperHelper.wake();
        } catch (Throwable t) {
            AppLog.w(TAG, "Fatal error preparing looper:" + t.getMessage());
        }
        // Full install mode installs the whole package, and AUTO lets the system choose the
        // install location.
        final PackageInstaller.SessionParams sessionParams =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO);

        // The id stays -1 if createSession throws, and that value is still returned and passed to
        // the later steps.
        int sessionId = -1;

        try {
            sessionId = packageInstaller.createSession(sessionParams);
        } catch (IOException ie) {
            AppLog.w(TAG, "Fatal preparing session:" + ie.getMessage(), ie);
        }
        AppLog.i(TAG, "package installer session: " + sessionId);
        final int createdSessionId = sessionId;

        // The callback only logs session events. It unregisters itself when the session it was
        // created for finishes, so installs do not pile up callbacks; events for other session ids
        // are only logged.
        PackageInstaller.SessionCallback sc = new PackageInstaller.SessionCallback() {

            @Override
            public void onCreated(int sessionId) {
                Log.v(TAG, "SessionCallback#onCreate : " + sessionId);
            }

            @Override
            public void onBadgingChanged(int sessionId) {
                Log.v(TAG, "SessionCallback#onBadgingChanged : " + sessionId);
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
                Log.v(TAG, "SessionCallback#onActiveChanged : " + sessionId + ", boolean :" + active);
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
                Log.v(TAG, "SessionCallback#onProgressChanged :" + sessionId + ", " + progress);
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
                Log.v(TAG, "SessionCallback#onFinished : " + sessionId + ", boolean :" + success);
                if (sessionId == createdSessionId) {
                    packageInstaller.unregisterSessionCallback(this);
                }
            }

        };
        packageInstaller.registerSessionCallback(sc);
        return sessionId;
    }

    /**
     * Copies the APK at apkPath into the session under the entry name. The size comes from the
     * file, or is -1 (unknown length) when apkPath is not a regular file. fsync flushes the
     * written bytes to disk before close. On an IOException the session is abandoned and a
     * RuntimeException is thrown, so the callers here never reach the commit step.
     */
    private static void writeSession(int sessionId, PackageInstaller packageInstaller, String name, String apkPath) {
        // Copy the already-on-disk APK
        File f = new File(apkPath);
        long sizeBytes = f.isFile() ? f.length() : -1;


        AppLog.d(TAG, "Installing apk [" + apkPath + "] of " + sizeBytes + " bytes");

        PackageInstaller.Session session = null;
        FileInputStream is = null;
        OutputStream out = null;
        try {
            session = packageInstaller.openSession(sessionId);


            is = new FileInputStream(apkPath);
            out = session.openWrite(name, 0, sizeBytes);
            final int bufferSize = 65536;
            final byte[] buffer = new byte[bufferSize];
            int c;
            while ((c = is.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            session.fsync(out);
        } catch (IOException e) {
            e.printStackTrace();
            if (session != null) {
                session.abandon();
            }
            throw new RuntimeException("Unable to write install session", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (session != null) {
                session.close();
            }
        }
    }


    /**
     * Using the session id as the request code gives each session its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes the extras when an id repeats. The installer reports the
     * outcome as a broadcast with ACTION_INSTALL_COMPLETE.
     */
    private static IntentSender createInstallIntentSender(Context ctx, int mSessionId) {
        AppLog.i(TAG, "sessionId:" + mSessionId);
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        PendingIntent pendingIntent =
                PendingIntentHelper.getBroadcast(ctx, mSessionId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent.getIntentSender();
    }


    /**
     * If the session cannot be opened, this returns without committing and without reporting
     * anything.
     */
    private static void commitSession(int sessionId, PackageInstaller packageInstaller, Context ctx) {
        PackageInstaller.Session session = null;
        try {
            try {
                session = packageInstaller.openSession(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (session == null) {
                return;
            }

            AppLog.i(TAG, "commit " + sessionId);
            session.commit(createInstallIntentSender(ctx, sessionId));
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex digits. It returns null when MD5 is unavailable
     * or the file is missing or cannot be opened. Read errors become a RuntimeException.
     */
    private static String calculateMD5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            AppLog.w(TAG, "Exception while getting digest");
            return null;
        }

        InputStream is;
        try {
            if (!file.exists()) {
                return null;
            }
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            AppLog.w(TAG, "Exception while getting FileInputStream");
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // BigInteger drops leading zeros. A digest whose first byte is 0x0a prints as 31
            // digits, so %32s pads one space on the left and replace turns that space into 0.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            return String.format("%32s", output).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                AppLog.w(TAG, "Exception on closing MD5 input stream");
            }
        }
    }

    /**
     * Installs with a broadcast result. It returns after a one-second pause once the commit is
     * issued, without waiting for the install to finish. The MD5 is only logged, and any error
     * computing it is swallowed so the install still proceeds.
     */
    public static void installAppUsingAFW(Context ctx, String apkPath) {
        try {
            String s = calculateMD5(new File(apkPath));
            AppLog.i(TAG, "MD5 " + apkPath + " " + s);
        } catch (Throwable t) {
            AppLog.e(TAG, "error calculating MD5 of " + apkPath + " =>" + t.getMessage());
        }
        // The timestamp is written before the session starts, so it is set even if the install
        // later fails.
        MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());
        PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();

        int sessionId = createSession(packageInstaller);

        AppLog.i(TAG, "AFW install session=" + sessionId + ":" + apkPath);
        // A single fixed entry name is used, so each session carries one APK.
        String name = "APP";

        writeSession(sessionId, packageInstaller, name, apkPath);
        AppLog.i(TAG, "AFW write session");
        commitSession(sessionId, packageInstaller, ctx);
        AppLog.i(TAG, "AFW commit session");
        // An interrupt during the pause is ignored and the method simply returns.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * With a null status receiver, no uninstall result is delivered. The shortcut hook runs right
     * after the request, not after removal completes.
     */
    public static void uninstallAppUsingAFW(Context ctx, String packageName) {
        PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();
        packageInstaller.uninstall(packageName, null);
        ShortcutHelper.onApplicationUninstalled(packageName);
    }

    /**
     * Follows the same steps as installAppUsingAFW, except that the commit result starts
     * PoliciesActivity instead of sending a broadcast.
     */
    public static void installAppUsingAFWFromActivity(Activity ctx, String apkPath, Activity resultCustomCallback) {
        try {
            String s = calculateMD5(new File(apkPath));
            AppLog.i(TAG, "MD5 " + apkPath + " " + s);
        } catch (Throwable t) {
            AppLog.e(TAG, "error calculating MD5 of " + apkPath + " =>" + t.getMessage());
        }
        MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());
        PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();

        int sessionId = createSession(packageInstaller);

        AppLog.i(TAG, "AFW install session=" + sessionId + ":" + apkPath);
        String name = "APP";

        writeSession(sessionId, packageInstaller, name, apkPath);
        AppLog.i(TAG, "AFW write session");
        commitSessionFromActivity(sessionId, packageInstaller, ctx, resultCustomCallback);
        AppLog.i(TAG, "AFW commit session");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The result target is an activity intent carrying ACTION_INSTALL_COMPLETE with
     * EXTRA_RETURN_RESULT set, and NEW_TASK allows it to start from a non-activity context. This
     * returns silently when the session cannot be opened.
     */
    private static void commitSessionFromActivity(int sessionId, PackageInstaller packageInstaller, Context ctx, Activity activityCustomCallback) {
        PackageInstaller.Session session = null;
        try {
            try {
                session = packageInstaller.openSession(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (session == null) {
                return;
            }

            AppLog.i(TAG, "commit " + sessionId);
            Intent commitIntent = new Intent(ctx, PoliciesActivity.class);
            commitIntent.setAction(ACTION_INSTALL_COMPLETE);
            commitIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            commitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android S a PendingIntent must declare its mutability; MUTABLE lets the
            // installer fill its status extras into the intent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // The request code here is a fixed 0 rather than the session id used by the broadcast
            // path.
            session.commit(PendingIntent.getActivity(ctx, 0, commitIntent, flags).getIntentSender());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }


}
