/*
 * Creates a managed secondary user from a server activation document inside a WorkManager job,
 * then reports the outcome by broadcast. doWork parses the activationCode input and calls
 * doWorkSafe. That method sets affiliation IDs, builds the admin extras bundle, creates the user
 * and stores its serial and a random token. It then registers the enrollment with the server and
 * broadcasts the server's reply. On any failure, doWork stores an ERROR status under
 * secondaryProfileCreationStatus and broadcasts that instead. The job returns success to
 * WorkManager in every case, so it is never retried.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.ServiceException;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WaitForPhoneConfirmation;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.JS;

import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ManagedUserWorker extends Worker {
    private final static String TAG = Constants.TAG_PREFFIX + "MUW";

    public ManagedUserWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {

        super(context, params);
    }

    @Override
    public Result doWork() {

        Data output = new Data.Builder().putString("result", "ok").build();
        boolean useWorkProfile = false;
        try {

            String activationCode = getInputData().getString("activationCode");
            useWorkProfile = getInputData().getBoolean("useWorkProfile", false);
            JSONObject jo = new JSONObject(activationCode);
            doWorkSafe(jo, useWorkProfile);
        } catch (ServiceException e) {
            AppLog.e(TAG, e.getMessage(), e);
            JSONObject status = new JSONObject();
            JS.putS(status, "status", "ERROR");
            JS.putS(status, "errorMessage", e.getCodeName());
            MDM.DB().setString("secondaryProfileCreationStatus", status.toString());
            reportBack(getApplicationContext(), status);
        } catch (Throwable e) {
            JSONObject status = new JSONObject();
            JS.putS(status, "status", "ERROR");
            JS.putS(status, "errorMessage", e.getMessage());
            JS.putS(status, "errorException", e.getClass().getCanonicalName());
            MDM.DB().setString("secondaryProfileCreationStatus", status.toString());
            AppLog.e(TAG, e.getMessage(), e);
            reportBack(getApplicationContext(), status);
        }
        Log.w(TAG, "===============[END]===============");
        return Result.success(output);
    }

    /**
     * Both the success and error paths end here. The JSON travels as the string extra "response"
     * on an intent that sets only an action, with no target package or component.
     */
    private void reportBack(Context context, JSONObject response) {
        AppLog.i(TAG, "Reporting back...");
        Intent r = new Intent();
        r.setAction("com.norvivel.android.mdm.integration.login.RESPONSE");
        r.putExtra("response", response.toString());
        context.sendBroadcast(r);
    }

    /**
     * @param activationCode - the json object returned from the server (create-secondary-user code)
     * @param useWorkProfile - not used; a managed user is always created
     * @throws ServiceException
     */
    public void doWorkSafe(JSONObject activationCode, boolean useWorkProfile) throws Exception, ServiceException {
        AppLog.w(TAG, "===============[START]=============== " + activationCode);
        // The test works on the serialized text. A response field written exactly as an empty
        // array is rejected before any device setting is changed.
        if (activationCode.toString().contains("\"response\":[]")) {
            throw new Exception("INVALID_SERVER_RESPONSE");
        }

        Context context = ApplicationContext.getContext();

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // When the admin has no affiliation IDs yet, one is read from the database or generated as
        // a random UUID and saved, so repeated runs reuse the same ID. When IDs already exist they
        // are left as they are, and the first one in the set's iteration order goes into the
        // bundle.
        Set<String> affiliationIds = devicePolicyManager.getAffiliationIds(MDMDeviceAdminReceiver.getComponentName(context));
        if (affiliationIds.isEmpty()) {
            // generate a random affiliation id once and keep it
            String affiliationId = MDM.DB().getString(Constants.Keys.AffiliationId.name(), null);
            if (affiliationId == null) {
                affiliationId = UUID.randomUUID().toString();
                MDM.DB().setString(Constants.Keys.AffiliationId.name(), affiliationId);
            }

            affiliationIds.add(affiliationId);
            devicePolicyManager.setAffiliationIds(MDMDeviceAdminReceiver.getComponentName(context), affiliationIds);
        }

        // This bundle becomes the admin extras passed to createAndManageUser, carrying the
        // enrollment payload, identifiers, token and password settings into the new user.
        PersistableBundle bundle = new PersistableBundle();
        // The same token goes into the bundle as PRIMARY_TOKEN, is stored as secondaryProfileToken
        // and is sent in the login request, which links the three together.
        String rawToken = WaitForPhoneConfirmation.getRandomHexString(32);
        JSONObject response = JS.doc(activationCode, "response");
        bundle.putString("ENROLLMENT_PAYLOAD", JS.s(response, "activationPayload"));
        bundle.putString("PRIMARY_USER_ID", JS.s(response, "managedUserId"));
        bundle.putString("PRIMARY_TOKEN", rawToken);

        bundle.putString("AFFILIATION_ID_KEY", affiliationIds.iterator().next());

        bundle.putString("MDM_IMEI", JS.s(response, "imei"));
        bundle.putString("MDM_SERIAL", JS.s(response, "serialNumber"));

        JSONObject request = JS.doc(activationCode, "request");
        bundle.putString("CFG_PWD", JS.s(request, "password_type"));
        bundle.putString("CFG_CODE", JS.s(request, "simple_code"));
        // The integer from JS.i is turned into its decimal string because the bundle entry is
        // stored as a string.
        bundle.putString("CFG_KNOX", JS.i(request, "automatic_knox") + "");


        String s = JS.s(activationCode, "startUserSessionMessage");
        String e = JS.s(activationCode, "stopUserSessionMessage");
        // A missing or empty message from the server falls back to the fixed default text.
        String sM = StringHelper.isEmpty(s) ? "Starting session in managed user profile..." : s;
        String eM = StringHelper.isEmpty(e) ? "Stopping session..." : e;

        String username = JS.s(request, "username");

        devicePolicyManager.setStartUserSessionMessage(MDMDeviceAdminReceiver.getComponentName(context), sM);
        devicePolicyManager.setEndUserSessionMessage(MDMDeviceAdminReceiver.getComponentName(context), eM);

        // Each true response flag adds one constant. Example: ephemeral and skipSetupWizard true
        // with leaveAllAppsEnabled false gives MAKE_USER_EPHEMERAL | SKIP_SETUP_WIZARD.
        int flags = 0;
        if (JS.b(response, "ephemeral")) {
            flags |= DevicePolicyManager.MAKE_USER_EPHEMERAL;
        }
        if (JS.b(response, "skipSetupWizard")) {
            flags |= DevicePolicyManager.SKIP_SETUP_WIZARD;
        }
        if (JS.b(response, "leaveAllAppsEnabled")) {
            flags |= DevicePolicyManager.LEAVE_ALL_SYSTEM_APPS_ENABLED;
        }

        // The same component is both the admin and the profile owner. The user name comes from
        // response.username, while the database entry below uses the top-level username and the
        // login payload uses request.username.
        UserHandle handle = devicePolicyManager.createAndManageUser(
                MDMDeviceAdminReceiver.getComponentName(context),
                JS.s(response, "username"),
                MDMDeviceAdminReceiver.getComponentName(context),
                bundle,
                flags);

        boolean isLogoutEnabled = JS.b(response, "logoutEnabled");
        // The logout setting follows the server response on every run, including turning logout
        // off when the field is false or absent.
        devicePolicyManager.setLogoutEnabled(MDMDeviceAdminReceiver.getComponentName(context), isLogoutEnabled);
        AppLog.i(TAG, "Logout enabled:" + isLogoutEnabled);
        UserManager userManager = context.getSystemService(UserManager.class);
        // The user's serial number is the identifier this code keeps: it keys the stored user
        // name, is saved as secondaryUserId and is returned as userId in the status.
        long serial = userManager.getSerialNumberForUser(handle);
        MDM.DB().setString("SEC_USER_NAME_" + serial, JS.s(activationCode, "username"));
        MDM.DB().setLong("secondaryUserId", serial);
        JSONObject status = new JSONObject();
        JS.putS(status, "status", "READY");
        JS.putL(status, "userId", serial);
        JS.putS(status, "managedUserDeviceId", JS.s(response, "managedUserId"));

        // READY is written before the server call. If that call throws, doWork replaces it with
        // ERROR even though the user already exists.
        MDM.DB().setString("secondaryProfileCreationStatus", status.toString());
        MDM.DB().setString("secondaryProfileToken", rawToken);


        JSONObject request_payload = new JSONObject();
        JS.putS(request_payload, "username", username); // request > username
        JS.putS(request_payload, "password", JS.s(request, "password"));
        JS.putL(request_payload, "createdAt", System.currentTimeMillis());

        // The payload is a nested JSON object sent as a string, holding the requested username,
        // password and creation time. sendPush is false.
        JSONObject loginRequest = new JSONObject();
        loginRequest.put("action", "secondary-user-login");
        JS.putS(loginRequest, "payload", request_payload.toString());
        JS.putS(loginRequest, "token", rawToken);
        JS.putS(loginRequest, "managedUserId", JS.s(response, "managedUserId"));
        JS.putS(loginRequest, "mode", "saveEnrollment");
        JS.putB(loginRequest, "sendPush", false);

        JSONObject loginDecision = WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(), loginRequest, WebServicesHelper.buildAuth());

        AppLog.i(TAG, "response:" + loginDecision);

        AppLog.w(TAG, "===============[DONE]===============");

        // The worker thread blocks for 2 seconds before broadcasting. The broadcast carries the
        // server's reply, not the READY status.
        Thread.sleep(2000);
        reportBack(getApplicationContext(), loginDecision);
    }

}
