package com.norvivel.mdm.android.client.daemon;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.WipeHelper;

/**
 * The wipe that MDMWrapper.prepareSimChangeWipe prepares after a SIM change (IMSI check 2 or 3):
 * while SIM_CHANGE_FLAG is set the user is asked for the security code (ui.SimChanged, which
 * clears it); when it is still set WipeBySimChangeTimeout minutes after it was raised, the device
 * is wiped. Runs from AllTimePeriodic, also without network.
 */
public class SimChangePolicy {

    private static final String TAG = Constants.TAG_PREFFIX + "SCP";

    public static void run() {
        long raisedAt = MDMWrapper.getInstance().getFlag(Constants.SIM_CHANGE_FLAG);
        if (raisedAt <= 0) {
            return;
        }
        long minutes = (System.currentTimeMillis() - raisedAt) / Constants.TIME_1_MINUTE;
        if (minutes < Constants.WipeBySimChangeTimeout) {
            AppLog.i(TAG, "SIM change pending for " + minutes + " min");
            return;
        }
        AppLog.w(TAG, "security code not entered " + minutes + " min after the SIM change, wiping");
        Context context = ApplicationContext.getContext();
        WipeHelper.wipe((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE), 0);
    }
}
