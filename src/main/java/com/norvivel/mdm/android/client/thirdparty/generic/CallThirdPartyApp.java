/*
 * Carries out one server command that drives another installed app, with execute choosing the
 * branch by function name. Some branches hand the work to the user by queuing a typed copy of the
 * parameters in the PolicyUserCommandsList collection. Others reach the app directly by starting
 * an activity or sending an explicit broadcast. Only sendMessage waits for a reply: sendCommand
 * binds and sends, waitForAnswer polls the encrypted store under "ThirdPartyCommand-<source>", and
 * processAnswer turns the reply into success or failure. Every branch records its outcome with
 * setSuccess or setFailure, and execute returns the same Call.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.RootHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class CallThirdPartyApp extends Call {

    private static final String TAG = Constants.TAG_PREFFIX+"PolicyManagement";
    /**
     * Key suffix shared by two branches: sendOpenconnectVPNConfiguration stores the last VPN
     * request under "ThirdPartyCommand-openconnect-config", and removeOpenconnectVPNConfiguration
     * deletes it.
     */
    public static final String OPENCONNECT_CONFIG = "openconnect-config";

    public CallThirdPartyApp(Payload payload, JSONObject parameters, String function, JSONObject extraParameters) {
        super(payload, parameters, function, extraParameters);
    }

    @Override
    public Call execute() throws Exception {

        // The encrypted store serves as the mailbox for sendMessage replies and also keeps the
        // OpenConnect configuration.
        ThreadSafeEncryptedNoSQLStorage storage = getPayload().getWrapper().getDB();

        if (is("sendMessage")) {
            try {
                // Without a "source" parameter the reply key becomes "ThirdPartyCommand-files2go".
                String source = "files2go";
                if (contains("source")) {
                    source = getS("source");
                }

                String key = "ThirdPartyCommand-" + source;

                // Any earlier reply is cleared first; otherwise waitForAnswer could read a stale
                // answer from a previous command and report it as this one's result.
                storage.remove(key);

                sendCommand(source);

                waitForAnswer(storage, key);

            } catch (Exception ex) {
                // Every failure in sending, waiting or parsing the reply ends here, including an
                // interrupted sleep and a reply with no "status" field; Errors that are not
                // Exceptions are reported as SevereException.
                setFailure(ErrorTag.Exception, ex.getMessage());
                AppLog.w(TAG, ex.getMessage());
            } catch (Throwable tex) {
                setFailure(ErrorTag.SevereException, tex.getMessage());
                AppLog.w(TAG, tex.getMessage());
            }
        } else if (isFunction("getMicrosoftAuthenticatorDeviceId")) {
            // Re-parsing the parameters' text gives an independent copy, so adding "type" leaves
            // the call's own parameters unchanged.
            JSONObject object = new JSONObject(getParameters().toString());
            object.put("type", Constants.PolicyType.GetMicrosoftAuthenticatorDeviceId.toString());

            // The entry is queued under the server-supplied "key" and nothing runs now; the call
            // succeeds as soon as the entry is stored and the user has been notified.
            MDMWrapper.getInstance().getDB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString()
                    , getS("key")
                    , object.toString(), 0);

            PolicyHelper.notifyUser();

            setSuccess(null);

        } else if (isFunction("askUserToExecuteService")) {
            AppLog.i(TAG, "Waiting before sending the command...");
            JSONObject object = new JSONObject(getParameters().toString());
            object.put("type", Constants.PolicyType.ExecuteService.toString());
            // Silent mode skips the user prompt and launches the target activity directly;
            // otherwise the typed copy built above is queued instead.
            if (getB("silent")) {
                // On Samsung devices the app can first be started through the KNOX application
                // policy. A failure there is only logged, so the activity launch below still
                // happens. The one-second pause gives the started app time to come up.
                if (getB("startApp") && KNOX.isSamsungDevice()) {
                    try {
                        KNOX3.enterprise()
                                .getApplicationPolicy()
                                .startApp(getS("packageName"), null);
                        Thread.sleep(1000);
                    } catch (Throwable ex) {
                        AppLog.e(TAG, ex.getMessage());
                    }
                }

                // setPermissionGrantState uses this app's admin receiver as the admin component
                // and succeeds only when the app is device or profile owner; otherwise it throws a
                // SecurityException, which leaves execute because nothing here catches it.
                ComponentName who = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
                DevicePolicyManager manager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                manager.setPermissionGrantState(who,
                        getS("packageName"),
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

                Intent i = new Intent();
                i.setComponent(new ComponentName(getS("packageName"),
                        getS("className")));

                i.setAction(getS("action"));

                // Android requires a new task when an activity is started from a context that is
                // not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The "payload" object is sent Base64-encoded with flag 0 (Base64.DEFAULT, which
                // wraps lines) under the extra named by "field"; executeService below sends the
                // same object as plain JSON text instead.
                i.putExtra(
                        getS("field"),

                        new String(android.util.Base64.encode(
                                getParameters().getJSONObject("payload").toString().getBytes(
                                        StandardCharsets.UTF_8), 0), StandardCharsets.UTF_8));

                getContext().startActivity(i);
            } else {
                MDMWrapper.getInstance().getDB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString()
                        , getS("key")
                        , object.toString(), 0);

                PolicyHelper.notifyUser();
            }
            // Success only means the activity was started or the entry was queued, not that the
            // target app acted on it.
            setSuccess(null);

        } else if (isFunction("askUserToLaunchIntent")) {
            JSONObject object = new JSONObject(getParameters().toString());
            object.put("type", Constants.PolicyType.ExecuteIntent.toString());
            MDMWrapper.getInstance().getDB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString()
                    , getS("key")
                    , object.toString(), 0);

            PolicyHelper.notifyUser();

            setSuccess(null);
        } else if (isFunction("executeService")) {
            AppLog.i(TAG, "Waiting before sending the command...");
            // A fixed one-second pause precedes the broadcast; this branch has no try, so a
            // missing "payload" or any other JSONException propagates out of execute.
            Thread.sleep(1000);
            AppLog.i(TAG, "Sending the command...");
            Intent i = new Intent();
            i.setComponent(new ComponentName(getS("packageName")
                    , getS("className")));

            i.setAction(getS("action"));

            i.putExtra(
                    getS("field"),
                    getParameters().getJSONObject("payload").toString()
            );

            // Explicit broadcast to the given component; no reply is awaited.
            ApplicationContext.getContext().sendBroadcast(i);
            AppLog.i(TAG, "Done...");

            setSuccess(null);
        } else if (is("removeOpenconnectVPNConfiguration")) {
            try {
                AppLog.i(TAG, "Removing VPN payload");

                // The stored configuration is deleted before the package check, so it is gone even
                // when the result is NotFound.
                storage.remove("ThirdPartyCommand-" + OPENCONNECT_CONFIG);

                if (RootHelper.isPackageInstalled("com.norvivel.openconnect",
                        getContext())) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("command", "removeConfiguration");
                    // When "profileName" is absent the profile "Default" is targeted, the same
                    // default used when sending a configuration.
                    jsonObject.put("profileName", optS("profileName")!=null?optS("profileName"):"Default");
                    // Tells the VPN app which client version issued the request; the one-argument
                    // URLEncoder.encode uses the platform default charset.
                    jsonObject.put("client", (java.net.URLEncoder.encode(ApplicationContext.getContext().getString(R.string.app_version))));

                    Intent i = new Intent();
                    i.setAction("com.norvivel.android.mdm.openconnect.client.REQUEST");
                    i.putExtra("request", jsonObject.toString());
                    // Restricting the broadcast to this package delivers it only to the
                    // OpenConnect app.
                    i.setPackage("com.norvivel.openconnect");
                    ApplicationContext.getContext().sendBroadcast(i);

                    setSuccess(null);
                } else {
                    setFailure(ErrorTag.NotFound);
                }

            } catch (Exception ex) {
                setFailure(ErrorTag.Exception, ex.getMessage());
                AppLog.w(TAG, ex.getMessage());
            } catch (Throwable tex) {
                setFailure(ErrorTag.SevereException, tex.getMessage());
                AppLog.w(TAG, tex.getMessage());
            }
        } else if (isFunction("promptOpenApp")) {
            // Builds a new object from three parameters rather than copying all of them.
            JSONObject object = new JSONObject();
            object.put("type", Constants.PolicyType.OpenApp.toString());
            object.put("appName", getS("appTitle"));
            object.put("packageName", getS("packageName"));
            // The key depends only on the package name, so repeated prompts for the same package
            // reuse one key.
            object.put("key", Constants.PolicyType.OpenApp + "-" + getS("packageName"));
            MDMWrapper.getInstance().getDB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString()
                    , object.optString("key")
                    , object.toString(), 0);

            // Unlike the other queuing branches it does not call PolicyHelper.notifyUser; it
            // clears the policy timer instead.
            MDMWrapper.getInstance().clearPolicyTimer();

            setSuccess(null);
        } else if (is("sendOpenconnectVPNConfiguration")) {
            try {
                AppLog.i(TAG, "Sending VPN payload 1");
                // Waits for the VPN app to be installed: up to ten checks one second apart, about
                // ten seconds in all, leaving the loop as soon as the app is found.
                for (int i = 0; i < 10; i++) {
                    if (RootHelper.isPackageInstalled("com.norvivel.openconnect",
                            getContext())) {
                        AppLog.i(TAG,"Package is installed");
                        break;
                    } else {
                        AppLog.i(TAG,"Waiting 1 second");

                        Thread.sleep(1000);
                    }
                }
                // The package is checked again after the loop, because the ten tries may have run
                // out with the package still missing.
                if (RootHelper.isPackageInstalled("com.norvivel.openconnect",
                        getContext())) {
                    AppLog.i(TAG,"Package found");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("command", "updateConfiguration");
                    jsonObject.put("url", getS("serverName"));
                    jsonObject.put("profileName", optS("profileName")!=null?optS("profileName"):"Default");
                    jsonObject.put("client", (java.net.URLEncoder.encode(ApplicationContext.getContext().getString(R.string.app_version))));
                    jsonObject.put("packageName", "com.norvivel.openconnect");

                    // The request is saved under the key that removeOpenconnectVPNConfiguration
                    // clears, and it is written before the broadcast so it exists even if the VPN
                    // app never answers.
                    storage.setString("ThirdPartyCommand-" + OPENCONNECT_CONFIG, jsonObject.toString());

                    Intent i = new Intent();
                    i.setAction("com.norvivel.android.mdm.openconnect.client.REQUEST");
                    i.putExtra("request", jsonObject.toString());
                    i.setPackage("com.norvivel.openconnect");

                    ApplicationContext.getContext().sendBroadcast(i);

                    setSuccess(null);
                } else {
                    AppLog.i(TAG,"package not found");

                    setFailure(ErrorTag.NotFound);
                }
            } catch (Exception ex) {
                setFailure(ErrorTag.Exception, ex.getMessage());
                AppLog.w(TAG, ex.getMessage());
            } catch (Throwable tex) {
                setFailure(ErrorTag.SevereException, tex.getMessage());
                AppLog.w(TAG, tex.getMessage());
            }
        } else {
            // Any other function name is rejected, and the payload also gets the
            // operation-not-supported error code.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        return this;
    }

    /**
     * Opens a connection to the component named by "packageName" and "className", allows two
     * seconds for binding, then sends the "encryptedPayload" parameter tagged with source.
     */
    private void sendCommand(String source) throws InterruptedException {
        ThirdPartyConnection connection = new ThirdPartyConnection(this.getContext(),
                getS("packageName"),
                getS("className"));

        connection.onStart();

        try {
            AppLog.d(TAG, "Waiting to bind...");

            // Binding gets a fixed two seconds before the payload is sent.
            Thread.sleep(2000);

            AppLog.d(TAG, "Sending payload...");

            connection.sendMessage(getS("encryptedPayload"), source);
        } finally {
            // The finally block stops the connection even when sending throws or the sleep is
            // interrupted.
            connection.onStop();
        }
    }

    /**
     * Polls the store once per second for a reply under key until one arrives or the ten-second
     * deadline passes.
     */
    private void waitForAnswer(ThreadSafeEncryptedNoSQLStorage storage, String key) throws InterruptedException, JSONException {
        long max = (System.currentTimeMillis() + 10000);
        while (true) {
            // Sleeping before the first read gives the app at least a second to reply. The
            // deadline is checked after each read, so a reply written around the tenth second is
            // still picked up, making about ten reads in all.
            Thread.sleep(1000);
            String answer = storage.getString(key, null);

            AppLog.d(TAG, "Waiting for answer from third party app ["+key+"]");

            if (answer != null) {
                processAnswer(answer);
                break;
            }
            if (System.currentTimeMillis() > max) {
                // A reply that arrives after this stays in the store until the next sendMessage
                // for the same source removes it before sending.
                setFailure(ErrorTag.Timeout, null);
                AppLog.w(TAG, "Timeout");
                break;
            }
        }
    }

    /**
     * The reply must be a JSON object with a "status" string; a missing status or malformed text
     * throws JSONException to execute's handler.
     */
    private void processAnswer(String answer) throws JSONException {

        AppLog.d(TAG, "Answer received");
        JSONObject object = new JSONObject(answer);
        String status = object.getString("status");
        String description = object.optString("description", null);

        // Any status other than "success" (compared case-insensitively) counts as failure; the
        // optional "description" becomes the success message or the failure detail.
        if (status.equalsIgnoreCase("success")) {
            setSuccess(description);
            AppLog.d(TAG, "Success!");
        } else {
            setFailure(ErrorTag.InvalidParameters, description);
            AppLog.w(TAG, "Failure:" + description);
        }
    }
}
