package com.norvivel.mdm.android.client.base.receivers;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that holds a partial wake lock while its subclass does the work of one intent
 * (doWakefulWork), like C2DMBaseIntentService does for C2DM. The second constructor argument
 * names the job the service stands for; null when the subclass uses its own name.
 */
public abstract class WakefulIntentService extends IntentService {

    /**
     * Jobs a wake-up stands for; AntiDozeService uses name() as the intent action.
     */
    public enum Type {
        GPS_Service,
        DailyService,
        AppService
    }

    private final Type type;

    public WakefulIntentService(String name, Type type) {
        super(name);
        this.type = type;
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getSimpleName() + (type == null ? "" : ":" + type.name()));
        lock.acquire(10 * 60 * 1000L);
        try {
            doWakefulWork(intent);
        } finally {
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
