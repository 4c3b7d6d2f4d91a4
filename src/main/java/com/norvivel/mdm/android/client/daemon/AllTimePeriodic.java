/*
 * Runs the periodic SIM-change and connection-change policies in turn under one static lock, so
 * overlapping callers run them one at a time.
 */
package com.norvivel.mdm.android.client.daemon;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.generic.ConnectionChangePolicy;

public class AllTimePeriodic {
    private final static String TAG = Constants.TAG_PREFFIX + "PERI";
    private final static Object mutex = new Object();
    public static void run(){
        synchronized (mutex) {
            try {
                // Each policy has its own Throwable catch, so a failure in the SIM check is logged
                // and the connection check still runs.
                SimChangePolicy.run();
            } catch (Throwable any) {
                AppLog.w(TAG, "SimChangePolicy [error]:" + any.getMessage());
            }

            try {
                ConnectionChangePolicy.onChange(ApplicationContext.getContext());
            } catch (Throwable any) {
                AppLog.w(TAG, "ConnectionChangePolicy [error]:" + any.getMessage());
            }
        }
    }

}
