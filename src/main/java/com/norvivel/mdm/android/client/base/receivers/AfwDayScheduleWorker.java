/*
 * WorkManager worker that turns AFW packages on or off in one go, based on the "mode" string in
 * its input data: "enable" calls enableAll and "disable" calls disableAll. Any other mode does
 * nothing, and the worker reports success in every case.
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
import com.norvivel.mdm.android.client.thirdparty.afw.PackagerHelper;

public class AfwDayScheduleWorker extends Worker {
    private final static String TAG = Constants.TAG_PREFFIX+"ADSW";

    public AfwDayScheduleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @SuppressLint("LongLogTag")
    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        String mode = inputData.getString("mode");
        // The comparisons are exact and case-sensitive, so only the two literal values act.
        if (mode.equals("enable")) {
            Log.d(TAG, "### Enable mode worker received");
            PackagerHelper.enableAll();
        } else if (mode.equals("disable")) {
            Log.d(TAG, "### Disable mode worker received");
            PackagerHelper.disableAll();
        }
        return Result.success();
    }
}
