/*
 * Handles managed-user login requests that arrive as broadcasts. The JSON in the "request" extra
 * is passed to ManagedUsers.request on a new thread, and the resulting JSON is broadcast back with
 * the login RESPONSE action along with the original request text. onReceive passes Source.Login to
 * process.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.documents.ManagedUsers;
import com.norvivel.mdm.android.client.ui.JS;

import org.json.JSONObject;

public class LoginReceiver extends BroadcastReceiver {

    public enum Source {Login, Kiosk}

    private static final String TAG = Constants.TAG_PREFFIX + "KSR";

    @Override
    public void onReceive(Context context, Intent intent) {
        process(context, intent, Source.Login);
    }

    public static void process(final Context context,
                               final Intent intent, final Source sourceToBeUsed) {

        try {

            // The request is read and handled on a separate thread, so onReceive returns without
            // waiting for ManagedUsers.request.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {

                            try {

                                // If the intent has no extras, this throws inside the thread. The
                                // catch at the end of run logs it, and no reply is sent.
                                String request = intent.getExtras().getString("request");
                                AppLog.d(TAG, "request:" + request);

                                JSONObject response = null;

                                // A request that is not valid JSON, or any error from
                                // ManagedUsers.request, becomes a reply with "status" set to
                                // "error", "errorDescription" set to "EXCEPTION" and
                                // "exceptionDetail" holding the message.
                                try {
                                    response = ManagedUsers.request(new JSONObject(request));
                                } catch (Throwable s) {
                                    response = new JSONObject();
                                    JS.putS(response, "status", "error");
                                    JS.putS(response, "errorDescription", "EXCEPTION");
                                    JS.putS(response, "exceptionDetail", s.getMessage());
                                }

                                // If ManagedUsers.request returns null, no broadcast is sent, so
                                // the requester receives nothing.
                                if (response != null) {
                                    Intent i = new Intent();
                                    i.setAction("com.norvivel.android.mdm.integration.login.RESPONSE");
                                    i.putExtra("response", response.toString());
                                    i.putExtra("request", request);
                                    AppLog.i(TAG, "Sending response... " + response.toString());
                                    // send back
                                    context.sendBroadcast(i);
                                }

                            } catch (Throwable exception) {
                                Log.e(TAG, exception.getMessage(), exception);
                            }
                        }
                    }
            )
                    .start();

        } catch (Throwable exception) {
            // This catch only covers creating and starting the thread, because errors inside run
            // are caught and logged there.
            Log.e(TAG, exception.getMessage(), exception);
        }
    }
}
