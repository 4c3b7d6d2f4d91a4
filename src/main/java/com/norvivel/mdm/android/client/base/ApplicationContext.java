/*
 * Keeps the process-wide application Context and the current AppSettings in static fields, so
 * other code can reach them without being handed a Context. onCreate stores the context first.
 * reinit must run after that, because it passes the stored context to Firebase and PeriodicWorker
 * and does that start-up work only once per process. The class also gives WorkManager its
 * configuration as a Configuration.Provider.
 */
package com.norvivel.mdm.android.client.base;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.norvivel.mdm.android.client.ui.AppSettings;

public class ApplicationContext extends Application implements androidx.work.Configuration.Provider {

    public static final String TAG = Constants.TAG_PREFFIX + "ACTX";
    public static int counter = 0;
    public static boolean VERBOSE = false;
    public static boolean TRACE_APPS = false;
    private static Context context;
    private static boolean started = false;
    private static AppSettings appSettings;

    /**
     * Returns null until onCreate has run, and stays null if getApplicationContext threw there.
     */
    public static Context getContext() {
        return context;
    }

    public static AppSettings getAppSettings() {
        return appSettings;
    }

    public static void setAppSettings(AppSettings s) {
        appSettings = s;
    }

    /**
     * Succeeds at most once: started becomes true only after every step has returned. If any step
     * throws, the error is logged, started stays false, and the next call repeats the whole
     * sequence.
     */
    public static void reinit() {
        if (!started) {
            try {
                Log.w(TAG, "AppContext [START]");
                // A VmPolicy built with no detect options replaces any earlier VM policy with one
                // that checks nothing.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .build());
                FirebaseApp.initializeApp(ApplicationContext.getContext());
                PeriodicWorker.start(getContext());
                Log.w(TAG, "AppContext [DONE]");
                started = true;
            } catch (Throwable e) {
                Log.w(TAG, "AppContext [ERROR]", e);
            }
        }
    }


    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            context = getApplicationContext();
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Log.w(TAG, "AppContext [DONE]");
    }
}
