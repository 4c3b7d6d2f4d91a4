/*
 * Shows long toasts and logs each one with a caller-chosen reference number. makeText shows the
 * toast on the calling thread. UI_makeText posts it to the activity's UI thread, so it can be
 * called from background threads. Both log any failure instead of throwing it.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class AppToast {

    private static final String TAG = Constants.TAG_PREFFIX + "ATO";

    static public void makeText(int reference, Context context, CharSequence msg ) {
        AppLog.w(TAG, "id:" + reference + " toast:" + msg);
        try {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch(Throwable fialure){
            AppLog.w(TAG, "Invalid TOAST => " + fialure.getMessage() + ":" + msg);
        }
    }

    static public void UI_makeText(int reference, Activity activity, CharSequence msg){
        AppLog.w(TAG, "id:" + reference + " toast:" + msg);
        // The log line is written at once on the caller's thread; only the toast is deferred.
        activity.runOnUiThread(
                () -> {
                    try {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    } catch(Throwable fialure){
                        AppLog.w(TAG, "Invalid TOAST => " + fialure.getMessage() + ":" + msg);
                    }
                });
    }
}
