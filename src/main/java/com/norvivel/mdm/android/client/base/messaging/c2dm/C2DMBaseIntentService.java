/*
 * Base IntentService for the C2DM push protocol. A receiver calls runIntentInService, which takes
 * a shared partial wake lock and forwards the intent to the C2DMIntentService class.
 * onHandleIntent dispatches on the action and releases the lock when it is done. Registration
 * replies are only logged, except SERVICE_NOT_AVAILABLE, which schedules a RETRY broadcast that
 * leads to a new registration request. Subclasses supply onMessage for delivered messages.
 */
package com.norvivel.mdm.android.client.base.messaging.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;

public abstract class C2DMBaseIntentService extends IntentService {
    private static final String C2DM_REC = "com.google.android.c2dm.intent.RECEIVE";
    private static final String C2DM_RET = "com.google.android.c2dm.intent.RETRY";
    private static final String C2DM_REG = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String C2DM_LOCK_TAG = "MDM_C2DM_LOCK_TAG";

    private final String senderId;
    /**
     * One wake lock is shared by all instances and created on first use. It is acquired once for
     * each forwarded intent and released once for each handled intent, so it stays held while
     * forwarded intents are still waiting.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    public C2DMBaseIntentService(String senderId) {
        super(senderId);
        this.senderId = senderId;
    }

    public static void runIntentInService(Context context, Intent intent) {
        if (null==mWakeLock) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, C2DM_LOCK_TAG);
        }

        mWakeLock.acquire();

        // The target class is named by a string, so renaming or moving that subclass means
        // changing this line.
        intent.setClassName(context, "com.norvivel.mdm.android.client.base.messaging.c2dm.C2DMIntentService");

        context.startService(intent);
    }

    private static void register(Context context, String senderId) {
        MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[C2DM] sending registration intent");
        Intent registrationIntent = new Intent(C2DM_REG);
        // The "app" extra carries a broadcast PendingIntent built through the helper and
        // identifies this app to the registration service; "sender" is the ID given to the
        // constructor.
        registrationIntent.putExtra("app", PendingIntentHelper.getBroadcast(context, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", senderId);
        context.startService(registrationIntent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();
            String action = intent.getAction();

            // A null action makes the switch throw a NullPointerException, but the finally block
            // still releases the wake lock. An unknown action does nothing.
            switch (action) {
                case C2DM_REG:
                    handleRegistration(context, intent);
                    break;
                case C2DM_REC:
                    onMessage(context, intent);
                    break;
                case C2DM_RET:
                    register(context, senderId);
                    break;
            }
        } finally {
            mWakeLock.release();
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    private void handleRegistration(final Context context, Intent intent) {
        String unregistered = intent.getStringExtra("unregistered");
        String error = intent.getStringExtra("error");

        if (null != unregistered) {
            MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[C2DM] REGISTRATION (unregistered)");
        } else if (null != error) {
            MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[C2DM] REGISTRATION failed, " + error);
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // The delay is a fixed 100 ms that does not grow between attempts.
                // ELAPSED_REALTIME means the alarm does not wake a sleeping device.
                long backoff = 100L;
                PendingIntent retryIntent = PendingIntentHelper.getBroadcast(context,0,new Intent(C2DM_RET),0);
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryIntent);
            }
        } else {
            MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[C2DM] REGISTRATION OK");
        }
    }
}
