/*
 * Decides whether an activation payload may proceed. It decodes the payload first. On Android 10
 * and later, on a device AFWHelper reports as normal, the payload's extra field must start with
 * "afw:", ignoring case. A rejected payload starts a background thread that reports an
 * enrollFailure to the server, shows a toast and returns false. Every other path returns true,
 * including any exception thrown while decoding or checking.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.os.Build;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.base.web.Android11_Authentication;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

import org.json.JSONObject;

public class PayloadValidator {

    private static final String TAG = Constants.TAG_PREFFIX + "PYV";

    public static boolean valid(Activity activity,
                                String encodedPayload,
                                ActivationPayload.Origin origin) {
        try {
            String json_payload = ActivationLogic.decode(encodedPayload);
            AppLog.d(TAG, "valid:" + encodedPayload);
            ActivationPayload payload = new ActivationPayload(json_payload,origin);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AFWHelper.isNormalDevice(activity)) {
                    AppLog.d(TAG, "is normal device: " + payload.getExtra().toLowerCase());
                    // Example: extra "AFW:xyz" lowercases to "afw:xyz" and passes, while "abc" is
                    // rejected.
                    if (!payload.getExtra().toLowerCase().startsWith("afw:")) {
                        // not recommended for this device
                        Thread thread = new Thread(() -> {
                            // Example: web "W", port 8443 and page "p" give "W:8443/p", then
                            // "W:8443/p/mobile", and the report goes to
                            // "W:8443/p/mobile/service.php"; a page already ending in "/mobile" is
                            // not doubled.
                            String endPoint = payload.getWeb() + ":"
                                    + payload.getPort() + "/"
                                    + payload.getPage();
                            if (!endPoint.endsWith("/mobile")) {
                                endPoint = endPoint + "/mobile";
                            }
                            String content = endPoint + "/service.php";
                            JSONObject notification = new JSONObject();
                            try {
                                notification.put("action","enrollFailure");
                                notification.put("errorDescription","Device Admin enroll attempt in Android 10 device");
                                notification.put("errorCode",MDMErrorCodes.ERROR_CODE_BAD_REQUEST);
                                notification.put("payload", encodedPayload);
                                // When no stored authentication is available, a header is built
                                // from the MDM id and the payload's password instead.
                                String auth = Android11_Authentication.getAuthentication();
                                if (auth == null) {
                                    auth = "7PMDM " + WebServicesHelper.getMDMId() + " " + payload.getPassword();
                                }
                                AppLog.i(TAG,"POST [" + content + "] and content: " + notification);
                                WebServicesHelper.postInternalWithAuth(content,notification.toString(),auth);
                            } catch (Throwable tt) {
                                AppLog.e(TAG,tt.getMessage(),tt);
                                // do nothing if failed: best effort
                            }
                        });
                        // The thread is not joined, so false is returned before the report is
                        // sent; a failed post is only logged inside the thread.
                        thread.start();
                        // runOnUiThread lets the toast show whatever thread valid is called on.
                        activity.runOnUiThread(() -> {
                            AppToast.makeText(32, activity,activity.getString(R.string.check_android10_da));
                        });
                        return false;
                    }
                } else {
                    // Device-owner state is only logged here; such devices skip the extra-field
                    // check and the payload is accepted.
                    AppLog.d(TAG, "is not normal device: DO:" + AFWHelper.isDeviceOwner(activity));
                }
            }
        } catch (Throwable ex) {
            AppLog.e(TAG,ex.getMessage(),ex);
        }
        return true;
    }
}
