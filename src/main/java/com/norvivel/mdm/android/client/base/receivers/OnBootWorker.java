/*
 * Runs ApplicationReset.trigger once in the background through WorkManager, passing a mode string
 * along. start puts the mode into the work input under the key "mode" and enqueues one request
 * under the unique name "on-boot". WorkManager later builds the worker and calls doWork, and
 * doWorkSafe reads that key back. Failures on either side are logged, not thrown, and doWork
 * returns success on every path, so WorkManager does not retry the work.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.ServiceException;
import com.norvivel.mdm.android.client.thirdparty.generic.ApplicationReset;

public class OnBootWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "MUW";

    /**
     * The context argument is not used; the WorkManager instance comes from the application-wide
     * context. Because of REPLACE, a second call before the first run finishes cancels the earlier
     * request, so only the latest mode is acted on.
     */
    public static void start(Context context, String mode) {
        try {
            Data data = new Data.Builder().putString("mode", mode).build();
            OneTimeWorkRequest ota = new OneTimeWorkRequest.Builder(OnBootWorker.class)
                    .setInputData(data)
                    .build();
            WorkManager workManager = WorkManager.getInstance(ApplicationContext.getContext());
            workManager.enqueueUniqueWork("on-boot", ExistingWorkPolicy.REPLACE, ota);
        } catch(Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
            Log.w(TAG, "===============[ERROR]===============");
        }
    }

    public OnBootWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        AppLog.w(TAG, "===============[BEGIN]===============");
        // The output is fixed at result=ok and does not show whether doWorkSafe threw.
        Data outputData = (
                new Data.Builder()
                        .putString("result", "ok")
                        .build());
        try {
            doWorkSafe();
            AppLog.w(TAG, "===============[END]===============");

        } catch(Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
            AppLog.w(TAG, "===============[ERROR]===============");
        }
        return Result.success(outputData);
    }

    public void doWorkSafe() throws Exception, ServiceException {
        Data data = getInputData();
        // Null when the work was enqueued without a "mode" entry; it is handed on unchanged.
        String mode = data.getString("mode");
        ApplicationReset.trigger(mode);
    }
}
