/*
 * Static helpers for package installation and runtime permissions. installPackage and
 * installPackageFull stream an APK from an InputStream into a PackageInstaller session, fsync it
 * and commit it. They differ in which pending intent receives the result and in whether this app's
 * requested permissions are whitelisted. autoinstall opens a file and feeds installPackageFull.
 * grantAll uses device-policy grants, driven by getRuntimePermissions and isRuntimePermission, to
 * give this app each dangerous permission it requests.
 */
package com.norvivel.mdm.android.client.helpers;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.fileio.DriveRemap;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.mdm.android.client.ui.PoliciesActivity;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Android10Helper {

    /**
     * Delegates to DriveRemap with the application context, passing finalCheck unchanged.
     */
    public static String addLocalPath(String localPath, boolean finalCheck) {
        return DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(), localPath, finalCheck);
    }

    /**
     * Returns true as soon as commit is issued; the install outcome arrives later through the
     * pending intent. The session and the caller's stream are both closed in the finally block,
     * even when writing or committing throws.
     */
    public static boolean installPackage(Context context, InputStream in, String packageName) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = packageInstaller.createSession(params);
        AppLog.i(ApplicationContext.TAG, "session id:" + sessionId);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            // Length -1 declares an unknown size. Data is copied in 64 KiB chunks, so a
            // 150,000-byte APK takes reads of 65536, 65536 and 18928 bytes.
            try (OutputStream out = session.openWrite("PACKAGE", 0, -1)) {
                byte[] buffer = new byte[65536];
                int c;
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                // fsync runs before the stream closes, so the written bytes are persisted before
                // commit.
                session.fsync(out);
            }
            AppLog.i(ApplicationContext.TAG, "end:" + sessionId);
            PoliciesActivity activity = PolicyHelper.getActivity();
            Intent intent = new Intent(activity, PoliciesActivity.class);
            // FLAG_UPDATE_CURRENT with a fixed request code means repeated installs share and
            // refresh one pending intent, which targets PoliciesActivity.
            PendingIntent pendingIntent = PendingIntentHelper.getBroadcast(activity, 1337111117, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pendingIntent.getIntentSender());
        } finally {
            session.close();
            in.close();
        }
        return true;

    }

    /**
     * Rethrows only on normal devices running Android 10 (Q) or newer. On managed or older devices
     * the throwable is swallowed, so a catch block calling this ignores the error there.
     */
    public static void failIf(Throwable t) throws Throwable {
        if (AFWHelper.isNormalDevice(ApplicationContext.getContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                throw t;
            }
        }
    }

    public static final String ACTION_INSTALL_COMPLETE = "com.norvivel.mdm.android.client.INSTALL_COMPLETE";

    /**
     * The session id is the request code, so each session gets its own pending intent carrying
     * ACTION_INSTALL_COMPLETE.
     */
    private static IntentSender createIntentSender(Context context, int sessionId) {
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        PendingIntent pendingIntent =
                PendingIntentHelper.getBroadcast(
                        context,
                        sessionId,
                        intent,
                        0);
        return pendingIntent.getIntentSender();
    }
    /**
     * Add all permissions requested by this app.
     *
     * @param context     context
     * @param permissions permissions
     * @throws PackageManager.NameNotFoundException
     */
    public static void addDangerousPermissions(
            final Context context,
            final Set<String> permissions)
            throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        final PackageInfo pi =
                pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the app requests none, and then the set is left
        // unchanged. Every requested permission the platform recognizes is added regardless of
        // protection level. Unknown names are skipped, and the set removes duplicates.
        if (pi.requestedPermissions != null) {
            for (String permission : pi.requestedPermissions) {
                try {
                    final PermissionInfo info = pm.getPermissionInfo(permission, 0);
                    permissions.add(info.name);
                } catch (final PackageManager.NameNotFoundException e) {
                    // nop
                }
            }
        }
    }

    /**
     * Same streaming and commit as installPackage, but the install outcome is reported through the
     * ACTION_INSTALL_COMPLETE broadcast for this session.
     */
    public static void installPackageFull(Context context, InputStream in, String packageName) throws IOException, PackageManager.NameNotFoundException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        Set<String> sets = new HashSet<>();
        addDangerousPermissions(context,sets);
        // setWhitelistedRestrictedPermissions exists only from Android 10 (Q); on older versions
        // the permission set is computed but not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            params.setWhitelistedRestrictedPermissions(sets);
            AppLog.i(ApplicationContext.TAG, "Permissions:" + sets.size());
        }
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            try (OutputStream out = session.openWrite("COSU", 0, -1)) {
                byte[] buffer = new byte[65536];
                int c;
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                session.fsync(out);
            }
            session.commit(createIntentSender(context, sessionId));
        } finally {
            session.close();
            in.close();
        }
    }

    /**
     * The packageName argument is opened as a file path. The session is tagged with this app's own
     * package name, and installPackageFull closes the stream.
     */
    public static void autoinstall(Context context,String packageName) throws IOException, PackageManager.NameNotFoundException {
        InputStream sampleApk = new FileInputStream(packageName);
        installPackageFull(context, sampleApk, context.getPackageName());
    }
    /**
     * Check if a permission is dangerous or not.
     *
     * @param pm             PackageManager
     * @param permissionName Name of the permission to check
     * @return true if the permission is dangerous
     * @see PermissionInfo#PROTECTION_DANGEROUS
     */
    private static boolean isRuntimePermission(PackageManager pm, String permissionName) {
        // PROTECTION_MASK_BASE strips flag bits, so a permission whose level is dangerous plus
        // extra flags still counts. An unknown permission is logged and reported as not dangerous.
        try {
            final PermissionInfo pi = pm.getPermissionInfo(permissionName, 0);
            return pi != null && (pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
                    PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(ApplicationContext.TAG, "Could not retrieve info about the permission: " + permissionName);
        }

        return false;
    }

    /**
     * Retrieve any runtime permissions that requested by the app.
     *
     * @param pm          PackageManager
     * @param packageName Name of the package to retrieve the permissions from
     * @return list of the runtime permissions that are requested
     * @see #isRuntimePermission(PackageManager, String)
     */
    private static List<String> getRuntimePermissions(PackageManager pm, String packageName) {
        final List<String> runtimePermissions = new ArrayList<>();
        PackageInfo pi;
        // An unknown package is logged and yields an empty list rather than an exception.
        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(ApplicationContext.TAG, "Could not retrieve info about the package: " + packageName, e);
            return runtimePermissions;
        }

        if (pi != null && pi.requestedPermissions != null) {
            for (String pInfo : pi.requestedPermissions) {
                if (isRuntimePermission(pm, pInfo)) {
                    runtimePermissions.add(pInfo);
                }
            }
        }

        return runtimePermissions;
    }

    /**
     * Grant all possible dangerous permissions that this app requests in the Manifest to itself.
     *
     * @param context context
     */
    public static void grantAll(Context context) {
        // setPermissionGrantState needs this app's admin component to hold owner rights. Each
        // permission is attempted separately, so a failure or exception for one is logged and the
        // loop moves on to the rest.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        ComponentName cn = MDMDeviceAdminReceiver.getComponentName(context);
        PackageManager pm = context.getPackageManager();
        final List<String> runtimePermissions = getRuntimePermissions(pm, packageName);
        for (String permission : runtimePermissions) {
            try {
                boolean success = dpm.setPermissionGrantState(cn, packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                AppLog.d(ApplicationContext.TAG, "Auto-granting " + permission + ", success: " + success);
                if (!success) {
                    AppLog.e(ApplicationContext.TAG, "Failed to auto grant permission to self: " + permission);
                }
            } catch (Throwable ex) {
                AppLog.e(ApplicationContext.TAG, "Failed to auto grant permission to self: " + permission,ex);
            }
        }
    }

}
