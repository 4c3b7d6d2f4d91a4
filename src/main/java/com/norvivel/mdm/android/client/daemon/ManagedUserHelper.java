/*
 * Applies the enrollment payload for a secondary user before a server connection. If a primary
 * token is stored, it fetches the payload from the mobile web service when none is cached or a
 * fetch is forced. It then caches the payload with the secondary profile mode and starts the
 * profile worker. Next it compares the payload's createdAt with the last processed value. When
 * they differ or execution is forced, it records the new value, resets the device password
 * according to the stored configuration and sets the profile name to the payload's username. Every
 * failure is caught and logged.
 */
package com.norvivel.mdm.android.client.daemon;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.OnBootWorker;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ResetPasswordHelper;
import com.norvivel.mdm.android.client.ui.JS;

import org.json.JSONObject;

public class ManagedUserHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "MUH";

    public static void beforeConnection(boolean force_fetch, boolean force_execute){
        AppLog.i(TAG, "beforeConnection [BEGIN]");
        try {
            String token = MDMWrapper.loadString(ApplicationContext.getContext(), "PRIMARY_TOKEN");
            // Without a stored primary token nothing is fetched or applied.
            if(token==null) {
                AppLog.i(TAG, "afterConnection [SKIP] - no primary user token");
                return;
            }

            AppLog.i(TAG, "afterConnection [CHECK] - primary token present");
            String payload = MDM.DB().getString(Constants.Keys.PrimaryUserPayload.name(), null);
            if (payload==null || force_fetch){
                // query
                JSONObject request = new JSONObject();
                request.put("action", "secondary-user-login");
                JS.putS(request, "token", token);
                JS.putS(request,"mode", "getEnrollment");

                JSONObject response = WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(), request, WebServicesHelper.buildAuth());
                JSONObject doc = JS.doc(response, "response");
                payload = JS.s(doc, "payload");
                // Parsing and re-serializing normalizes the payload string before it is cached.
                JSONObject jPayload = JS.parse(payload);
                payload = jPayload.toString();
                MDM.DB().setString(Constants.Keys.PrimaryUserPayload.name(), payload);
                MDM.DB().setString(Constants.Keys.SecondaryProfileMode.name(), JS.s(doc, "secondaryProfileMode"));
                // start profile
                OnBootWorker.start(ApplicationContext.getContext(), JS.s(doc, "secondaryProfileMode"));
            }

            JSONObject jPayload = JS.parse(payload);
            long PrimaryUserPayloadProcessedAt = MDM.DB().getLong(Constants.Keys.PrimaryUserPayloadProcessedAt.name(), 0);
            long PayloadCreatedAt = JS.l(jPayload, "createdAt");
            // A stored value of 0 means nothing has been processed yet, so the first run always
            // executes. For example, processed 500 with createdAt 500 is skipped, while createdAt
            // 600 executes and stores 600.
            if (PrimaryUserPayloadProcessedAt!=0 && PayloadCreatedAt == PrimaryUserPayloadProcessedAt && !force_execute){
                AppLog.i(TAG, "Nothing to do. PrimaryUserPayloadProcessedAt="+PrimaryUserPayloadProcessedAt + " PayloadCreatedAt:"+PayloadCreatedAt);
            } else {
                AppLog.d(TAG, "afterConnection [EXECUTE] after " + (PayloadCreatedAt - PrimaryUserPayloadProcessedAt) + " ms");
                // The timestamp is stored before the password and profile steps. If one of those
                // steps throws, the same payload is not retried unless force_execute is set.
                MDM.DB().putLong(Constants.Keys.PrimaryUserPayloadProcessedAt.name(), PayloadCreatedAt);
                final DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext()
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                final ComponentName mdm = new ComponentName(ApplicationContext.getContext(), MDMDeviceAdminReceiver.class);

                String password = JS.s(jPayload, "password");
                String cfgCode = MDMWrapper.loadString(ApplicationContext.getContext(), "SEC_PROFILE_CFG_CODE");
                String cfgPassword = MDMWrapper.loadString(ApplicationContext.getContext(), "SEC_PROFILE_CFG_PWD");
                AppLog.v(TAG, "cfg:" + cfgPassword);
                // The password is reset only for "simple_code" (using the stored code) or
                // "login_password" (using the payload password); "empty" and any other value leave
                // it unchanged.
                if (!StringHelper.equals(cfgPassword, "empty")) {
                    if (StringHelper.equals(cfgPassword, "simple_code")) {
                        ResetPasswordHelper.reset(cfgCode, 0, dpm);
                    } else {
                        if (StringHelper.equals(cfgPassword, "login_password")) {
                            ResetPasswordHelper.reset(password, 0, dpm);
                        }
                    }
                }
                dpm.setProfileName(mdm, JS.s(jPayload, "username"));
            }
            AppLog.i(TAG, "beforeConnection [END]");
        } catch (Throwable any){
            AppLog.e(TAG, any.getMessage(), any);
        }
    }
}
