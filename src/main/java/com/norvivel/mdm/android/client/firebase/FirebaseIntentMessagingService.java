/*
 * Handles Firebase Cloud Messaging callbacks for the client. A new registration token is handed to
 * FCM.store. For a data message, the "body" and "type" fields are copied into a fresh JSON object.
 * A body starting with "@{" is parsed and run at once through
 * ServerNotificationHelper.executeInSameThread; any other data message goes to
 * ServerNotificationHelper.process. Both callbacks call ApplicationContext.reinit before any other
 * work.
 */
package com.norvivel.mdm.android.client.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.ServerNotificationHelper;
import com.norvivel.mdm.android.client.main.FCM;

import org.json.JSONObject;

public class FirebaseIntentMessagingService extends FirebaseMessagingService {

    private static final String TAG = Constants.TAG_PREFFIX + "FCMS";
    @Override
    public void onNewToken(String token) {
        // reinit runs ahead of the superclass call and the token store, so FCM.store runs after
        // it.
        ApplicationContext.reinit();
        super.onNewToken(token);
        FCM.trace("onNewToken [BEGIN]");
        FCM.store(token);
        FCM.trace("onNewToken [END]");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ApplicationContext.reinit();
        long start = System.currentTimeMillis();
        try {
            AppLog.w(TAG, "FCM onMessageReceived [BEGIN]");
            // A message with no data entries is only logged, and nothing is forwarded.
            if (remoteMessage.getData().size() > 0) {
                // Only "body" and "type" are carried over; other data keys are dropped. org.json
                // removes a key when it is put with a null value, so a missing field leaves no
                // key.
                JSONObject received = new JSONObject();
                AppLog.d(TAG, "FCM onMessageReceived [CONTENT]: " + remoteMessage.getData());
                String s = remoteMessage.getData().get("body");
                received.put("body", s);
                String type = remoteMessage.getData().get("type");
                received.put("type", type);
                try {
                    if (s != null) {
                        String unescaped = s;
                        if (unescaped.startsWith("@{")) {
                            AppLog.w(TAG, "FCM onMessageReceived - Execute in the same thread");
                            // substring(1) drops only the leading '@', so "@{\"a\":1}" is parsed
                            // as "{\"a\":1}". The finally block still logs the elapsed time after
                            // this return.
                            JSONObject jsonObject = new JSONObject(unescaped.substring(1));
                            ServerNotificationHelper.executeInSameThread(jsonObject);
                            return;
                        }
                    }
                } catch (Throwable t) {
                    AppLog.e(TAG, "FCM onMessageReceived [ERROR] " + t.getMessage(), t);
                    // A prefixed body that fails to parse or execute is logged and dropped; it
                    // does not fall back to process.
                    return;
                }
                // Reached for a null body or any body not starting with "@{". The service itself
                // is passed as the context.
                ServerNotificationHelper.process(received, type, this);
            } else {
                AppLog.i(TAG, "FCM onMessageReceived - empty size");
            }
        } catch (Throwable t) {
            AppLog.e(TAG, "FCM onMessageReceived [ERROR] + " + t.getMessage(), t);

        } finally {
            long end = System.currentTimeMillis();
            AppLog.w(TAG, "FCM onMessageReceived [END] " + (end - start) + " ms");
        }
    }

}
