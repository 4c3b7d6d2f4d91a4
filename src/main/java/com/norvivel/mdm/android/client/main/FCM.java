/*
 * Stores a refreshed push-messaging token in encrypted storage and, when the stored server version
 * is new enough, posts it straight to the mobile service endpoint. compareVersions decides the
 * version gate, and trace writes every step at WARN level through AppLog.everywhere. If the post
 * throws, the error is logged and an MDM connection is forced with source OnTokenRefreshed
 * instead.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONObject;

public class FCM {

    private static final String TAG = Constants.TAG_PREFFIX + "FCM";

    /**
     * Splits on dots and keeps only the leading digits of each part. A missing part, or one with
     * no leading digits, counts as 0, so "1.2" equals "1.2.0" and "5.43b" reads as 5.43. Returns
     * -1, 0 or 1. A part with more digits than a long holds makes parseLong throw.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String s = i < x.length ? x[i].replaceAll("\\D.*", "") : "";
            String t = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
            long p = s.isEmpty() ? 0 : Long.parseLong(s);
            long q = t.isEmpty() ? 0 : Long.parseLong(t);
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    public static void trace(String v) {
        AppLog.everywhere(AppLog.Type.WARN, TAG, "[FCM] " + v, null);
    }

    public static void store(String token) {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        // The token is saved before the version check, so it is kept even when no upload happens.
        db.setString(Constants.Keys.FCM_Token.toString(), token);
        // Versions are compared numerically, component by component. So "5.43.10" passes and
        // "5.42.99" does not.
        String fcmSupportedServer = "5.43.03";
        String v = db.getString(Constants.Keys.ServerVersion.toString(), "0");
        // A missing version reads as "0" and skips the upload.
        if (compareVersions(v, fcmSupportedServer) >= 0 && !StringHelper.equals(v, "0")) {
            trace("New server (" + v + "). Attempting direct notification");
            try {
                JSONObject params = new JSONObject();
                params.put("action", "setFirebaseToken");
                // The token is sent behind a fixed "fcm|success|" prefix.
                params.put("newToken", "fcm|success|" + token);
                WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), params.toString());
                if (Release.VERBOSE) {
                    trace("Token uploaded OK (" + params + ")");
                } else {
                    trace("Token uploaded OK");
                }
            } catch (Throwable t) {
                trace("Token upload failed:" + t.getMessage());
                AppLog.e(TAG, t.getMessage(), t);
                MDMWrapper.forceConnection(ApplicationContext.getContext(), PeriodicScheduler.Source.OnTokenRefreshed, false);
            }
        }
    }
}
