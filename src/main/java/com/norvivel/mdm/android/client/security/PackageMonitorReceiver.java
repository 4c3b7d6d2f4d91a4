/*
 * Reacts to package install, replace and removal broadcasts by recording each change and getting
 * it to the server. It stamps the app-inventory change time and takes the package name from the
 * intent's data URI. It then builds a JSON record with the action, times and, on install or
 * replace, version details, and updates shortcuts and managed-user records. Every record goes into
 * app_update_history. The NotifyServerUpdates threshold then chooses between forcing a connection
 * at once and queueing the record in app_updates behind a delayed unique AppUpdateWorker.
 */
package com.norvivel.mdm.android.client.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.AppUpdateWorker;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.ShortcutHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.CallManagedUsers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PackageMonitorReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "PMR";

    //unique ID for notification
    private static final int PACKAGE_CHANGED_NOTIIFICATION_ID = 34857;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final String action = intent.getAction();
            // The inventory change time is stored before the null checks, so even a broadcast with
            // no action or no package name updates it.
            MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());
            if (action == null) {
                return;
            }
            String packageName = getPackageNameFromIntent(intent);
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            AppLog.i(TAG, "PackageMonitorReceiver " + packageName + " " + intent.getAction() + " " + replacing);
            // The threshold is in seconds, defaults to 15 * 60 = 900 when unset, and is used as
            // the worker delay below.
            long threshold = MDM.DB().getLong(Constants.Keys.NotifyServerUpdates.name(), 15 * 60);
            Date currentTime = new Date();
            // u is local wall-clock time with no zone, while ut gives the moment as epoch
            // milliseconds.
            String fixedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(currentTime);
            // Stripping the prefix turns android.intent.action.PACKAGE_ADDED into PACKAGE_ADDED,
            // the form that both the checks below and the a field use.
            String friendly = action.replace("android.intent.action.", "");
            JSONObject payload = new JSONObject();
            payload.put("pn", packageName);
            payload.put("u", fixedDate);
            payload.put("ut", System.currentTimeMillis());
            payload.put("a", friendly);
            payload.put("r", replacing);

            if (friendly.equalsIgnoreCase("PACKAGE_ADDED")) {
                ArrayList<String> apps = new ArrayList<>();
                apps.add(packageName);
                ShortcutHelper.process(apps);
            }
            // Any action containing REMOVED, such as PACKAGE_REMOVED or PACKAGE_FULLY_REMOVED,
            // counts as an uninstall.
            if (friendly.contains("REMOVED")) {
                ShortcutHelper.onApplicationUninstalled(packageName);
                CallManagedUsers.recordAppUninstalled(packageName);
            }
            if ((friendly.equalsIgnoreCase("PACKAGE_ADDED"))||(friendly.equalsIgnoreCase("PACKAGE_REPLACED"))) {

                try {
                    CallManagedUsers.recordAppInstalled(packageName);
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    if (packageInfo!=null) {
                        // Each field has its own try, so one that fails does not drop the others.
                        try { payload.put("vc", packageInfo.versionCode); } catch(Throwable e){}
                        try { payload.put("vn", packageInfo.versionName); } catch(Throwable e){}
                        try { payload.put("name", packageInfo.applicationInfo.loadLabel(pm)); } catch(Throwable e){}
                    }
                } catch (Throwable error){
                    AppLog.w(TAG, error.getMessage(), error);
                }
            }
            long historyId = MDM.DB().push("app_update_history",payload.toString(),0);
            // historyId is added after the history row is written, so only the app_updates copy
            // carries it.
            payload.put("historyId", historyId);

            // A negative threshold matches neither branch, so the event is kept only in the
            // history.
            if (threshold == 0) {
                // send now
                MDMWrapper.forceConnection(context, PeriodicScheduler.Source.AppUpdateResponse, false);
            } else if (threshold > 0) {
                // accumulate
                MDM.DB().push("app_updates",payload.toString(),0);
                Data myData = new Data.Builder()
                        .putString("mode", "manual").build();
                OneTimeWorkRequest.Builder oneTimeWork =
                        new OneTimeWorkRequest.Builder(AppUpdateWorker.class)
                                .setInputData(myData);
                long delay = threshold;
                OneTimeWorkRequest worker = oneTimeWork
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .build();
                AppLog.w(TAG, "Launching app-update-worker in " + delay + " seconds");
                // REPLACE swaps out any existing app-update-worker, so each new change restarts
                // the delay of threshold seconds.
                WorkManager.getInstance(ApplicationContext.getContext()).
                        enqueueUniqueWork(
                                "app-update-worker",
                                ExistingWorkPolicy.REPLACE,
                                worker);
            }
        } catch (Throwable e) {
            MDMLogger.writeInfo(TAG, "[create alarm for GPS]= FAILED! = " + e.getMessage());
        }
    }

    /**
     * Package broadcasts carry a package: URI whose scheme-specific part is the bare name, so
     * package:com.example.app gives com.example.app; no data URI gives null, which the caller
     * treats as nothing to do.
     */
    private String getPackageNameFromIntent(Intent intent) {
        if (intent.getData() == null) {
            return null;
        }
        return intent.getData().getSchemeSpecificPart();
    }

}
