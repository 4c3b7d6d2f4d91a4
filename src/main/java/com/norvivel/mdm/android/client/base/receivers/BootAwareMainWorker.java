/*
 * WorkManager worker that logs a line, calls BootAwareHelper.callHome with the application
 * context, and always reports success with result "value". Any outcome of callHome does not change
 * the result it returns.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.thirdparty.afw.BootAwareHelper;

public class BootAwareMainWorker extends Worker {
    private final static String TAG = Constants.TAG_PREFFIX+"BAMW";

    public BootAwareMainWorker(@NonNull Context context,
                               @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @SuppressLint("LongLogTag")
    @NonNull
    @Override
    public Result doWork() {
        Log.w(TAG, "Running main worker");
        Data outputData = new Data.Builder()
                .putString("result", "value")
                .build();
        BootAwareHelper.callHome(getApplicationContext());
        return Result.success(outputData);
    }
}
