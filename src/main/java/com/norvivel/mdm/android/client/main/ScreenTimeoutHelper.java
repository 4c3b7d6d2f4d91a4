/*
 * Applies a screen-off timeout given in minutes or in seconds. When the app may modify system
 * settings, it writes the value directly and clears the WriteSettings policy flag. Otherwise it
 * saves the timeout in seconds in the database and raises that flag. Both public methods end in
 * setScreenTimeout, which converts seconds to the milliseconds that SCREEN_OFF_TIMEOUT expects.
 */
package com.norvivel.mdm.android.client.main;

import android.content.Context;
import android.provider.Settings;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class ScreenTimeoutHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "STH";

    public static void applyInMinutes(int minutes) {

        Context context = ApplicationContext.getContext();
        long time;
        // A value of 360 or any non-positive value only clears the WriteSettings flag. Nothing is
        // written, and any stored pending value is left as it is. For example, 15 minutes goes to
        // the else branch and becomes 900 seconds.
        if ((minutes == 360) ||(minutes <=0)){
            PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        }
        else {
            time = 1L * minutes * 60L;
            if (Settings.System.canWrite(ApplicationContext.getContext())){
                AppLog.i(TAG, "setting timeout because write settings are allowed");
                // A successful direct write removes the saved pending timeout, so that key only
                // holds a value still waiting for permission.
                MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());
                PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
                setScreenTimeout(context, (int) time);
            }
            else {
                // The value is stored in seconds (60 × minutes) under the same key that
                // applyInSeconds uses, so both paths leave one consistent pending value.
                MDMWrapper.getInstance().getDB().putLong(Constants.Keys.ScreenTimeoutInSeconds.toString(), 60L * minutes );
                AppLog.i(TAG, "write settings policy required");

                PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, true);
            }
            // This runs for every positive value, whether the timeout was written or only stored.
            SAFE.setPasswordLockDelay(5, context);

        }
    }

    public static void applyInSeconds(int seconds) {
        Context context = ApplicationContext.getContext();
        long time;

        // Unlike applyInMinutes, there is no 360 special case; only zero or negative input skips
        // the timeout.
        if (seconds <=0){
            PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        }
        else {
            time = 1L * seconds;
            if (Settings.System.canWrite(ApplicationContext.getContext())){
                AppLog.i(TAG, "setting timeout because write settings are allowed");
                MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());
                PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
                setScreenTimeout(context, (int) time);
            }
            else {
                MDMWrapper.getInstance().getDB().putLong(Constants.Keys.ScreenTimeoutInSeconds.toString(), 1L * seconds );
                AppLog.i(TAG, "write settings policy required");
                PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, true);
            }
            SAFE.setPasswordLockDelay(5, context);
        }
    }

    private static void setScreenTimeout(Context context, final int timeoutInSeconds) {

        // Seconds are multiplied into milliseconds as a long, then narrowed to int for putInt; for
        // example, 900 becomes 900000.
        long seconds = 1000L * timeoutInSeconds;

                try {
                    AppLog.i(TAG, "Settings.System.putInt SCREEN_OFF_TIMEOUT " + seconds);
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, (int) seconds);
                }
                catch (Throwable e) {
                    AppLog.w(TAG, "can't set timeout");
                }

    }

}
