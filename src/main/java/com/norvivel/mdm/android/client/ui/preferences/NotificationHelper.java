/*
 * Makes sure one low-importance notification channel exists, created once per process and cached
 * in a static field, and ties notification builders to its id.
 */
package com.norvivel.mdm.android.client.ui.preferences;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.norvivel.mdm.android.client.base.ApplicationContext;

public class NotificationHelper {


    /**
     * The single channel id shared by both prepare overloads.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "4565";
    private static NotificationChannel notificationChannel;

    /**
     * checkChannel runs first, so the channel is registered before the builder is tagged with its
     * id.
     */
    public static void prepare(Notification.Builder builder){
        checkChannel();

        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
    }

    /**
     * synchronized, so concurrent first calls create and register the channel only once. Later
     * calls see the cached instance and do nothing.
     */
    private static synchronized void checkChannel(){
        if (notificationChannel  == null) {
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MDM",
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            // Values are alternating off and on durations in milliseconds, starting with a 100 ms
            // wait.
            notificationChannel.setVibrationPattern(
                    new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            NotificationManager notificationManager =
                    (NotificationManager) ApplicationContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Only ensures the channel exists; the compat builder's channel id is not set here.
     */
    public static void prepare(NotificationCompat.Builder notification) {
        checkChannel();
    }
}
