package com.norvivel.mdm.android.client.enroll;

import android.os.AsyncTask;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPSGet;
import com.norvivel.mdm.android.client.ui.EnrollmentActivity;

import java.nio.charset.StandardCharsets;

/**
 * Downloads the enrolment JSON from the URL given to execute and hands the body to
 * EnrollHelper.onResult on the main thread; null when the download fails.
 */
public class JsonTask extends AsyncTask<String, Void, String> {

    private static final String TAG = Constants.TAG_PREFFIX + "JT";

    private final EnrollmentActivity activity;

    public JsonTask(EnrollmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return new String(new HTTPSGet().connect(urls[0]), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLog.w(TAG, "enrolment download failed: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        EnrollHelper.onResult(activity, result);
    }
}
