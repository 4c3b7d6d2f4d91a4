/*
 * Replays a stored list of server commands for one apk name. trigger reads the reset list JSON
 * from MDM.DB and takes its "commands" array. It keeps or drops each command by comparing its
 * secondary-mode strings with the apk name, and runs the kept ones through
 * ServerNotificationHelper. The static tic is set by trigger and read by timeNote, so every logged
 * offset counts from the start of the latest trigger.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.ServerNotificationHelper;
import com.norvivel.mdm.android.client.ui.BootAudit;
import com.norvivel.mdm.android.client.ui.JS;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationReset {
    private static final String TAG = Constants.TAG_PREFFIX + "APR";

    /**
     * Start time of the latest trigger, in epoch milliseconds; timeNote subtracts it from the
     * current time.
     */
    public static long tic = 0;
    private static void timeNote(String text) {
        long toc = System.currentTimeMillis();
        Log.w(TAG, "Time offset [ " + (toc - tic) + "]: " + text);
    }


    public static void trigger(String apkName) {
        tic = System.currentTimeMillis();
        // A missing key yields the null default, so nothing runs and nothing is logged beyond the
        // debug line.
        String code = MDM.DB().getString(Constants.Keys.ApplicationResetList.name(), null);
        if (code == null) {
            AppLog.d(TAG, "No application reset list");
            return;
        }

        JSONArray commands = JS.array(JS.parse(code), "commands");
        int counter = commands.length();
        timeNote("Executing enroll " + counter + " commands...");

        for (int i = 0; i < counter; i++) {
            timeNote("Executing command " + i);

            try {
                JSONObject command = JS.child(commands, i);
                AppLog.d(TAG, "Executing command:" + command);
                // This is a substring test on the stored string, not a list lookup: for apk
                // "com.b", the value "com.a,com.b" runs the command and "com.a" skips it.
                if (command.has("run_if_secondary_mode_contains")) {
                    if (!command.getString("run_if_secondary_mode_contains").contains(apkName)) {
                        continue;
                    }
                }
                // The inverse filter; when both keys are present, both must pass.
                if (command.has("run_if_secondary_mode_does_not_contain")) {
                    if (command.getString("run_if_secondary_mode_does_not_contain").contains(apkName)) {
                        continue;
                    }
                }


                BootAudit.i(TAG, "Executing command " + i + "/" + counter + "# " + command);
                long ticCommand = System.currentTimeMillis();
                // Runs synchronously in this thread, so commands execute strictly in array order.
                JSONObject result = ServerNotificationHelper.executeInSameThreadWithContext(command, ApplicationContext.getContext());
                timeNote("Command #" + i + " in " + (System.currentTimeMillis() - ticCommand) + " ms:=> " + result);
            } catch (Throwable e) {
                AppLog.e(TAG, "Error:" + e.getMessage(), e);
            }
        }

    }
}
