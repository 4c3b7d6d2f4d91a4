/*
 * Broadcast receiver that logs the incoming action and hands each delivery, whatever its action,
 * to ConnectionChangePolicy.onChange. Any Throwable is caught and logged, so nothing escapes
 * onReceive.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.thirdparty.generic.ConnectionChangePolicy;

public class OnConnectionChange extends BroadcastReceiver {
    private static final String TAG = Constants.TAG_PREFFIX + "OCC";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.w(TAG, "on receive:" + intent.getAction());
            ConnectionChangePolicy.onChange(context);
        } catch (Throwable ee) {
            Log.e(TAG, ee.getMessage(), ee);
        }
    }
}
