/*
 * Receives kiosk requests, passes the "request" extra to KioskHelper.process, and broadcasts the
 * reply with the KioskHelper.RESPONSE action. The reply carries both the response and the original
 * request, so the sender can match them.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class KioskReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "KioskReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

          // The namespace, which is "default" when absent, is only logged. If the intent has no
          // extras, getExtras returns null, the call throws, and the catch below logs it without
          // sending a reply.
          String namespace = intent.getExtras().getString("namespace", "default");
          AppLog.i(TAG, "Namespace:" + namespace);
            
             String request = intent.getExtras().getString("request");

            String response = KioskHelper.process(request);

            // No package is set on the reply, so any receiver registered for the RESPONSE action
            // can get it.
            Intent i = new Intent();
            i.setAction(KioskHelper.RESPONSE);
            i.putExtra("response", response);
            i.putExtra("request", request);
            // send back
            context.sendBroadcast(i);

        } catch (Throwable exception) {
            Log.e(TAG, exception.getMessage(), exception);
        }
    }

}
