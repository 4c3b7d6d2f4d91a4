/*
 * Runs the offline periodic work as a WorkManager job. doWork calls
 * LocationPolicyManager.onOffline, then holds a static lock and runs AllTimePeriodic only on an
 * enrolled device. Because the lock is static, overlapping runs in one process execute their
 * periodic work one at a time. The job reports success whether or not any work was done.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.daemon.AllTimePeriodic;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.ui.LocationPolicyManager;

public class OfflineMainWorker extends Worker {
    static final Object mutex = new Object();
    private final static String TAG = Constants.TAG_PREFFIX + "OFFLN";

    public OfflineMainWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {

        super(context, params);
    }

    @Override
    public void onStopped() {
    }

    @Override
    public Result doWork() {
        // This call sits outside the lock, so it runs at every start even while another run holds
        // the mutex.
        LocationPolicyManager.onOffline();
        synchronized (mutex) {
            return getResult();
        }
    }

    private Worker.Result getResult() {
        // The result is "notEnrolled" when the device is not enrolled and "value" otherwise.
        // Failures inside AllTimePeriodic are only logged, and END is logged in every case.
        Data output = new Data.Builder().putString("result", "value").build();


        try {
            if (!SMSHelper.isEnrolled()) {
                output = new Data.Builder().putString("result", "notEnrolled").build();
            } else {
                AppLog.w(TAG, "=============== [BEGIN]");
                try {
                    AllTimePeriodic.run();
                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } finally {
            AppLog.w(TAG, "=============== [END]");
        }
        return Result.success(output);

    }
}
