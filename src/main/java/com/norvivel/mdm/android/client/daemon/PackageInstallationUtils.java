/*
 * Installs an APK stream through a PackageInstaller session and whitelists this app's own
 * dangerous permissions for the installed package. installPackage collects those permissions with
 * addDangerousPermissions and creates a full-install session. It then copies the stream into the
 * session and commits it with a pending intent for DefaultActivity.
 */
package com.norvivel.mdm.android.client.daemon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;

class PackageInstallationUtils {
    public static boolean installPackage(Context context, InputStream in, String packageName) throws IOException, PackageManager.NameNotFoundException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        Set<String> restrictedPermissions = new HashSet<>();
        addDangerousPermissions(context, restrictedPermissions);
        // The whitelist is built from the permissions this app itself requests, not from those of
        // the package being installed.
        params.setWhitelistedRestrictedPermissions(restrictedPermissions);
        params.setAppPackageName(packageName);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = null;
        OutputStream out = null;
        boolean committed = false;
        try {
            session = packageInstaller.openSession(sessionId);
            // Offset 0 and length -1 leave the total size unspecified, so the whole stream is
            // accepted.
            out = session.openWrite("Reinstallapp", 0, -1);

            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }

            // fsync flushes the written bytes to disk before the session is committed.
            session.fsync(out);
            in.close();
            out.close();

            session.commit(PendingIntentHelper.getActivity(
                    context,
                    0,
                    new Intent(context, DefaultActivity.class),
                    0
            ).getIntentSender());
            // Before this flag is set, any exception closes both streams and abandons the session
            // in the finally block; after it, only the session object is closed. The method
            // returns true once commit is reached, because the install outcome arrives later
            // through the intent sender.
            committed = true;
        } finally {
            if (!committed) {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
                packageInstaller.abandonSession(sessionId);
            }
            if (session != null) {
                session.close();
            }
        }
        return true;
    }

    public static void addDangerousPermissions(Context context, Set<String> set) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        if (packageInfo.requestedPermissions != null) {
            for (String perm : packageInfo.requestedPermissions) {
                try {
                    PermissionInfo pi = packageManager.getPermissionInfo(perm, 0);
                    // Masking with PROTECTION_MASK_BASE drops the extra protection flag bits, so a
                    // permission whose base level is dangerous matches even when other flags are
                    // set.
                    if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                            == PermissionInfo.PROTECTION_DANGEROUS) {
                        set.add(pi.name);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Skip it
                }
            }
        }
    }
}
