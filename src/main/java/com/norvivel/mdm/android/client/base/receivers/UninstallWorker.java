package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;
import android.content.pm.CrossProfileApps;
import android.os.Build;
import android.os.UserHandle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.ui.UninstallHelper;

import java.util.List;

/**
 * Scheduled by UninstallHelper.kick (mode "relaunch") one minute after an "afw:" activation
 * started the work-profile provisioning from the personal side. Once the app runs in a work
 * profile of the same user, this personal copy is not needed any more, so the uninstall hint
 * notification is posted (it opens ClientRemovedActivity). Until then nothing is shown.
 */
public class UninstallWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "UNW";

    public UninstallWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String mode = getInputData().getString("mode");
        AppLog.w(TAG, "===============[BEGIN " + mode + "]===============");
        boolean notified = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && AFWHelper.isNormalDevice(context)) {
                List<UserHandle> profiles = context.getSystemService(CrossProfileApps.class).getTargetUserProfiles();
                AppLog.i(TAG, "profiles with this app: " + profiles.size());
                if (!profiles.isEmpty()) {
                    UninstallHelper.showNotification(context);
                    notified = true;
                }
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        AppLog.w(TAG, "===============[END " + notified + "]===============");
        return Result.success(new Data.Builder().putBoolean("notified", notified).build());
    }
}
