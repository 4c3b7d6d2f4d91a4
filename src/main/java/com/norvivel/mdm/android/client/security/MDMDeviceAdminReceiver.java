/*
 * Receives device-admin callbacks from the system and turns them into enrollment, auditing and
 * server-contact actions for the MDM client. An enable that carries an enrollment payload stores
 * the provisioning extras and finishes activation. Most other callbacks write logs, and several
 * push an AuditLogPolicy entry. Enable, disable and password change also go through reconnect,
 * which sets the FORCE_CONNECTION flag and then triggers PeriodicScheduler. onReceive first
 * records the app's owner role as a bit mask and then hands the broadcast to the
 * DeviceAdminReceiver dispatch that calls these methods. Enable and disable share state through
 * MDMWrapper storage, such as the UninstallState key that makes onDisabled return early.
 */
package com.norvivel.mdm.android.client.security;

import android.app.admin.ConnectEvent;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.DnsEvent;
import android.app.admin.NetworkEvent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.enterprise.PasswordChange;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.AuditLogPolicy;
import com.norvivel.mdm.android.client.thirdparty.generic.MultiuserPolicy;
import com.norvivel.mdm.android.client.ui.BootAudit;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MDMDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "MDAR";

    /**
     * Builds the admin component from the application context, so every caller gets the same
     * ComponentName whatever context it passes in; onReceive hands it to the DevicePolicyManager
     * queries that take an admin component.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), MDMDeviceAdminReceiver.class);
    }

    @Override
    public void onEnabled(final Context context, final Intent intent) {
        BootAudit.i(TAG,"onEnabled");
        // A non-null ENROLLMENT_PAYLOAD extra marks the enable that comes from provisioning; that
        // path stores the provisioning extras, finishes activation and returns without the plain
        // enable handling below.
        final String enrollmentPayload = intent.getStringExtra("ENROLLMENT_PAYLOAD");
        if (enrollmentPayload != null) {
            String affiliationId = intent.getStringExtra("AFFILIATION_ID_KEY");
            if (affiliationId!=null){
                // The single AFFILIATION_ID_KEY value becomes a one-element set of affiliation ids
                // for this admin; a missing extra leaves the ids untouched.
                getManager(context).setAffiliationIds(getWho(context), new HashSet<>(Arrays.asList(affiliationId)));
            }
            String primaryUserId = intent.getStringExtra("PRIMARY_USER_ID");
            if (primaryUserId!=null){
                MDMWrapper.storeString(context, "PRIMARY_USER_ID", primaryUserId);
            }
            // Unlike the extras around them, these three config extras are passed to storeString
            // without a null check.
            MDMWrapper.storeString(context, "SEC_PROFILE_AUTO_KNOX",
                    intent.getStringExtra("CFG_KNOX"));
            MDMWrapper.storeString(context, "SEC_PROFILE_CFG_CODE",
                    intent.getStringExtra("CFG_CODE"));
            MDMWrapper.storeString(context, "SEC_PROFILE_CFG_PWD",
                    intent.getStringExtra("CFG_PWD"));
            // Each token extra has its own try block, so a failure storing one is logged and the
            // others are still stored.
            try {
                String primaryToken = intent.getStringExtra("PRIMARY_TOKEN");
                if (primaryToken != null) {
                    DevicePolicyManager dpm = getManager(context);
                    MDMWrapper.storeString(context, "PRIMARY_TOKEN", primaryToken);
                }
            }
            catch(Throwable error){
                AppLog.e(TAG, error.getMessage(), error);
            }
            try {
                String serialToken = intent.getStringExtra("MDM_SERIAL");
                if (serialToken != null) {
                    MDMWrapper.storeString(context, "MDM_SERIAL", serialToken);
                }
            }
            catch(Throwable error){
                AppLog.e(TAG, error.getMessage(), error);
            }
            try {
                String imeiToken = intent.getStringExtra("MDM_IMEI");
                if (imeiToken != null) {
                    MDMWrapper.storeString(context, "MDM_IMEI", imeiToken);
                }
            }
            catch(Throwable error){
                AppLog.e(TAG, error.getMessage(), error);
            }
            try{
                // The payload is wrapped in parentheses before ActivationLogic.decode, and the
                // result is parsed as a QR-origin ActivationPayload; any exception is logged and
                // the enable still returns normally.
                String decodedPayload = ActivationLogic.decode("(" + enrollmentPayload + ")");
                ActivationPayload payload = new ActivationPayload(decodedPayload, ActivationPayload.Origin.QR);
                ActivationLogic.finalizeActivation(payload, context);
            } catch (Exception e) {
                AppLog.e(TAG, "Activation failed: " + e.getMessage(), e);
            }
            return;
        }
        // Without an enrollment payload, API 27 (O_MR1) and later stop here, so the audit entry
        // and the reconnect below run only on older releases.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){
            return;
        }
        Logi(TAG, "[ENABLED]");
        AuditLogPolicy.push(AuditLogPolicy.EventType.ProfileEnabled, AuditLogPolicy.Level.Info, "DeviceAdmin");

        // The audit entry is pushed before this check, so it is recorded even on a device that is
        // not enrolled; only the logs and the reconnect need enrollment.
        if (!SMSHelper.isEnrolled()) {
            return;
        }

        MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[ADMIN] - Enabled");
        UserLog.append(UserLog.Type.NOTICE,"User has enabled Device Admin");

        this.reconnect(context, PeriodicScheduler.Source.OnProfileEnabled);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null) {
                BootAudit.i(TAG, "onReceived " + intent.getAction()+" su:"+MDM.SU());
                try {
                    ComponentName me = getComponentName(context);
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // type is a bit mask of the app's role: 1 profile owner, 2 device owner, 4
                    // ephemeral user, 8 affiliated user, 16 managed profile; bits 4 and 8 are
                    // checked only on API 28 (P) and later, so they stay clear on older releases.
                    int type = 0;
                    if (devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                        type += 1;
                    }
                    if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                        type += 0x02;
                    }
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)&&(devicePolicyManager.isEphemeralUser(me))) {
                        type += 0x04;
                    }
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)&&(devicePolicyManager.isAffiliatedUser())) {
                        type += 0x08;
                    }
                    if (devicePolicyManager.isManagedProfile(me)) {
                        type += 0x10;
                    }
                    String msg = "onReceived as " + type;
                    BootAudit.i(TAG, msg);
                    // type 10 is 2 + 8, a device owner on an affiliated user with the
                    // profile-owner, ephemeral and managed-profile bits all clear; any extra bit,
                    // for example 11 when the app is also profile owner, skips both timestamps.
                    if ((type == 10) && StringHelper.equals(intent.getAction(), "android.app.action.USER_SWITCHED")) {
                        MDM.DB().setLong(Constants.Keys.LastUserSwitchForUser10.name(), System.currentTimeMillis());
                    }
                    if ((type == 10)&&StringHelper.equals(intent.getAction(), "android.app.action.USER_REMOVED")){
                        MDM.DB().setLong(Constants.Keys.LastUserRemovedAt.name(), System.currentTimeMillis());
                        // The removal time is recorded either way, but the scheduler is triggered
                        // only when a secondaryProfileId is stored.
                        String secondaryProfileId = MDM.DB().getString("secondaryProfileId", null);
                        if (secondaryProfileId!=null) {
                            PeriodicScheduler.trigger(PeriodicScheduler.Source.UserRemoved);
                        }
                    }

                    // Only each extra's key and whether its value is null are logged, never the
                    // value itself.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            Log.i(TAG, "Received " + key + " : " + (bundle.get(key) != null ? "set" : "NULL"));
                        }
                    }
                }
                catch(Throwable error){
                    Log.e(TAG, error.getMessage(), error);
                }
            }
            // From API 28, every broadcast goes straight to DeviceAdminReceiver's own dispatch,
            // which calls the callbacks in this class.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                super.onReceive(context, intent);
                return;
            }
            Logi(TAG, "onReceive:" + intent.getAction());
            // Concatenating with an empty string turns a null action into the text "null", which
            // never matches, so a null action falls through to super; below API 28, BOOT_COMPLETED
            // is only logged and is not dispatched.
            if ((""+intent.getAction()).equals(Intent.ACTION_BOOT_COMPLETED)) {
                Logi(TAG, "ACTION_BOOT_COMPLETED");
            } else {
                super.onReceive(context, intent);
            }
        } catch (Throwable e){
            Loge(TAG,"Main error:" + e.getMessage(), e);
        }
    }
    private void Logi(String tag, String msg) {
        System.out.println("====>" + tag + ":" + msg);
    }
    private void Loge(String tag, String msg, Throwable e) {
        System.out.println("===> ERROR " + tag + ":" + msg);
        e.printStackTrace();
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        BootAudit.i(TAG, "onProfileProvisioningComplete");
        try {
            // PostProvisioningTask does the post-provisioning work; a false result stops here
            // without launching anything.
            PostProvisioningTask postProvisioningTask = new PostProvisioningTask(context);
            if (!postProvisioningTask.performPostProvisioningOperations(intent)) {
                return;
            }

            // A null launch intent is only logged, and no activity is started.
            Intent launchIntent = postProvisioningTask.getPostProvisioningLaunchIntent(intent);
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            } else {
                Log.e(TAG, "DeviceAdminReceiver.onProvisioningComplete() invoked, but ownership not assigned");
            }
        }
        catch(Throwable throwable){
            Log.e(TAG, throwable.getMessage(), throwable);
        }
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        BootAudit.i(TAG,"onDisabled");
        // The AttemptToUnenroll audit entry is pushed before the uninstall check, so it is
        // recorded even while an uninstall runs.
        AuditLogPolicy.push(AuditLogPolicy.EventType.AttemptToUnenroll, AuditLogPolicy.Level.Warning, "onDisabled");

        // Skip this action while an uninstall is in progress
        String isUninstalling = MDMWrapper.getInstance().getDB().getString(Constants.Keys.UninstallState.toString(), null);
        // Any stored value counts, whatever its content; only a missing key lets the disable be
        // handled.
        if (isUninstalling != null) {
            return;
        }

        MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[ADMIN] - Disabled");
        UserLog.append(UserLog.Type.NOTICE,"User has disabled Device Admin");

        // The LastDeviceAdminDisabled flag is set before reconnect triggers the scheduler.
        MDMWrapper.setFlag(Constants.Flags.LastDeviceAdminDisabled.toString(), context);

        this.reconnect(context, PeriodicScheduler.Source.OnProfileDisabled);
    }

    /**
     * Sets the FORCE_CONNECTION flag first and then triggers PeriodicScheduler with the given
     * source, so the flag is already stored when the triggered run starts; the source also goes to
     * the log as the reason.
     */
    private void reconnect(Context context, PeriodicScheduler.Source source){
        MDMWrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), context);
        AppLog.i(TAG,"Forcing connection B => reason:" + source);
        PeriodicScheduler.trigger(source);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        onPasswordChanged(context, intent, null);
    }


    /** The one Android 8+ calls; the 2-argument one comes here with no user. */
    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle userHandle) {
        BootAudit.i(TAG,"onPasswordChanged");
        AppLog.w(TAG,"onPasswordChanged");
        // userHandle is null when the call came through the two-argument overload, so
        // PasswordChange receives null in that case.
        PasswordChange.onPasswordChanged(context, userHandle);
        MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[ADMIN] - Password changed");
        AuditLogPolicy.push(AuditLogPolicy.EventType.PasswordChange, AuditLogPolicy.Level.Info, "");
        this.reconnect(context, PeriodicScheduler.Source.OnPasswordChanged);
    }


    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        BootAudit.i(TAG,"onPasswordFailed");
        MDMLogger.writeError(MDMLogger.LOG_TAG_MDM_EVENT, "[ADMIN] - Password failed");
        AuditLogPolicy.push(AuditLogPolicy.EventType.PasswordFailed, AuditLogPolicy.Level.Warning, "");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        BootAudit.i(TAG,"onPasswordSucceeded");
        AppLog.i(TAG,"onPasswordSucceeded");
        MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[ADMIN] - Password succeeded");

        // A successful password only notifies MultiuserPolicy; there is no audit entry and no
        // reconnect.
        MultiuserPolicy.onTrigger(MultiuserPolicy.Type.OnPasswordSucceeded);
    }

    @Override
    public void onNetworkLogsAvailable(Context context, Intent intent, long batchToken, int networkLogsCount) {
        DevicePolicyManager devicePolicyManager = getManager(context);
        try{
            // Fetches the network log batch named by batchToken for this admin component.
            List<NetworkEvent> networkLogs = devicePolicyManager.retrieveNetworkLogs(getWho(context), batchToken);
            if (networkLogs != null) {
                for (NetworkEvent networkEvent : networkLogs) {
                    if (networkEvent instanceof DnsEvent) {
                        DnsEvent dns = (DnsEvent) networkEvent;
                    }
                    if (networkEvent instanceof ConnectEvent) {
                        ConnectEvent dns = (ConnectEvent) networkEvent;
                    }
                }
            }
        } catch (Throwable error){

        }
    }
    @Override
    public void onUserStopped(Context context, Intent intent, UserHandle user)
    {
        // The catch also covers a null user, since user.toString() then throws.
        try {
            Log.i(TAG, "onUserStopped " + user.toString() +" " + MDM.STATUS());
        }
        catch(Throwable error){
            Log.e(TAG, error.getMessage(), error);
        }
    }

    @Override
    public void onUserStarted(Context context, Intent intent, UserHandle user){
        try {
            Log.i(TAG, "onUserStarted " + user.toString() +" " + MDM.STATUS());
        }
        catch(Throwable error){
            Log.e(TAG, error.getMessage(), error);
        }
    }
}
