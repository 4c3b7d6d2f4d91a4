/*
 * JobIntentService that carries periodic wake-ups, tagged by WakefulIntentService.Type, and turns
 * them into either a GPS kick or a PeriodicScheduler trigger. Callers go through the static
 * enqueueWork, which stores the type name as the intent action. onHandleWork then decodes that
 * action back into the type. The last caller's context is kept in a static field as a fallback
 * when the application context is unavailable.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.listeners.LooperHelper;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class AntiDozeService extends JobIntentService {
    public final static int JOB_ID = 1;
    private static final String TAG = Constants.TAG_PREFFIX+"ADS";

    private static Context lastContext;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static public void enqueueWork(Context context, Intent work, WakefulIntentService.Type type) {
        ApplicationContext.reinit();
        lastContext = context;
        AppLog.d(TAG, "Enqueue:"+work.getComponent());
        work.setAction(type.name());
        enqueueWork(context, AntiDozeService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        AppLog.d(TAG, "Intent:" +intent.getAction());
        try {
            // A looper failure is only warned about, so dispatch below still runs.
            LooperHelper.wake();
        } catch ( Throwable t){
            AppLog.w(TAG, "Fatal error preparing looper:" + t.getMessage());
        }
        try {
            Context context = ApplicationContext.getContext();
            if ( context == null){
                AppLog.w(TAG, "Context is null");
                context = lastContext;
            }
            if ( context == null ){
                AppLog.w(TAG, "Context is still null");
            }

            // The action must be a Type name as set by enqueueWork; any other string makes valueOf
            // throw, which the outer catch logs.
            WakefulIntentService.Type type = WakefulIntentService.Type.valueOf(intent.getAction());
            switch(type){
                case GPS_Service:
                    PeriodicScheduler.kickGps();
                    break;
                case DailyService:
                case AppService:
                    // DailyService and AppService share this path, both triggering the scheduler
                    // with OnAntiDozeService as the source.
                    PeriodicScheduler.trigger(PeriodicScheduler.Source.OnAntiDozeService);
                    break;
            }
        } catch (Throwable t){
            AppLog.e(TAG, "Fatal error:" + t.getMessage(), t);
        }
    }
}
