/*
 * Handles incoming SMS broadcasts. onReceive turns the raw PDUs in the intent into SMSMessage
 * objects and lets MDMWrapper join them into long messages and store them. When storing returns
 * true, it stops the broadcast and then either schedules a background run through
 * PeriodicScheduler if enrolled, or opens the enrollment screen if not. Nothing is processed when
 * an uninstall has been requested or when AFWHelper reports the device is not a normal device.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.DeprecationHelper;
import com.norvivel.mdm.android.client.base.messaging.sms.SMSMessage;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.ui.EnrollmentActivity;

import java.util.LinkedList;

public class OnSMSReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "NSMS";

    /**
     * Converts each PDU byte array to one message, keeping input order and count. An element that
     * is not a byte[] throws ClassCastException.
     */
    public static SMSMessage[] parseIncomingSMSs(Object[] pdusData) {
        int smsCount = pdusData.length;
        SMSMessage[] messages = new SMSMessage[smsCount];
        for (int i = 0; i < smsCount; i++) {
            byte[] tmp = (byte[]) pdusData[i];
            SMSMessage m = DeprecationHelper.buildSMSMEssage(tmp);
            messages[i] = m;
        }
        return messages;
    }

    public OnSMSReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        run(context, intent);
    }

    private void run(Context context, Intent intent) {
        Log.d(TAG, "SMS received [BEGIN]");
        ApplicationContext.reinit();
        try {
            // A positive RequestUninstall flag stops all handling before anything else runs.
            if (MDMWrapper.getFlag(context, Constants.Flags.RequestUninstall.toString()) > 0) {
                Log.i(TAG, "Nothing to do.");
                return;
            }

            if (!AFWHelper.isNormalDevice(context)) {
                Log.i(TAG, "Do not process activation messages in work profile or device owner.");
                return;
            }

            // This runs before the extras are checked, so it happens even when the intent carries
            // no PDUs.
            AFWHelper.showApp(context);
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // The "pdus" extra holds one byte array per message part.
            final Object[] pdusData = (Object[]) bundle.get("pdus");
            if (pdusData == null) {
                return;
            }

            SMSMessage[] messages = parseIncomingSMSs(pdusData);
            LinkedList<LongSMS> longsms = MDMWrapper.processNewSMS(messages, null);
            boolean enrolled = SMSHelper.isEnrolled();
            if (MDMWrapper.storeMessages(context, longsms, enrolled)) {
                // abortBroadcast only has effect on an ordered broadcast, where it keeps
                // lower-priority receivers from getting this SMS.
                this.abortBroadcast();
                if (enrolled) {
                    PeriodicScheduler.trigger(PeriodicScheduler.Source.OnSMS);
                } else {
                    Intent i = new Intent(context, EnrollmentActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        } catch (Exception e) {
            MDMLogger.writeException(context, MDMLogger.LOG_TAG_MDM_EVENT, null, e);
            MDMLogger.writeDebug(MDMLogger.LOG_TAG_MDM_EVENT, "[SMS]-> FAIL");
        }
        Log.d(TAG, "SMS received [DONE]");
    }

}
