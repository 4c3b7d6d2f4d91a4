package com.norvivel.mdm.android.client.daemon;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.ClientRemovedActivity;
import com.norvivel.mdm.android.client.ui.UninstallHelper;
import com.norvivel.mdm.android.client.ui.WipeHelper;

/**
 * Actions that wait until the server has been told about them. A wipe, deactivation or uninstall
 * is first stored as state "2" (WipeState, DeactivateState, UninstallState), which each
 * connection sends. At the end of a connection loop, run() stamps a newly seen "2" and asks for a
 * connection; at a later loop end, once a connection succeeded after the stamp, the action is done:
 * the wipe, the deactivation (and the LastDeactivation flag that sends the UI back to enrolment),
 * or the uninstall request (the RequestUninstall flag plus the uninstall notification).
 */
public class PostActions {

    private static final String TAG = Constants.TAG_PREFFIX + "PACT";

    /**
     * True when the user must remove the app: ClientRemovedActivity is opened in place of the
     * screen the caller would show, and the caller is finished.
     */
    public static boolean checkUninstall(Activity activity) {
        if (MDMWrapper.getFlag(activity, Constants.Flags.RequestUninstall.toString()) <= 0) {
            return false;
        }
        Intent intent = new Intent(activity, ClientRemovedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    public static void run(Context context, DaemonServiceWorker worker) {
        MDMWrapper wrapper = MDMWrapper.getInstance();
        if (reported(wrapper, Constants.Keys.WipeState)) {
            AppLog.w(TAG, "wipe reported, wiping");
            WipeHelper.wipe((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE), 0);
        }
        if (reported(wrapper, Constants.Keys.DeactivateState)) {
            AppLog.w(TAG, "deactivation reported, deactivating");
            worker.deactivate();
            MDMWrapper.setFlag(Constants.Flags.LastDeactivation.toString(), context);
        }
        if (reported(wrapper, Constants.Keys.UninstallState)) {
            AppLog.w(TAG, "uninstall reported, asking the user to remove the app");
            MDMWrapper.setFlag(Constants.Flags.RequestUninstall.toString(), context);
            UninstallHelper.showNotification(context);
        }
    }

    /**
     * True once, when the state is "2" and a connection succeeded after the loop end that first
     * saw it; the first sighting only stamps it and forces a connection.
     */
    private static boolean reported(MDMWrapper wrapper, Constants.Keys key) {
        String stampKey = "PostActions." + key;
        if (!"2".equals(wrapper.getDB().getString(key.toString(), null))) {
            wrapper.getDB().remove(stampKey);
            return false;
        }
        long seenAt = wrapper.getDB().getLong(stampKey, 0);
        if (seenAt == 0) {
            wrapper.getDB().putLong(stampKey, System.currentTimeMillis());
            wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
            return false;
        }
        if (wrapper.getFlag("CONNECTED_SUCCESFULLY_FLAG") <= seenAt) {
            return false;
        }
        wrapper.getDB().remove(stampKey);
        return true;
    }
}
