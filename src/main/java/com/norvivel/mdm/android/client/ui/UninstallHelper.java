/*
 * Two independent uninstall helpers. showNotification posts a notification that opens
 * ClientRemovedActivity when tapped. kick enqueues a one-time UninstallWorker through WorkManager
 * with mode set to relaunch and a one-minute initial delay.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.receivers.UninstallWorker;
import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.mdm.android.client.ui.preferences.NotificationHelper;

import java.util.concurrent.TimeUnit;

public class UninstallHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "UHP";

    public static void showNotification(Context context) {
        Log.i(TAG, "showNotification [BEGIN]");
        String message = context.getString(R.string.hint_uninstall);
        NotificationManager _notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appname = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, ClientRemovedActivity.class);
        // The current time in the action makes each intent distinct under Intent.filterEquals, so
        // this PendingIntent is not matched to an earlier one with the same request code.
        notificationIntent.setAction(message + System.currentTimeMillis());

        // If ClientRemovedActivity is already on top, it receives the intent through onNewIntent
        // instead of a new instance being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingNotificationIntent =
                PendingIntentHelper.getActivity(context, 1, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(false);
        builder.setStyle(new Notification.BigTextStyle().bigText(message));
        builder.setContentTitle(appname);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.notification_icon);
        // The large icon is loaded through the application context rather than the context passed
        // in.
        builder.setLargeIcon(Icon.createWithResource(ApplicationContext.getContext(), R.mipmap.ic_launcher));
        builder.setContentIntent(pendingNotificationIntent);
        builder.setOngoing(false);
        NotificationHelper.prepare(builder);

        Notification notification = builder.build();
        // The notification id is fixed, so a repeated call replaces the earlier notification
        // instead of adding another.
        _notificationManager.notify(666, notification);
        Log.i(TAG, "showNotification [END]");
    }

    public static void kick(final ActivationActivity parent) {

        Data input = new Data.Builder().putString("mode", "relaunch").build();
        // Empty constraints mean no network, charging or idle requirement; only the initial delay
        // holds the work back.
        Constraints constraints = new Constraints.Builder()
                .build();
        OneTimeWorkRequest workLimitedExecution = new OneTimeWorkRequest.Builder(UninstallWorker.class)
                .setInputData(input)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();


        Log.w(TAG, "==================> kicking uninstall");
        WorkManager.getInstance(ApplicationContext.getContext()).enqueue(workLimitedExecution);
    }
}
