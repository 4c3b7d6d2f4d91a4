/*
 * WorkManager worker that books the next day's AFW enable/disable window. It asks AfwScheduler for
 * tomorrow's enabling and disabling times and passes both to triggerDaySchedule. A zero for either
 * time means no schedule exists for that day, and then nothing is booked.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.thirdparty.afw.AfwScheduler;

public class AfwPeriodicScheduleWorker extends Worker {
    private final static String TAG = Constants.TAG_PREFFIX+"APSW";

    public AfwPeriodicScheduleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @SuppressLint({"MissingPermission", "LongLogTag"})
    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "### Setting up next day scheduling");
        try {
            // Both times must be non-zero; if only one were set, no complete window could be
            // scheduled.
            if (AfwScheduler.getAfwEnablingTimeOfDay(AfwScheduler.getNextDayName()) != 0L &&
                    AfwScheduler.getAfwDisablingTimeOfDay(AfwScheduler.getNextDayName()) != 0L) {
                AfwScheduler.triggerDaySchedule(AfwScheduler.getAfwEnablingTimeOfDay(AfwScheduler.getNextDayName()),
                        AfwScheduler.getAfwDisablingTimeOfDay(AfwScheduler.getNextDayName()));
                Log.d(TAG, "### Setting up next day scheduling successfully");
            } else {
                Log.d(TAG, "### Enabling and Disabling time has not value. It might happend if there is not schedule set on that day. It is normal");
            }

        } catch (Exception e) {
            Log.d(TAG, "### Exception Found: " + e.getMessage());
        }
        // Success is returned even after an exception (which is only logged), so WorkManager never
        // retries this run.
        return Result.success();
    }
}
