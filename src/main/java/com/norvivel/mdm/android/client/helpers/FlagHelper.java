/*
 * Reads and changes named flags held by the MDMWrapper singleton, keyed by the enum's toString,
 * and turns every exception into a warning log instead of a throw. A getFlag result below 0 means
 * no flag: set writes only then, has counts 0 or more as present, and clear and takeFlag act only
 * on values above 0.
 */
package com.norvivel.mdm.android.client.helpers;

import android.app.NotificationManager;
import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class FlagHelper {

    final private static String TAG = Constants.TAG_PREFFIX + "FlagHelper";

    /**
     * Returns true only when a flag above 0 was found; the notification is cancelled before the
     * flag is removed, so a failing cancel leaves the flag in place and yields false.
     */
    public static boolean takeFlag(MDMWrapper wrapper, Constants.Flags flag, int notificationId) {
        try {

            if (wrapper.getFlag(flag.toString()) > 0) {

                NotificationManager nps = (NotificationManager)
                        wrapper.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                nps.cancel(notificationId);
                wrapper.removeFlag(flag.toString());
                return true;
            }
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
        return false;
    }

    public static void clear(Constants.Flags flag) {
        final MDMWrapper wrapper = MDMWrapper.getInstance();
        try {
            if (wrapper.getFlag(flag.toString()) > 0) {
                wrapper.removeFlag(flag.toString());
                AppLog.d(TAG, "Taking flag:" + flag);
            }
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    private static void set(Constants.Flags flag) {
        final MDMWrapper wrapper = MDMWrapper.getInstance();
        try {
            if (wrapper.getFlag(flag.toString()) < 0) {
                wrapper.setFlag(flag.toString());
            }
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * True routes to set and false to clear, so an existing flag value is never overwritten
     * through this call.
     */
    public static void determine(Constants.Flags flag, boolean setFlag) {
        if (setFlag) FlagHelper.set(flag);
        else FlagHelper.clear(flag);

    }

    public static boolean has(Constants.Flags flag) {

        final MDMWrapper wrapper = MDMWrapper.getInstance();
        try {
            if (wrapper.getFlag(flag.toString()) >= 0) {
                return true;
            }
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
        return false;

    }


}
