package com.norvivel.mdm.android.client.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;

public abstract class LoopActivity extends BaseActivity {
    private static final String TAG = Constants.TAG_PREFFIX + "LAY";

    /**
     * Created without a Looper argument, so it binds to the looper of the thread creating the
     * activity.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mUpdateTimeTask = new Runnable() {

        // An exception in onLoop is caught so the loop keeps rescheduling. The next run is 500 ms
        // after this one finishes, not at a fixed rate.
        public void run() {
            try {
                onLoop();
            } catch (Throwable t)  {
                Log.w(TAG, t.getMessage());
            }
            long start = SystemClock.uptimeMillis();
            mHandler.postAtTime(this, start + 500L);
        }
    };
    /**
     * A value of 0 means the timer is not running. startTimer relies on this to avoid posting
     * twice.
     */
    private long mStartTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationContext.reinit();
    }

    public void addTop() {
        try {
            // The action bar may be null. The resulting exception is caught, and the bar is styled
            // only for this one release id.
            if (Release.MDM_POST_PARAMTER_ID.equalsIgnoreCase("o2mdm")) {
                getActionBar().setBackgroundDrawable(
                        ContextCompat.getDrawable(this, R.color.top_bar_dark)
                );
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    /**
     * Stops the timer.
     */
    private void stopTimer() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Clearing this lets the next onResume start the timer again.
        mStartTime = 0;
    }

    /**
     * Start the timer.
     */
    private void startTimer() {
        if (mStartTime == 0L) {
            mStartTime = System.currentTimeMillis();

            // Removing first guarantees at most one pending run.
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            stopTimer();
        } catch (Exception e) {
            MDMLogger.writeException(this, "MDMClient", "Failed to pause activity", e);
        }
    }

    /**
     * Runs on the handler thread roughly every 500 ms while the activity is resumed. Subclasses
     * override it.
     */
    void onLoop() {}
}
