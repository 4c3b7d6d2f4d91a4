/*
 * WorkManager entry point for the main MDM service loop. Each run logs begin and end markers with
 * the input "mode" and returns early with result "notEnrolled" when the device is not enrolled.
 * Otherwise it runs one AppService pass and records when that pass finished. A static mutex keeps
 * worker runs in the same process from overlapping.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

public class BackgroundMainWorker extends Worker {
    private static final String TAG = Constants.TAG_PREFFIX + "BGMW";

    public BackgroundMainWorker(@NonNull Context context,
                                @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    final static Object mutex = new Object();

    @NonNull
    @Override
    public Result doWork() {
        // Because the lock is a static object, two worker instances in one process never run the
        // loop at the same time.
        synchronized (mutex) {
            return getResult();
        }
    }

    private Result getResult() {
        // This fixed result is returned after every enrolled run, whatever AppService did.
        Data outputData = new Data.Builder().putString("result", "value").build();

        ApplicationContext.reinit();
        // data stays null if getInputData throws, and the finally block then logs "?" in place of
        // the mode.
        Data data = null;
        try {
            data = getInputData();
            onLog(data, "===============[BEGIN ");
            if (!SMSHelper.isEnrolled()) {
                Log.w(TAG, "===============[SKIP as not enrolled - " + data.getString("mode") + "]=============== "
                        + AFWHelper.isWorkProfile(getApplicationContext()) + ":" + ApplicationContext.getContext().getString(R.string.app_version));
                AppLog.i(TAG, "[LOOP] not enrolled");
                return Result.success(new Data.Builder().putString("result", "notEnrolled").build());
            }

            // Run procedures ...
            try {
                // AppService failures are logged here so that the finish timestamp is still
                // written.
                new AppService().execute();
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
            try {
                // The timestamp is written only when the run was enrolled and the loop actually
                // ran.
                MDMWrapper.getInstance().getDB().setLong(Constants.Keys.LastServiceLoopFinishedAt.name(), System.currentTimeMillis());
            } catch (Throwable t) {
                // OK, this is just a try
            }
            return Result.success(outputData);
        } finally {
            onLog(data, "===============[END   ");
        }
    }

    @Override
    public void onStopped() {

    }

    /**
     * With input data the marker goes to AppLog at warning level with the mode. Without it, AppLog
     * gets an info line, and when Release.VERBOSE is false the same line also goes to the platform
     * log.
     */
    private void onLog(Data data, String first) {
        if (data == null) {
            AppLog.i(TAG, first + "?]=============== ");
            if (!Release.VERBOSE) {
                Log.w(TAG, first + "?]=============== ");
            }
            return;
        }

        AppLog.w(TAG, first + data.getString("mode") + "]=============== ");
    }
}
