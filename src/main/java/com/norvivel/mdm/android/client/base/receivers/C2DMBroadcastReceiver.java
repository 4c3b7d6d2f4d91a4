/*
 * Broadcast receiver that hands each C2DM intent to C2DMBaseIntentService.runIntentInService and
 * then sets the ordered-broadcast result to RESULT_OK with no data or extras.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.messaging.c2dm.C2DMBaseIntentService;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;

public class C2DMBroadcastReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "C2DMBroadcastReceiver.onReceive() called");

        //call c2d received service
        C2DMBaseIntentService.runIntentInService(context, intent);

        // Sets the result after the hand-off, so RESULT_OK is reported even though the service
        // work has only been started.
        setResult(Activity.RESULT_OK, null , null);
    }
}
