/*
 * Schedules two background jobs with WorkManager, each every five minutes. WorkManager raises
 * periodic intervals below its 15-minute minimum to that minimum. One job runs
 * BackgroundMainWorker, only while a network is connected, with input "mode" = "periodic". The
 * other runs OfflineMainWorker with no network requirement and "mode" = "offline". start cancels
 * earlier work, then enqueues each job under its unique name with REPLACE, so repeated calls leave
 * one job per name.
 */
package com.norvivel.mdm.android.client.base;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.mdm.android.client.base.receivers.BackgroundMainWorker;
import com.norvivel.mdm.android.client.base.receivers.OfflineMainWorker;

import java.util.concurrent.TimeUnit;

public class PeriodicWorker {
    /**
     * Used both as the unique work name and as the "mode" value handed to BackgroundMainWorker.
     */
    public static final String PERIODIC = "periodic";


    public static void start(Context context) {

        // The worker reads this through its input data to see which schedule started it.
        Data inputData = new Data.Builder()
                .putString("mode", PERIODIC)
                .build();


        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest work =
                new PeriodicWorkRequest.Builder(BackgroundMainWorker.class, 5, TimeUnit.MINUTES)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .build();

        // This cancels every job enqueued by this app, not only these two, before both are
        // enqueued again. By the next line nothing is left under PERIODIC.
        WorkManager.getInstance(context).cancelAllWork();
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC,
                ExistingPeriodicWorkPolicy.REPLACE, work);

        /*
         * Offline / not network mode as well
         */
        {
            // The offline job has its own unique name, so replacing it never touches the
            // "periodic" job.
            String OFFLINE = "offline";
            Data inputData2 = new Data.Builder()
                    .putString("mode", OFFLINE)
                    .build();
            final Constraints constraints2 = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build();


            PeriodicWorkRequest work2 =
                    new PeriodicWorkRequest.Builder(OfflineMainWorker.class, 5, TimeUnit.MINUTES)
                            .setInputData(inputData2)
                            .setConstraints(constraints2)
                            .build();

            WorkManager.getInstance(context).cancelUniqueWork(OFFLINE);
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(OFFLINE,
                    ExistingPeriodicWorkPolicy.REPLACE, work2);

        }


    }
}
