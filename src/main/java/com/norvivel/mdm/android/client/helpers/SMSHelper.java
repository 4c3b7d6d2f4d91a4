package com.norvivel.mdm.android.client.helpers;

import android.content.Context;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.LongSMS;
import com.norvivel.mdm.android.client.base.tools.Algorithms;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.util.LinkedList;

public class SMSHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "SMSH";

    /**
     * Try to find a message in the list, newest first, whose body carries a Base64 payload in parentheses
     *
     * @param list - linked list of collected sms
     * @param checkMatch - not used
     * @return the payload wrapped in parentheses if found
     */
    public static String findActivation(LinkedList<LongSMS> list, boolean checkMatch) {
        // Sorts the caller's list in place, newest first, so the most recent matching message is
        // returned.
        list.sort((o1, o2) -> o1.getTimestamp() > o2.getTimestamp() ? -1 : 1);
        for (LongSMS longSMS : list) {
            try {
                String body = longSMS.getBody();
                String hashKey = Algorithms.generateHashMD5((body + longSMS.getTimestamp()).getBytes())
                        .substring(0, 16);

                AppLog.d(TAG, "RR");
                int startIndex = body.indexOf('(');
                int endIndex = body.lastIndexOf(')');
                // The payload runs from the first '(' to the last ')', e.g. "x (abc) y" gives
                // "abc". When ')' comes before '(', substring throws; the outer catch logs it and
                // the next message is tried.
                if (startIndex >= 0 && endIndex > 0) {
                    String payload = body.substring(startIndex + 1, endIndex);
                    try {
                        // The decode only tests that the payload is valid Base64; its result is
                        // discarded. Messages whose payload does not decode are skipped.
                        new String(Base64.decode(payload));
                    } catch (Throwable throwable) {
                        continue;
                    }
                    return "(" + payload + ")";
                }
            } catch (Exception exception) {
                Log.e(TAG, exception.getMessage(), exception);
            }
        }

        return null;
    }

    /**
     * Checks three sources in order: any stored activation code, then the connected flag, then the
     * saved hidden state. The first positive answer ends the check.
     */
    public static boolean isEnrolled() {
        Context context = ApplicationContext.getContext();
        String code = MDMWrapper.loadString(context, "activation_code");
        boolean enrolled = code != null;
        if (enrolled) {
            return true;
        }
        // second way to check
        if (MDMWrapper.hasFlag(context, "CONNECTED_SUCCESFULLY_FLAG")) {
            return true;
        }
        MDMWrapper.HiddenState r = MDMWrapper.getInstance().loadState();
        AppLog.i(TAG, "r=" + r);

        try {
            // Only DEACTIVATED and FIRST_RUN count as not enrolled. A null state makes the switch
            // throw, which lands in the catch and returns false.
            switch (r) {
                case DEACTIVATED:
                case FIRST_RUN:
                    return false;
                default:
                    return true;
            }
        } catch (Exception exception) {
            AppLog.w(TAG, exception.getMessage(), exception);
        }
        return false;
    }
}
