package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reports the app changes that PackageMonitorReceiver accumulated in "app_updates": when there is
 * at least one, the accumulation is cleared and a connection is forced, which sends the app
 * inventory and the "app_update_history" rows to the server. PackageMonitorReceiver schedules it
 * as the unique work "app-update-worker", NotifyServerUpdates seconds after the last change.
 */
public class AppUpdateWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "AUW";

    public AppUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Marks a package change as made by MDM: a history row with action "MDM" is added next to the
     * one PackageMonitorReceiver writes for the same package, so the server can tell both apart.
     */
    public static void saveMDM(String packageName) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("pn", packageName);
            payload.put("u", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            payload.put("ut", System.currentTimeMillis());
            payload.put("a", "MDM");
            MDM.DB().push(Constants.APP_UPDATE_HISTORY, payload.toString(), 0);
        } catch (Throwable t) {
            AppLog.w(TAG, "saveMDM " + packageName + ": " + t.getMessage(), t);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        ApplicationContext.reinit();
        AppLog.w(TAG, "===============[BEGIN " + getInputData().getString("mode") + "]===============");
        if (!SMSHelper.isEnrolled()) {
            return Result.success(new Data.Builder().putString("result", "notEnrolled").build());
        }
        int count = MDM.DB().getCount(Constants.APP_UPDATES);
        if (count > 0) {
            MDM.DB().truncate(Constants.APP_UPDATES);
            MDMWrapper.forceConnection(getApplicationContext(), PeriodicScheduler.Source.AppUpdateResponse, false);
        }
        AppLog.w(TAG, "===============[END " + count + " app updates]===============");
        return Result.success(new Data.Builder().putString("result", "value").putInt("count", count).build());
    }
}
