/*
 * Background WorkManager job that runs the app's permission check once per execution, with log
 * markers around it, and reports success carrying a result=ok output entry whenever the check
 * returns.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.ui.PermissionHandler;

public class PermissionWorker extends Worker {

    private static final String PERMISSION_LOG_TAG = Constants.TAG_PREFFIX+"PRM";

    public PermissionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Nothing is done on cancellation, so a permission check already running is not interrupted.
     */
    @Override
    public void onStopped() {
    }


    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.w(PERMISSION_LOG_TAG,"===============[START]===============");

        // An exception thrown here escapes doWork, so the success result below is never built.
        PermissionHandler.checkPermissions(getApplicationContext());

        // The output data lets an observer of the finished work read result=ok.
        androidx.work.Data.Builder builder = new androidx.work.Data.Builder();
        builder.putString("result","ok");
        androidx.work.Data data = builder.build();

        Log.w(PERMISSION_LOG_TAG,"===============[END]===============");

        return ListenableWorker.Result.success(data);
    }
}
