/*
 * Handles secondary-user requests: logout, login, switching to the managed user and polling
 * whether its profile is ready. On login the mobile service decides whether to reuse an existing
 * secondary user or create one. Creation is handed to a background worker, while reuse saves the
 * enrollment at once. The creation status is kept as a JSON string in the client database;
 * profileCreate and profileReuse write it, and switchUser and isProfileReady read it. request
 * returns a headers object with status and errorMessage, or null when work started without an
 * immediate answer.
 */
package com.norvivel.mdm.android.client.documents;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.ManagedUserWorker;
import com.norvivel.mdm.android.client.base.tools.ServiceException;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.JS;

import org.json.JSONObject;

public class ManagedUsers {
    public static final String SECONDARY_PROFILE_CREATION_STATUS = "secondaryProfileCreationStatus";
    public static final String SECONDARY_PROFILE_ID = "secondaryProfileId";
    private static final String TAG = Constants.TAG_PREFFIX + "MUS";
    public static final String SECONDARY_PROFILE_TOKEN = "secondaryProfileToken";
    public static final String SECONDARY_PROFILE_USER = "secondaryUserId";
    /**
     * The "request" value is compared case-insensitively. Device checks come first, so on a device
     * without multi-user support or below Android 9 (API 28) every request gives an error.
     */
    public static JSONObject request(JSONObject message) throws Exception {
        JSONObject headers = new JSONObject();
        String request = JS.s(message, "request");
        boolean secondaryUserAvailable = false;
        // Stays -1 when no secondary user is found, and profileReuse then stores that value as the
        // userId.
        long secondaryUserSerialNumber = -1;
        if (!UserManager.supportsMultipleUsers()) {
            err(headers, "MULTIPLE_USERS_NOT_SUPPORTED");
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            err(headers, "INVALID_VERSION");
        }
        else if (request.equalsIgnoreCase("logout")) {
            DevicePolicyManager mDPM = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mAdminComponentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
            mDPM.logoutUser(mAdminComponentName);
            ok(headers);
        }
        else if (request.equalsIgnoreCase("login")) {
            DevicePolicyManager mDPM = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mAdminComponentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
            UserManager um = (UserManager) ApplicationContext.getContext().getSystemService(Context.USER_SERVICE);
            try {
                // When several secondary users exist, the serial number of the last one listed is
                // kept.
                for (UserHandle u : mDPM.getSecondaryUsers(mAdminComponentName)) {
                    secondaryUserSerialNumber = um.getSerialNumberForUser(u);
                    secondaryUserAvailable = true;
                    AppLog.i(TAG, "secondaryUserAvailable available");
                }
            }
            catch(Throwable t) {
                err(headers, "REQUEST_UNAVAILABLE_IN_THIS_DEVICE");
                JS.putS(headers, "exception", t.getMessage());
                return headers;
            }

            JSONObject reqJsonStructure = new JSONObject();
            reqJsonStructure.put("action", "secondary-user-login");
            JS.putS(reqJsonStructure, "username", JS.s(message, "username"));
            JS.putS(reqJsonStructure, "password", JS.s(message, "password"));
            JS.putS(reqJsonStructure, "locale", JS.s(message, "locale"));
            // With an existing secondary user the service is asked to reauthenticate the stored
            // managed user id; otherwise it is asked to create a profile.
            if (secondaryUserAvailable) {
                // just do normal reauth
                JS.putS(reqJsonStructure, "mode", "reuseProfile");
                JS.putS(reqJsonStructure, "managedUserId", MDM.DB().getString(SECONDARY_PROFILE_ID,""));
            }
            else {
                JS.putS(reqJsonStructure, "mode", "createProfile");
            }
            try {
                // log the request without the password
                JSONObject loggedRequest = new JSONObject(reqJsonStructure.toString());
                loggedRequest.remove("password");
                AppLog.d(TAG,"Request to the service.php:"+ loggedRequest.toString());
                JSONObject result = WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(), reqJsonStructure, WebServicesHelper.buildAuth());
                AppLog.d(TAG,"Response:"+ result.toString() + "=>"+secondaryUserAvailable);
                boolean ephemeral = JS.b(JS.doc(result, "response"), "ephemeral");
                String activationPayload = JS.s(JS.doc(result, "response"), "activationPayload");

                // An ephemeral reply without an activation payload is an error. An ephemeral reply
                // with a payload first deletes all current secondary users. After that, an empty
                // payload means reuse and a non-empty one means create.
                if (StringHelper.isEmpty(activationPayload) && ephemeral) {
                    err(headers, "REQUEST_UNAVAILABLE_IN_THIS_DEVICE");
                    return headers;
                } else if (ephemeral) {
                    for (UserHandle u : mDPM.getSecondaryUsers(mAdminComponentName)) {
                        boolean deleteSuccess = mDPM.removeUser(mAdminComponentName, u);
                        AppLog.i(TAG, "Deleting user as ephemeral returned " + deleteSuccess);
                        // Waits 1.5 seconds after each removal before moving on.
                        Thread.sleep(1500);
                    }
                }
                if (StringHelper.isEmpty(activationPayload)) {
                    return profileReuse(message, secondaryUserSerialNumber, headers);
                } else {
                    return profileCreate(message, result, ephemeral, headers);
                }
            } catch (ServiceException e) {
                err(headers, e.getCodeName());
                return headers;
            }
        }
        else if (request.equalsIgnoreCase("switchUser")) {
            // get the system status
            JSONObject els = new JSONObject(MDM.DB().getString(SECONDARY_PROFILE_CREATION_STATUS, "{\"status\":\"INVALID\"}"));
            AppLog.i(TAG, "switch user as "+els.toString());
            if (JS.s(els,"status").equalsIgnoreCase("READY")) {
                String errorid = "USER_NOT_FOUND";
                DevicePolicyManager mDPM = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName mAdminComponentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
                UserManager um = ApplicationContext.getContext().getSystemService(UserManager.class);
                for (UserHandle u : mDPM.getSecondaryUsers(mAdminComponentName)) {
                    long u2 = um.getSerialNumberForUser(u);
                    // Matches on the serial number saved by profileReuse, not on the UserHandle
                    // itself.
                    if (u2 == JS.l(els, "userId")) {
                        AppLog.i(TAG, "Really switching user");
                        MDM.DB().setLong(Constants.Keys.LastUserSwitchRequest.name(), System.currentTimeMillis());
                        mDPM.switchUser(mAdminComponentName, u);
                        // null tells the caller that the switch has started; no headers are
                        // returned.
                        return null;
                    }
                }
                err(headers, errorid);
            }
            else {
                err(headers, "USER_NOT_FOUND");
            }
        }
        else if (request.equalsIgnoreCase("isProfileReady")) {
            // The stored status object is returned unchanged under "isReady", together with status
            // success.
            JS.putO(headers,"isReady", new JSONObject(MDM.DB().getString(SECONDARY_PROFILE_CREATION_STATUS, "{\"status\":\"INVALID\"}")));
            AppLog.i(TAG,"Returning "+headers.toString());
            ok(headers);
        }
        else {
            err(headers,"INVALID_REQUEST");
        }
        return headers;
    }
    /**
     * Marks creation IN_PROGRESS and stores the managed user id before enqueueing, so
     * isProfileReady shows progress while the worker runs.
     */
    private static JSONObject profileCreate(JSONObject message, JSONObject result, boolean ephemeral, JSONObject headers) {
        MDM.DB().setString(SECONDARY_PROFILE_CREATION_STATUS, "{\"status\":\"IN_PROGRESS\"}");
        MDM.DB().setString(SECONDARY_PROFILE_ID, JS.s(JS.doc(result,"response"), "managedUserId"));
        try {
            JSONObject root = result.optJSONObject("response");
            if (root != null) {
                root.put("username", JS.s(message, "username"));
                // These flags are added to the service response, which the worker receives as its
                // activation code.
                root.put("skipSetupWizard",true);
                root.put("ephemeral",ephemeral);
                root.put("leaveAllAppsEnabled", true);
            }
            MDM.DB().setLong(Constants.Keys.LastSecondaryUserEphemeral.name(), ephemeral ? 1 : 0);
            result.put("request", message);
            Data input = new Data.Builder().putBoolean("useWorkProfile",false).putString("activationCode", result.toString()).build();

            OneTimeWorkRequest wr = new OneTimeWorkRequest.Builder(ManagedUserWorker.class).setInputData(input).build();
            // Unique work named "managed-user" with REPLACE makes a newer login replace a pending
            // creation instead of running beside it.
            WorkManager.getInstance(ApplicationContext.getContext()).enqueueUniqueWork("managed-user", ExistingWorkPolicy.REPLACE, wr);
            return null;
        } catch (Exception e) {
            JSONObject response = new JSONObject();
            JS.putS(response, "status","ERROR");
            JS.putS(response,"errorMessage", e.getMessage());
            JS.putS(response,"errorException", e.getClass().getCanonicalName());
            MDM.DB().setString(SECONDARY_PROFILE_CREATION_STATUS, response.toString());
            err(headers, "REQUEST_UNAVAILABLE_IN_THIS_DEVICE");
            JS.putS(headers, "exception", e.getMessage());
            return headers;
        }
    }
    /**
     * Marks the existing user READY with its serial number. It then posts a saveEnrollment request
     * carrying the credentials as a JSON string, the stored token and the managed user id. The
     * reply is only logged, and the headers report success whenever postRaw returns.
     */
    private static JSONObject profileReuse(JSONObject message,  long secondaryUserSerialNumber, JSONObject headers) throws ServiceException, Exception {
        JSONObject s = new JSONObject();
        JS.putS(s,"status","READY");
        JS.putL(s,"userId", secondaryUserSerialNumber);
        MDM.DB().setString(SECONDARY_PROFILE_CREATION_STATUS, s.toString());
        String token = MDM.DB().getString(SECONDARY_PROFILE_TOKEN, "");
        JSONObject credentials = new JSONObject();
        JS.putS(credentials, "username", JS.s(message, "username"));
        JS.putL(credentials, "createdAt", System.currentTimeMillis());
        JS.putS(credentials, "password", JS.s(message, "password"));
        // set the enrollment
        JSONObject req = new JSONObject();
        req.put("action", "secondary-user-login");
        JS.putS(req, "payload", credentials.toString());
        JS.putS(req, "token", token);
        JS.putB(req, "sendPush", true);
        JS.putS(req, "managedUserId", MDM.DB().getString(SECONDARY_PROFILE_ID,""));
        JS.putS(req, "mode", "saveEnrollment");
        AppLog.i(TAG, "Sending saveEnrollment");
        JSONObject result = WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(), req,  WebServicesHelper.buildAuth());
        AppLog.i(TAG, "Sending saveEnrollment result:"+ result);
        ok(headers);
        return headers;
    }

    /**
     * Any other fields already in the headers, such as "exception", are left in place.
     */
    private static void err(JSONObject headers, String id) {
        JS.putS(headers, "status", "error");
        JS.putS(headers, "errorMessage", id);
    }
    private static void ok(JSONObject headers) {
        JS.putS(headers, "status", "success");
    }
}
