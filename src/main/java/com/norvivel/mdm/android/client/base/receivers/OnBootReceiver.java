/*
 * Restores client state after a boot broadcast. It reinitializes the application context and
 * records a boot audit event. On enrolled devices only, it then resets the since-boot connection
 * counter, sets the OnBoot flag, may force a server connection, runs multiuser reboot handling,
 * reapplies the APN override and runs AfwScheduler when it reports a schedule. All steps run in
 * that order inside onReceive, and an Exception stops the remaining steps and is only logged.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.AfwScheduler;
import com.norvivel.mdm.android.client.thirdparty.generic.AuditLogPolicy;
import com.norvivel.mdm.android.client.thirdparty.generic.MultiuserPolicy;

@SuppressWarnings("ALL")
public class OnBootReceiver extends android.content.BroadcastReceiver {

    private final static String TAG = Constants.TAG_PREFFIX + "ONBOOT";

    public void onReceive(Context context, Intent intent) {
        try {
            ApplicationContext.reinit();
            AuditLogPolicy.push(AuditLogPolicy.EventType.Start, AuditLogPolicy.Level.Info, "boot");


            if (SMSHelper.isEnrolled()) {
                // The last check time is read before any flag is written, so it reflects the
                // previous check.
                long value = MDMWrapper.getFlag(context, Constants.Flags.LastBootCheck.name());

                MDM.DB().setLong(Constants.Keys.ServConnectionsSinceBoot.name(), 0);
                // AppService's next pass reacts to the boot (kiosk app relaunch) and clears it.
                MDMWrapper.setFlag(Constants.Flags.OnBoot.name(), context);
                // connect on boot at most once every 4 hours
                if (value==0 || (System.currentTimeMillis()-value)> 14400000L) {
                    // 14400000 ms is 4 × 3600 × 1000. Example: a check 3 hours ago gives
                    // 10,800,000 ms and is skipped, while a value of 0 connects. The timestamp is
                    // refreshed before forceConnection, so a connection that fails still counts as
                    // the check.
                    MDMWrapper.setFlag(Constants.Flags.LastBootCheck.name(), context);
                    MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnBoot, false);
                }

                MultiuserPolicy.onTrigger(MultiuserPolicy.Type.Reboot);
                // The override is reapplied only when the stored flag is positive, the app is
                // device owner and the API level is at least 28. Otherwise nothing is changed.
                if (MDMWrapper.getFlag(context, Constants.Keys.setOverrideApnsEnabled.name())>0) {
                    if (AFWHelper.isDeviceOwner(context)) {
                        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName name = MDMDeviceAdminReceiver.getComponentName(context);

                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                            mDPM.setOverrideApnsEnabled(name, true);
                            AppLog.i(TAG, "Setting override APNs");
                        }

                    }
                }
                // This has its own catch, so a scheduler failure leaves only a warning in the log.
                try {
                    if (AfwScheduler.isScheduled()) {
                        AfwScheduler.run();
                    }
                } catch (Throwable e) {
                    AppLog.w(TAG, e.getMessage());
                }

            }
        } catch (Exception e) {
            // Only Exception is caught here, so an Error thrown by any step still propagates out
            // of onReceive.
            AppLog.w(TAG, e.getMessage());
        }
    }

}
