/*
 * Wakeful intent service whose per-intent work calls an empty task method inside a catch-all, so
 * any failure is logged rather than propagated.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class UMC_Service extends WakefulIntentService {

    private static final String UMC_SERVICE_LOG_TAG = Constants.TAG_PREFFIX+"UMCS";

    public UMC_Service() {

        super("AppService", null);
    }

    private void runUmcTask() {


    }



    @Override
    protected void doWakefulWork(Intent i) {

        // Catching Throwable also traps Errors, and passing the exception keeps the stack trace
        // even when its message is null.
        try {

            runUmcTask();
        } catch (Throwable e) {

            AppLog.error(UMC_SERVICE_LOG_TAG, e.getMessage(), e);
        }


    }

}
