package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.security.PostProvisioningTask;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

/**
 * This is launched when profile creation / provisioning is complete. It runs the post-provisioning
 * operations and launches the post-provisioning activity, if any.
 */

public class ProvisioningSuccessActivity extends Activity {
    /**
     * Static, so the reassignment in onCreate changes the tag for every later log in this class,
     * BackgroundTask included, for the rest of the process.
     */
    private static String TAG = Constants.TAG_PREFFIX + "PSA";

    private boolean mTaskStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate [BEGIN]");

        setContentView(R.layout.managed_profile_wait);

        if (AFWHelper.isWorkProfile(this)) {
            TAG = Constants.TAG_PREFFIX_W + "PSA";
        }

        Log.i(TAG, "onCreate [END]");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume [START]");

        // Run this in a background thread with a 2 second delay. Provides spinner feedback that
        // something is happening.
        if (!mTaskStarted) {
            mTaskStarted = true;
            BackgroundTask task = new BackgroundTask(this);
            // The task starts only on the first resume, so the post-provisioning operations
            // run once.
            task.execute(0);
        }

        Log.i(TAG, "onResume [END]");
    }

    /**
     * Holds the activity strongly until onPostExecute finishes it.
     */
    private static class BackgroundTask extends AsyncTask<Integer, String, Long> {

        private final Activity mContext;
        private PostProvisioningTask task;

        public BackgroundTask(Activity context) {
            mContext = context;
        }

        @Override
        protected Long doInBackground(Integer... params) {
            try {
                // An interruption only shortens the wait, so the steps below still run.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Ignore
            }

            try {
                task = new PostProvisioningTask(mContext);
                // Success and failure both return 0L and onPostExecute runs either way, so the
                // result carries no meaning.
                if (!task.performPostProvisioningOperations(mContext.getIntent())) {
                    return 0L;
                }
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {

            // The follow-up intent comes from the intent this activity was started with. The
            // activity finishes whether or not anything is launched.
            Intent intent = task.getPostProvisioningLaunchIntent(mContext.getIntent());
            if (intent != null) {
                mContext.startActivity(intent);
                Log.i(TAG, "onCreate [STARTED]");
            }
            mContext.finish();
        }
    }
}
