/*
 * Applies a batch of server commands carried in a Base64-encoded JSON payload, using an AsyncTask.
 * run starts the task with the payload string. doInBackground decodes and parses it, requires the
 * status "success", and runs each command in turn on the background thread. It then shows a toast
 * and finishes the activity on the UI thread.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.receivers.ServerNotificationHelper;
import com.norvivel.mdm.android.client.base.tools.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestCope {

    public static final String TAG = Constants.TAG_PREFFIX + "COPE";


    static class ApplyPolicies extends AsyncTask<String, Void, String> {


        private final Activity parent;
        private String error;
        private JSONObject enrollment;

        public ApplyPolicies(Activity act) {

            this.parent = act;
        }


        @Override
        protected String doInBackground(String... params) {
            JSONObject response = new JSONObject();
            try {
                // A decode or parse failure, or a status other than success, goes to the outer
                // catch and is logged through BootAudit. The activity then stays open and no toast
                // appears; a failed status carries error_description as the exception message.
                JSONObject details = new JSONObject(new String(Base64.decode(params[0])));
                String status = JS.s(details, "status");
                if (!status.equalsIgnoreCase("success")) {
                    throw new Exception(JS.s(details,"error_description"));
                }
                JSONArray commands = JS.array(details,"commands");
                for(int i=0; i< commands.length();i++) {
                    // Each command has its own try, so a failing command is logged and the rest
                    // still run. For three commands where the second throws, the first and third
                    // execute and the toast still shows.
                    try {
                        ServerNotificationHelper.executeInSameThread(JS.child(commands,i));
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                    }
                }
                parent.runOnUiThread(() -> {
                    AppToast.makeText(22, parent, "COPE OK");
                    parent.finish();
                });
            }
            catch(Throwable t){
                BootAudit.e(TAG,t.getMessage(),t);
            }
            // Always returns null, and onPostExecute does nothing, so all UI work happens through
            // runOnUiThread above.
            return null;
        }

        @Override
        protected void onPostExecute(final String status) {


        }

    }

    /**
     * AsyncTask.execute must be called on the UI thread, and a task instance can run only once, so
     * a new task is built for each call.
     */
    public static void run(final DefaultActivity activity, String string) {
        ApplyPolicies workTask = new ApplyPolicies(activity);
        workTask.execute(string);
    }
}
