/*
 * Tracks the battery charge level through the system battery-changed broadcast and passes each new
 * level to MDMWrapper under the key BATTERY_VALUE. The receiver is registered in the constructor
 * and must be unregistered with stop on the same context. The last level seen is kept in a field
 * so that only changes are forwarded.
 */
package com.norvivel.mdm.android.client.base.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class BatteryListener {

    /**
     * Starts at 0, so the first broadcast that reports a nonzero level is always forwarded.
     */
    private int currentBatteryLevel = 0;
    private static final String TAG = Constants.TAG_PREFFIX + "BATTR";

    public BatteryListener(Context applicationContext) {
        applicationContext.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stop(Context applicationContext) {
        applicationContext.unregisterReceiver(mBatteryInfoReceiver);
    }

    private final BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // A broadcast without the level extra falls back to the stored level, so the
                // comparison below sees no change and nothing is sent.
                int newLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, currentBatteryLevel);

                if (newLevel != currentBatteryLevel) {
                    try {
                        currentBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        MDMWrapper.setValue("BATTERY_VALUE", "" + currentBatteryLevel);
                    }
                    catch (Exception ex_sql) {
                        AppLog.e(TAG, "Add failed ", ex_sql);
                    }
                }
            }
        }
    };
}
