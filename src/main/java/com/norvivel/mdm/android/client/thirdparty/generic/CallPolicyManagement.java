/*
 * Runs one MDM command, built from the payload given to the constructor, by matching its function
 * name in execute and taking the first matching branch. Each branch stores a setting, changes
 * device state, or posts a notification or broadcast, and usually records success or failure on
 * the call. Many branches only write values to the encrypted key-value storage (MDM.DB(), the
 * wrapper's DB or ThreadSafeEncryptedNoSQLStorage), and other components read them later.
 * parseTarget turns target text into an installation target. The private helpers report pending
 * installation checks as failed and clear password and lock limits.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.KeyChain;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.logger.Forensic;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.daemon.LocalOperations;
import com.norvivel.mdm.android.client.filecommands.DelayedInstallationHelper;
import com.norvivel.mdm.android.client.main.Features;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.scep.ScepClient;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.MainThreadExecutor;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.Splash;
import com.norvivel.mdm.android.client.ui.preferences.NotificationHelper;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CallPolicyManagement extends Call {
    private final static String TAG = Constants.TAG_PREFFIX +
            "PolicyManagement";
    /**
     * Passed as the last argument to safePushAs when the openIntent branch stores its user
     * command.
     */
    private final static int KEY = 0;
    /**
     * Short alias that parseTarget matches in any letter case.
     */
    private static final String KNOX_2 = "knox";
    private static final String TARGET = "target";
    private static final String DEVICE = "device";
    /**
     * Keeps nothing of its own; the payload, original JSON, function name and parameters all go to
     * Call, which execute reads through getFunction, getS, getB and getParameters.
     */
    public CallPolicyManagement(Payload payload, JSONObject original, String f, JSONObject v) {
        super(payload, original, f, v);
    }

    /**
     * Two inputs give KnoxContainer: "knox", or the enum constant's own text, in any letter case.
     * Any other text gives Device, so "KNOX" gives KnoxContainer and "sdcard" gives Device. A null
     * target throws NullPointerException, because equalsIgnoreCase is called on it.
     */
    public static DelayedInstallationHelper.Target parseTarget(String target) {

        if(target.equalsIgnoreCase(KNOX_2)){
            return DelayedInstallationHelper.Target.KnoxContainer;
        }

        if(target.equalsIgnoreCase(DelayedInstallationHelper.Target.KnoxContainer.toString())){
            return DelayedInstallationHelper.Target.KnoxContainer;
        }

        return DelayedInstallationHelper.Target.Device;
    }

    /**
     * Writes the JSON text under the CreateProfilePolicy key and replaces any earlier value.
     */
    private static void setProfilePolicy(JSONObject js){
        ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();
        storage.setString(Constants.Keys.CreateProfilePolicy.toString(), js.toString());
    }
    /**
     * Compares the function name against each branch in turn and runs only the first match.
     * Branches that do not return early reach the final return this, so the result is the same. A
     * few branches (clearBackupAndRestore, showAppIcon, uploadForensicLog) never call setSuccess
     * here.
     */
    @Override
    public Call execute() throws Exception {
        getPayload().getWrapper().getDB();

        AppLog.i(TAG, "Running:" + getFunction());


    if (is("this is impossible" + System.currentTimeMillis())) {

        Features.VERBOSE_WRITE_DEVICE_CONFIGURATION = false;

        Release.PINNING_CERTIFICATE = new String[] {};
        Release.VERBOSE=false;

        Release.SDK_INT=222;
        Release.CHECK_PINNING_CERTIFICATES=true;

        Release.MDM_POST_PARAMTER_ID = "7p1";
        Release.LOG_PREGIX = "7P1";
        return this;
    }
	else if (isFunction("clearAsync")) {
        // Resets the queued token, its expiration and the queued async response on the wrapper
        // singleton together, so no part of a queued async exchange is left behind.
        MDMWrapper.getInstance().setQueuedToken(null);
        MDMWrapper.getInstance().setQueuedTokenExpiration(0);
        MDMWrapper.getInstance().setQueuedAsyncResponse(0);
        setSuccess(null);
        Log.w(TAG, "Async done");
        AppLog.w(TAG, "Async response was cleared");
        return this;
    }
    else if (isFunction("clearBackupAndRestore")) {
        // Only switches the backup-and-restore policy flag off, then falls through to the final
        // return without setting a result.
        PolicyHelper.setPolicy(Constants.PolicyType.BackupAndRestore, false);
    }
    else if (isFunction("setLocalOperations")) {
        // Saves the whole parameter object as text, replacing any earlier list.
        // executeLocalOperations runs whatever is stored, and clearLocalOperations deletes it.
        MDM.DB().setString(Constants.Keys.LocalOperations.name(), getParameters().toString());
        setSuccess(null);
        return this;
    }
    else if (isFunction("executeLocalOperations")) {
        LocalOperations.run();
        setSuccess(null);
        return this;
    }
    else if (isFunction("clearLocalOperations")) {
        MDM.DB().remove(Constants.Keys.LocalOperations.name());
        setSuccess(null);
        return this;
    }
    else if (isFunction("resetApplications")){

        // Reads the appList array and clears user data for each entry that has a non-empty
        // packageName. On API 28 (P) and above the clear runs asynchronously, and the listener
        // logs each result on the executor passed in. On older releases an entry is only logged.
        // Success is set before any asynchronous result comes back.
        DevicePolicyManager manager = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cn = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());

        JSONArray arr = JS.array(getParameters(), "appList");
        for(int i=0;i<JS.count(arr);i++){
            JSONObject item = JS.child(arr, i);
            String packageName = JS.s(item, "packageName");


            AppLog.i(TAG, "Resetting " + item + " " + packageName);

            if (false==StringHelper.isEmpty(packageName)){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.clearApplicationUserData(cn, packageName,new MainThreadExecutor() ,new DevicePolicyManager.OnClearApplicationUserDataListener() {
                        @Override
                        public void onApplicationUserDataCleared(String s, boolean b) {
                            AppLog.i(TAG, "Result clear app list:" + s + ":" + b);
                        }
                    });
                }
            }
        }

        setSuccess(null);
        return this;

    }
    else if (isFunction("onSecondaryUserSwitch")){
        // Stores the parameters as the application reset list. clearSecondaryUserSwitch removes
        // the same key.
        MDM.DB().setString(Constants.Keys.ApplicationResetList.name(), getParameters().toString());
        setSuccess(null);
        return this;
    }
    else if (isFunction("triggerApplicationReset")){
        ApplicationReset.trigger("--");
        setSuccess(null);
        return this;
    }
    else if (isFunction("clearSecondaryUserSwitch")){
        MDM.DB().remove(Constants.Keys.ApplicationResetList.name());
        setSuccess(null);
        return this;
    }
    else if (isFunction("clearPendingPolicies")){
        // erase app verifications.
        AppLog.i(TAG, "Reseting pending installations");
        // First reports each pending installation check to the server as a completion error, then
        // removes application policies, then clears the remaining policies from the wrapper.
        resetPendingInstallations();

            AppLog.i(TAG, "Clear app application policies");
            PolicyHelper.clearApplicationPolicy(getPayload().getWrapper());

            PolicyHelper.clear(getPayload().getWrapper());

        setSuccess(null);
        return this;
    }

    else if (isFunction("showNotification")) {

        // Shows a notification built from the title and ticker parameters with the fixed id 50001;
        // it opens DefaultActivity. This branch falls through to the final return.
        MDMWrapper.getInstance().openGenericNotification(
                getS("title"),
                getS("ticker"), 50001, false, DefaultActivity.class);

        setSuccess(null);
    } else if (isFunction("sendAppHash")) {
        // Sets a process-wide feature flag, so the value lasts only as long as the static field is
        // not reset.
        Features.SEND_APP_HASH = getB("enabled");
        setSuccess(null);
        return this;
    } else if (isFunction("setAuditLog")) {
        AuditLogPolicy.configure(this);
        setSuccess(null);
        return this;
    } else if (isFunction("sendBroadcastIntent")) {
        // Sends a broadcast whose action comes from "action". The extra named by "field" carries
        // the "payload" object as JSON text. If "payload" is missing or is not an object,
        // getJSONObject throws JSONException, which leaves execute before setSuccess runs.
        Intent x = new Intent();
        x.setAction(getS("action"));
        x.putExtra(getS("field"), getParameters().getJSONObject("payload").toString());
        ApplicationContext.getContext().sendBroadcast(x);

        setSuccess(null);
        return this;
    } else if (isFunction("sendBroadcastBasic")) {
        // Same as sendBroadcastIntent, except that the extra is the plain "value" string.
        Intent x = new Intent();
        x.setAction(getS("action"));
        x.putExtra(getS("field"), getS("value"));
        ApplicationContext.getContext().sendBroadcast(x);

        setSuccess(null);
        return this;
    } else if (isFunction("setMultiUserPolicy")) {
        MultiuserPolicy.setCurrentPolicy(getParameters());
        setSuccess(null);
        return this;
    } else if (isFunction("connectionChangePolicy")) {
        // Stores the policy first, so that when applyNow is true, onChange already sees the new
        // policy.
        ConnectionChangePolicy.setCurrentPolicy(getParameters());
        if(getB("applyNow")) {
            ConnectionChangePolicy.onChange(getPayload().getContext());
        }
        setSuccess(null);
        return this;
    } else if (isFunction("removeConnectionChangePolicy")) {
        ConnectionChangePolicy.removePolicy(getPayload().getWrapper().getAppContext());

        setSuccess(null);
        return this;
    } else if (isFunction("importVCard")) {
        ImportVCard.execute(this);

        setSuccess(null);
        return this;
    } else if (isFunction("toast")) {
            // Builds an auto-cancelling notification from "message" with the default sound,
            // vibration and lights. It always uses id 96, so a new toast replaces one that is
            // still showing.
            NotificationManager manager = (NotificationManager)getPayload().getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder b =
                    new NotificationCompat.Builder(getPayload().getContext()).
                            setContentText(getS("message")).
                            setDefaults(Notification.DEFAULT_ALL).
                            setAutoCancel(true).
                            setSmallIcon(R.drawable.notification_icon);

        // Lets the shared helper adjust the builder before build(), so the change appears in the
        // built notification.
        NotificationHelper.prepare(b);

        Notification _n = b.build();
            _n.flags |= Notification.FLAG_AUTO_CANCEL;
            manager.notify(96,_n);

            setSuccess(null);
        }
        else if (isFunction("openIntent")) {

            // Builds a user command entry from the request parameters. Its key is the OpenIntent
            // type text, a hyphen and the package name, so a second request for the same package
            // uses the same key.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", Constants.PolicyType.OpenIntent.toString());
            jsonObject.put("buttonText", getS("buttonText"));
            jsonObject.put("packageName",getS("packageName"));
            jsonObject.put("filePath",getS("filePath"));
            jsonObject.put("fileType",getS("fileType"));
            jsonObject.put("title",getS("title"));
            jsonObject.put("key",Constants.PolicyType.OpenIntent + "-" + getS("packageName"));
            MDMWrapper.getInstance().getDB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), jsonObject.optString("key"),jsonObject.toString(), KEY);
            // Clears the policy timer after the entry is pushed.
            MDMWrapper.getInstance().clearPolicyTimer();

            setSuccess(null);
        }
        else if (isFunction("showAppIcon"))
        {
            // Enables or disables the Splash component to show or hide the launcher entry.
            // DONT_KILL_APP keeps the running app alive while the setting changes. No result is
            // set here.
            PackageManager packageManager = getPayload().getContext().getPackageManager( );
            ComponentName componentName = new ComponentName(
                    getPayload().getContext(), Splash.class );

            if (getB("enabled"))
            {
                packageManager.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
            else
            {
                packageManager.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            return this;
        }
        else if (isFunction("uploadForensicLog")){
               // Forensic.upload receives this call, and no success is recorded in this branch.
               Forensic.upload(this);
               return this;
        }
        else if(is("StopUserMustIdentify")){
            // Turns the create-profile requirement off and reports success, then forces a server
            // connection tagged with the stop-identify source.
            setProfilePolicy(getParameters());
            ThreadSafeEncryptedNoSQLStorage.getInstance().remove(Constants.Keys.CreateProfilePolicy.toString());
            PolicyHelper.setPolicy(Constants.PolicyType.CREATE_PROFILE, false);
            setSuccess(null);
            MDMWrapper.forceConnection(getContext(), PeriodicScheduler.Source.OnStopUserIdentify, false);
            return this;
        }
        else if(is("userMustIdentifyClient")) {
            // Stores the parameters as the profile policy and turns the create-profile requirement
            // on. The result text PROFILE_USER_MUST_IDENTIFY is returned to the caller.
            setProfilePolicy(getParameters());
            PolicyHelper.setPolicy(Constants.PolicyType.CREATE_PROFILE, true);
            setSuccess("PROFILE_USER_MUST_IDENTIFY");
            return this;
        }
        else if(is("enrollUserCertificate")) {
            AppLog.i(TAG, "Start enroll certificate");
            try {
                // The enrolled bytes go into the PKCS12 extra of the KeyChain install intent,
                // which opens the system certificate install screen. Any exception during
                // enrollment or launch becomes an unspecified error code plus a failure that
                // carries the exception text.
                byte[] b = ScepClient.enrollCerificate(getParameters());

                Intent intent = KeyChain.createInstallIntent();
                intent.putExtra("PKCS12", b);
                getContext().startActivity(intent);

            }catch(Exception ex){
                getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
                setFailure(ErrorTag.Exception, ex.toString());
            }
            return this;
        }
        else	       {
            // Names that match no branch are reported as unknown, with the operation-not-supported
            // code.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        return this;
    }

    /**
     * True when the server version is unknown or does not start with "5". So "5.2" gives false and
     * "4.9" gives true, and "50" also gives false because only the first character is checked.
     */
    private boolean getDeletePolicy(){
        String version = getPayload().getWrapper().getServerVersion();
        return (version == null || false == version.startsWith("5"));
    }

    /**
     * Clears lock and password limits step by step. Each setter has its own try/catch, so one
     * rejected call does not stop the rest. Password quality is set again before several of the
     * minimum-count setters, so each of those runs with that quality in place.
     */
    private void removeSafeAndDeviceAutolockPolicy(ThreadSafeEncryptedNoSQLStorage storage) throws Exception {
        AppLog.i(TAG, "removeSafeAndDeviceAutolockPolicy");
        Context context  = getPayload().getWrapper().getAppContext();
        MDMDeviceAdmin admin = new MDMDeviceAdmin(context);

        admin.setMaximumTimeToLock(0); // no lock.
        admin.setMaximumFailedPasswordsForWipe(0); // no limit.

        try {
            admin.setPasswordQuality(65536);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:");
        }
        try {
            admin.setPasswordQuality(393216);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:");
        }


        try {
            admin.setPasswordMinimumLength(0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumLength");
        }

        try {
            admin.setPasswordQuality(393216);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:");
        }
        try {
            admin.setPasswordMinimumLowerCase(0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumLowerCase");
        }
        try {
            admin.setPasswordQuality(393216);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:");
        }
        try {
            admin.setPasswordMinimumUpperCase(0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumUpperCase");
        }
        try {
            admin.setPasswordQuality(393216);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:");
        }
        try {
            admin.setPasswordMinimumLetters(0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumLetters");
        }
        try {
            admin.setPasswordMinimumNumeric(0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumNumeric");
        }

        try {
            admin.setPasswordHistoryLength(0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordHistoryLength");
        }
        try {
            admin.setPasswordExpirationTimeout(0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordExpirationTimeout");
        }

        try {
            // These minimums are set directly on the DevicePolicyManager with the admin component
            // rather than through MDMDeviceAdmin.
            admin.getManager().setPasswordMinimumSymbols(admin.getComponent(), 0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumSymbols", t);
        }
        try {
            admin.getManager().setPasswordMinimumNonLetter(admin.getComponent(), 0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumNonLetter", t);
        }

        try {
            admin.getManager().setPasswordMinimumSymbols(admin.getComponent(), 0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumSymbols", t);
        }

        // Logs the minimum-symbols value that the manager reports after the reset attempts.
        AppLog.i(TAG, "SIM:" + admin.getManager().getPasswordMinimumSymbols(admin.getComponent()));

        try {
            admin.getManager().setPasswordMinimumSymbols(admin.getComponent(), 0);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordMinimumSymbols", t);
        }

        AppLog.i(TAG, "SIM:" + admin.getManager().getPasswordMinimumSymbols(admin.getComponent()));

        // On Samsung devices the password policies held by SAFE are removed as well.
        if (KNOX.isSamsungDevice()){
            SAFE.removePasswordPolicies(context);
        }

        try {
            // Quality is set to unspecified last, after every count has been set to zero.
            admin.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail:setPasswordQuality");
        }
    }
        /**
         * For each entry in the ApplicationVerifier collection, queues a command result in
         * "commands" with the entry's fileCommandId and the completion-error return code. optInt
         * gives 0 when fileCommandId is absent. Entries that are not valid JSON are logged and
         * skipped. The verifier entries themselves are left in place here.
         */
        private void resetPendingInstallations ()
        {
            ThreadSafeEncryptedNoSQLStorage s = ThreadSafeEncryptedNoSQLStorage.getInstance();

            LinkedList<NoSQLObject> entries = s.getAll(Constants.Collections.ApplicationVerifier.toString());
            if (entries == null)
            {
                AppLog.w(TAG, "no collection");
            }
            else
            {
                for(NoSQLObject obj : entries){
                    try {
                        JSONObject ts = new JSONObject(obj.getValue());
                        JSONObject cmdResult = new JSONObject();
                        cmdResult.put("command_id", ts.optInt("fileCommandId"));
                        cmdResult.put("return_code",MDMErrorCodes.ERROR_CODE_COMPLETION_ERROR);
                        s.safePush("commands", cmdResult.toString(), 1);
                    } catch (JSONException e) {
                        AppLog.w(TAG, "error while parsing:" + obj.getValue());
                    }
                }
            }


        }

}
