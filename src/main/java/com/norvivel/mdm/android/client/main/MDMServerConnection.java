/*
 * Runs one synchronization round with the MDM server and applies what it returns to the device.
 * connect either polls an earlier queued request with a GET on its token, or gathers inventory and
 * POSTs it. It then hands the body to MDMServerResponseParser. A QUEUED status stores the token
 * and expiry on the wrapper and ends with a Queued exception. Any other result is applied by
 * applyChanges, followed by bookkeeping: connection time, last successful parameters and a success
 * counter. The parsed result is kept in a field so getHasNewFileCommands can read it while
 * applyChanges runs.
 */
package com.norvivel.mdm.android.client.main;

import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.ParameterChangeDetector;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.web.Android11_Authentication;
import com.norvivel.mdm.android.client.base.web.HTTPPostConnection;
import com.norvivel.mdm.android.client.base.web.HTTPS_SafeGet;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.base.web.HttpErrorException;
import com.norvivel.mdm.android.client.base.web.HttpResonse;
import com.norvivel.mdm.android.client.exceptions.DeviceException;
import com.norvivel.mdm.android.client.exceptions.MDMServerResponseException;
import com.norvivel.mdm.android.client.main.pinning.CertificatePinningHelper;
import com.norvivel.mdm.android.client.thirdparty.AsyncOperationsHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.AuditLogPolicy;
import com.norvivel.mdm.android.client.ui.AntiDozeHelper;
import com.norvivel.mdm.android.client.ui.LocationPolicyManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDMServerConnection {

    private final static String TAG = Constants.TAG_PREFFIX + "MDMS";
    private final MDMDataGathering dataGatherer;
    /**
     * Holds the queued-token state, the database and the activation, interval and policy setters
     * that connect and applyChanges both rely on.
     */
    private final MDMWrapper wrapper;

    public MDMServerConnection(MDMWrapper authenticationEngine) {
        this.wrapper = authenticationEngine;
        this.dataGatherer = new MDMDataGathering();
    }

    /**
     * Expects loginData with "url" and "password". It returns normally only after a full,
     * non-queued response has been applied; otherwise it throws TooSoon, Queued, ParsingError or a
     * server message.
     */
    public void connect(JSONCursor loginData) throws
            JSONException,
            DeviceException,
            CertificateException,
            KeyStoreException,
            IOException,
            InterruptedException,
            HttpErrorException,
            MDMServerResponseException {

        String rootUrl = loginData.getString("url");
        String pwd = loginData.getString("password");
        if (!rootUrl.endsWith("/mobile"))
            rootUrl += "/mobile";

        String targetUrl = rootUrl + "/engine.php";

        boolean isInitialPost = true;
        boolean isGet = false;

        // A positive expiration still in the future means an earlier POST was queued by the
        // server, so its token is polled instead of resending the inventory.
        long qt = this.wrapper.getQueuedTokenExpiration();
        if ((qt > 0) && (System.currentTimeMillis() < qt)) {
            // Without a recorded manual forced connect, polling before an async response is
            // signalled is refused as TooSoon. A forced connect resets its flag to 0, so it
            // bypasses this check only once.
            if (0 == MDMWrapper.getInstance().getDB().getLong(Constants.Keys.LastManualForceConnect.name(), 0)) {
                long asyncResponse = this.wrapper.getQueuedTokenAsyncResponse();
                if (asyncResponse == 0L) {
                    throw new MDMServerResponseException().setType(MDMServerResponseException.Type.TooSoon);
                }
            } else {
                MDMWrapper.getInstance().getDB().setLong(Constants.Keys.LastManualForceConnect.name(), 0);
            }
            isInitialPost = false;
            isGet = true;
            targetUrl = rootUrl + "/async_response.php?t=" + this.wrapper.getQueuedToken();
        }


        String responseText = "";

        if (isGet) {
            try {
                HttpResonse response;
                Log.w(TAG, "Connecting [GET]...");

                response = new HTTPS_SafeGet().connect(targetUrl);

                if (MDMWrapper.VERBOSE_SERVER_RESPONSE) {
                    AppLog.d(TAG, "Response GET:" + new String(response.getData(), StandardCharsets.UTF_8));
                }

                if (response.getResponseCode() != 200) {
                    String responseTxt = new String(response.getData(), StandardCharsets.UTF_8);
                    // A 409 with the token-not-found marker means the server no longer knows the
                    // queued request. The queued state is cleared and control falls through to a
                    // fresh POST below instead of failing.
                    if (response.getResponseCode() == 409 &&
                            responseTxt.startsWith("//MDM//Passed response token not found")) {
                        isInitialPost = true;
                        isGet = false;
                        targetUrl = rootUrl + "/engine.php";
                        this.wrapper.setQueuedToken(null);
                        this.wrapper.setQueuedTokenExpiration(0);
                        this.wrapper.setQueuedAsyncResponse(0);
                    } else {
                        // Any other non-200 code, like any failure of the GET itself, is rewrapped
                        // as an MDMServerResponseException by the catch below.
                        throw new Exception("Invalid HTTP error code " + response.getResponseCode() + " " + responseTxt);
                    }
                } else {
                    responseText = new String(response.getData(), StandardCharsets.UTF_8);
                }

            } catch (Exception e) {
                AppLog.w(TAG, e.getMessage(), e);
                throw new MDMServerResponseException(e.getMessage());
            }

        }

        if (isInitialPost) {
            VisualStatusHelper.setStatus(VisualStatus.GatheringInventory);

            long ts1 = System.currentTimeMillis();
            HTTPURLParameter parametersPost = this.dataGatherer.gatherData(targetUrl, pwd, this.wrapper, loginData, this);
            long ts2 = System.currentTimeMillis();

            AppLog.i(TAG, "Data gathering in " + (ts2 - ts1) + " ms");

            // Stored before sending, so they describe this attempt even if connectNormal throws.
            lastUrl = targetUrl;
            lastPost = parametersPost.buildPost();

            responseText = connectNormal(parametersPost);
            // The server reports errors in the body behind a 7-character "//MDM//" prefix, which
            // is stripped, e.g. "//MDM//Bad password" yields "Bad password".
            if (responseText.startsWith("//MDM//")) {
                String error = responseText;
                Log.w(TAG, "MDM Server error: " + error);

                throw new MDMServerResponseException(error.substring(7));
            }
        }
        MDMServerParsedValues r;
        try {
            // The count of earlier successful rounds goes to the parser. It is raised only at the
            // very end of connect, so failed, queued or parse-failing rounds don't count.
            long successfulConnectionsSoFarCount = wrapper.getDB().getLong("valid_connection_count", 0);
            // Also kept in values so getHasNewFileCommands can see this response during
            // applyChanges.
            r = this.values = MDMServerResponseParser.parse(wrapper, responseText, successfulConnectionsSoFarCount);
        } catch (Exception e) {
            throw new MDMServerResponseException().setType(MDMServerResponseException.Type.ParsingError).setOriginalException(e);
        }
        // A QUEUED response is answered later: the token and an absolute expiry are saved so the
        // next connect polls async_response.php, e.g. expiration_seconds 300 sets expiry to now
        // plus 300000 ms.
        if ((r.status != null) && (r.status.equalsIgnoreCase("QUEUED"))) {
            this.wrapper.setQueuedToken(r.token);
            long expiration = System.currentTimeMillis() + r.expiration_seconds * 1000;
            ConnectionHelper.onQueued();
            this.wrapper.setLastConnectionTime(System.currentTimeMillis());
            this.wrapper.setQueuedTokenExpiration(expiration);
            this.wrapper.setLastConnectionTime(System.currentTimeMillis());
            this.wrapper.setQueuedAsyncResponse(0);

            AppLog.i(TAG, "Queued response");
            throw new MDMServerResponseException().setType(MDMServerResponseException.Type.Queued);
        }

        ConnectionHelper.onServerSuccessfulResponse();

        // Clearing the queued state makes the next connect start with a fresh POST.
        this.wrapper.setQueuedToken(null);
        this.wrapper.setQueuedTokenExpiration(0);
        this.wrapper.setQueuedAsyncResponse(0);

        MDMWrapper.getInstance().getDB().setString(Constants.Keys.LastSentSessionKey.name(), MDMWrapper.getInstance().getSessionKey1());
        applyChanges(rootUrl, pwd, r);
        this.wrapper.setLastConnectionTime(System.currentTimeMillis());
        this.wrapper.clearLastFailedConnectionTime();

        // stored only after the changes have been applied
        this.wrapper.storeLastSuccessfulConectionParameters(loginData);
        this.dataGatherer.postCleanup(this.wrapper);

        wrapper.getDB().putLong("valid_connection_count",
                wrapper.getDB().getLong("valid_connection_count", 0) + 1);

        AntiDozeHelper.protect();
    }

    /**
     * Sends the gathered parameters as a POST and returns the raw body text; errors propagate to
     * connect unchanged.
     */
    private String connectNormal(HTTPURLParameter parameter) throws
            CertificateException,
            KeyStoreException,
            IOException,
            InterruptedException,
            HttpErrorException {
            return new HTTPPostConnection(parameter, true).connect();
    }

    /**
     * Persists each part of the parsed response and applies it, with wrapper.applyPolicies running
     * only after all values are stored. Tags for what changed collect in auditBuilder and are
     * pushed as one audit event at the end if any were added.
     */
    private void applyChanges(String lastUsedUrl, String lastUsedPwd, MDMServerParsedValues r) throws JSONException, DeviceException {
        StringBuilder auditBuilder = new StringBuilder();
        long ts1 = System.currentTimeMillis();
        AppLog.i(TAG, "Successful response [START]");
        boolean isOlderVersion;

        // Built from the server's own pwd, before the empty-password fallback below.
        String targetUrlAndPage = MDMWrapper.generateFullActivationURL(r.web, r.pwd, r.page, r.port);
        boolean overwritePreviousPolicies;

        isOlderVersion = false;
        // Servers whose version starts with "5" get merge semantics, so policy upserts pass false
        // for overwrite. Any other version, including an empty one, replaces stored policies.
        if ((r.version != null) && (r.version.startsWith("5"))) {
            isOlderVersion = true;
        }

        overwritePreviousPolicies = !isOlderVersion;

        if (StringHelper.isEmpty(r.pwd)) {
            r.pwd = lastUsedPwd;
        }

        if (targetUrlAndPage != null) {
            if (targetUrlAndPage.length() > 0) {
                // The combined URL is re-activated only when it or the password differ from those
                // used for this login, e.g. moving to another host logs [NEW_ACTIVATION].
                if ((!targetUrlAndPage.equals(lastUsedUrl)) ||
                        (!StringHelper.equals(lastUsedPwd, r.pwd))
                ) {
                    auditBuilder.append("[NEW_ACTIVATION]");
                    wrapper.activate(targetUrlAndPage, r.pwd, null);
                }
            }
        }

        // Activation with the separate parts runs on every successful response, whatever the check
        // above decided.
        wrapper.activate(r.web, r.pwd, r.page, r.port, null, null);

        if (this.getHasNewFileCommands()) {
            auditBuilder.append("[NEW_FILE_COMMANDS]");
            ProcessLocalApkInstallation.run(r.fileCommands);
            wrapper.pushFileCommands(r.fileCommands);
        }

        wrapper.getDB().setString(Constants.Keys.SSPEnabled.toString(), r.ssp_enabled);

        if (r.getOwnership() != null) {
            wrapper.getDB().setString(Constants.Keys.Ownership.toString(), r.getOwnership());
        }

        if (!StringHelper.isEmpty(r.version)) {
            wrapper.getDB().setString(Constants.Keys.ServerVersion.toString(), r.version);
        }
        // A value of -1 means the server sent none, so the stored setting is left alone.
        if (r.disabled_flags >= 0) {
            wrapper.setDisabledFlags(r.disabled_flags);
        }

        if (r.enablemanualbackup >= 0) {
            wrapper.setManualBackupFlags(r.enablemanualbackup);
        }

        if (r.getAccessPoints().size() > 0) {
            wrapper.trace("Some access points have been defined in the server");
            wrapper.saveAccessPoints(r.getAccessPoints());
        }

        // Each policy is stored under "POLICY_" plus its type, so two policies of one type in one
        // response write the same key. The audit tag is appended once per policy.
        for (JSONCursor policy : r.policies) {
            String policyName = "POLICY_" + policy.getString("type");
            wrapper.getDB().upsert(policyName, policy, overwritePreviousPolicies);
            auditBuilder.append("[NEW_POLICIES]");
        }

        wrapper.sharedStorage.putInt("IMSI_CHECK", r.getImsiCheck());

        wrapper.getDB().upsert("mandatory_app_policy",
                JSONCursor.fromArray(r.mandatory_app_policy), overwritePreviousPolicies);

        // With the remove flag "1", the sent list is subtracted from the stored blacklist, which
        // is then fully overwritten. Otherwise the list is upserted like the other policies.
        if (safeCompare(r.blacklisted_app_policy_remove, "1")) {
            String currentBlacklist = wrapper.getDB().getString("blacklisted_app_policy", null);
            if (currentBlacklist != null) {
                // drop the entries sent by the server from the stored blacklist
                JSONArray newestOnes =
                        removeFromBlacklist(r.blacklisted_app_policy, currentBlacklist);
                wrapper.getDB().upsert("blacklisted_app_policy",
                        JSONCursor.fromArray(newestOnes), true);
            } else {
                AppLog.w(TAG, "No blacklist policy");
            }
        } else {

            wrapper.getDB().upsert("blacklisted_app_policy",
                    JSONCursor.fromArray(r.blacklisted_app_policy), overwritePreviousPolicies);
        }
        wrapper.getDB().upsert("bluetooth_policy", r.policy_bluetooth, overwritePreviousPolicies);
        wrapper.getDB().upsert("riap_policy", r.policy_riap, overwritePreviousPolicies);
        wrapper.getDB().upsert("memory_policy", r.memory_policy, overwritePreviousPolicies);

        MDMDeviceInfo deviceInfo = new MDMDeviceInfo(ApplicationContext.getContext());
        OwnerShipHelper.applyPolicy(deviceInfo);

        ResetPasswordTokenPolicyHelper.process(wrapper.getDB(), r.resetPasswordTokenPolicy, r.resetPasswordToken);

        if (r.notifyAppUpdates != null) {
            MDM.DB().putLong(Constants.Keys.NotifyServerUpdates.name(), r.notifyAppUpdates);
        }

        if (r.lastAppHistoryId != null) {
            MDM.DB().putLong(Constants.Keys.LastAppHistoryId.name(), r.lastAppHistoryId);
        }

        wrapper.setAppStorageVisibility(r.isAppStorageActivated());

        wrapper.setServerConnectionInterval(r.nc);
        wrapper.setServerRoamingConnectionInterval(r.ncr);
        wrapper.setClientPolicyLoopInterval(r.pli);

        wrapper.setServerVersion(r.version);
        wrapper.setServerGPSInterval(r.gpsinterval);
        wrapper.setFeedbackSMS(r.smsfeedbackphonenr);
        wrapper.setServerConnectionDate(r.ncd);

        if (r.authToken != null) {
            Android11_Authentication.save(r.authToken);
        }

        wrapper.getDB().setInt(Constants.Keys.DebugMode.toString(), r.getDebugMode());

        // Missing APNs remove the stored key instead of keeping the previous value.
        if (r.getApns() != null) {
            wrapper.getDB().setString(Constants.Keys.ManagedApns.toString(), r.getApns());
        } else {
            wrapper.getDB().remove(Constants.Keys.ManagedApns.toString());
        }

        ParameterChangeDetector.successfulSent();
        CertificatePinningHelper.processValue(r.caPin);

        if (r.additionalInfo != null) {
            // Bit value 2 selects the location activation setting, e.g. 3 stores "1" and 4 stores
            // "0". A null additionalInfo leaves the setting untouched.
            if ((r.additionalInfo & 2) != 0) {
                wrapper.sharedStorage.putString("ACTIVATION_SETTING_LOCATION", "1");
            } else {
                wrapper.sharedStorage.putString("ACTIVATION_SETTING_LOCATION", "0");
            }
        }

        LocationPolicyManager.onSuccessfulServerResponse(r.inventory_timestamp);

        if (r.knox_activation_mode >= 0) {
            MDM.DB().setLong(Constants.Keys.KnoxActivationMode.name(), r.knox_activation_mode);
        }

        auditBuilder.append(wrapper.applyPolicies(deviceInfo));
        // The inventory calculation value is copied as the sent-success marker only after policies
        // were applied.
        wrapper.getDB().putLong(Constants.Keys.AppInventorySentSuccess.toString(),
                MDM.DB().getLong(Constants.Keys.AppInventoryCalculation.toString(), 0));
        AsyncOperationsHelper.onSuccessfullConnection();

        long ts2 = System.currentTimeMillis();
        AppLog.i(TAG, "Applying changes [FINISHED] in " + (ts2 - ts1) + "ms");
        if (auditBuilder.length() > 0) {
            AuditLogPolicy.push(AuditLogPolicy.EventType.PolicyChange, AuditLogPolicy.Level.Info, auditBuilder.toString());
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and one null never matches.
     */
    private boolean safeCompare(String first, String second) {
        if (first == null && second == null) {
            return true;
        }
        if (first != null && second != null) {
            return first.equals(second);
        }
        return false;
    }

    /**
     * False before any response has been parsed; otherwise true when the latest parse produced
     * file commands.
     */
    public boolean getHasNewFileCommands() {
        return ((values != null) && (this.values.fileCommands.size() > 0));
    }

    public boolean isManualBackup() {
        return _manual_backup;
    }

    public void setManualBackup(boolean value) {
        _manual_backup = value;
    }

    private boolean _manual_backup = false;
    private MDMServerParsedValues values = null;
    /**
     * Static, so these hold the latest request made by any instance.
     */
    public static String lastUrl;
    public static StringBuffer lastPost;

    /**
     * Returns the stored "value" entries whose "f" differs from every "f" in toRemove, keeping
     * their order, e.g. stored A, B, C minus B leaves A, C. On any parse error the entries
     * collected so far are returned, and the caller stores that list.
     */
    private JSONArray removeFromBlacklist(JSONArray toRemove, String actual) {
        JSONArray results = new JSONArray();
        try {
            JSONObject alist = new JSONObject(actual);
            JSONArray currentValues = alist.getJSONArray("value");
            for (int i = 0; i < currentValues.length(); i++) {
                JSONObject a = currentValues.getJSONObject(i);
                JSONObject match = null;
                for (int j = 0; j < toRemove.length(); j++) {
                    JSONObject b = toRemove.getJSONObject(j);
                    if (a.getString("f").equals(b.getString("f"))) {
                        match = a;
                        break;
                    }
                }
                if (match == null) {
                    results.put(a);
                }
            }

        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
        return results;
    }
}
