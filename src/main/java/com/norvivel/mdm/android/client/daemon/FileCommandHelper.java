/*
 * Reports the results of stored commands to the server's push_report endpoint, and decides whether
 * the server version is new enough for this approach. send builds an id=result= list, posts it
 * with the device IMEI and the stored password, then deletes the reported commands and resets the
 * server error counter. Any failure is logged, and a message containing "500" increments that
 * counter instead.
 */
package com.norvivel.mdm.android.client.daemon;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPPostConnection;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.main.FCM;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.util.ArrayList;

import org.json.JSONObject;

public class FileCommandHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "FCH";

    public static void send(ArrayList<JSONCursor> fcpn) {
        AppLog.i(TAG, "FileCommandHelper [BEGIN]");
        try {
            StringBuilder fconf = new StringBuilder();
            ArrayList<JSONCursor> executed = new ArrayList<>();
            for (JSONCursor command : fcpn) {
                int command_id = command.optInt("command_id");
                // Commands without a positive command_id are left out of both the report and the
                // delete list.
                if (command_id > 0) {
                    int result = command.optInt("return_code");
                    // results with this code stay stored and are reported again
                    if (result != MDMErrorCodes.ERROR_CODE_WAITING_USER_REAL) {
                        executed.add(command);
                    }
                    // Example: command 12 with result 0 and command 13 with result 5 produce
                    // "12=0=;13=5=;".
                    fconf.append(command_id)
                            .append('=')
                            .append(result)
                            .append("=")
                            .append(';')
                    ;
                }
            }
            if (fconf.length() > 0) {
                JSONObject server_url = MDM.DB().find("server_url");
                if (server_url == null) throw new Exception("Invalid server URL json object");
                String base_url = server_url.getString("url");
                String pwd = server_url.getString("password");
                // Example: a stored url "host" becomes "host/mobile/push_report.php", while
                // "host/mobile" only gets "/push_report.php" appended.
                if (!base_url.endsWith("/mobile")) {
                    base_url += "/mobile";
                }
                base_url += "/push_report.php";

                MDMDeviceInfo deviceInfo = new MDMDeviceInfo(ApplicationContext.getContext());

                HTTPURLParameter parameter = new HTTPURLParameter(base_url);
                parameter.addParameter("imei", deviceInfo.getIMEI());
                parameter.addParameter("pwd", pwd);
                parameter.addParameter("fconf", fconf.toString());

                HTTPPostConnection connection = new HTTPPostConnection(parameter, false);
                String reply = connection.connect();
                AppLog.i(TAG, "Updating fconf " + base_url + " => " + reply);
                // Deletion happens only after connect returns without throwing, so a failed post
                // keeps every command for the next attempt.
                for (JSONCursor file : executed) {
                    MDM.DB().delete("commands", (int)file._id);
                }
                MDM.DB().setLong(Constants.Keys.ServerErrorCount.name(), 0);
            }
            AppLog.i(TAG, "FileCommandHelper [END] " + executed.size() + " results to send " + fconf.toString());
        } catch (Exception any) {
            try {
                // getMessage can return null; the inner catch keeps that case from escaping the
                // handler.
                if (any.getMessage().contains("500")) MDM.DB().addLong(Constants.Keys.ServerErrorCount.name(), 1);
            } catch (Throwable ignored){}
            AppLog.i(TAG, "FileCommandHelper [ERROR] " + any.getMessage());
            AppLog.e(TAG, any.getMessage());
        }
    }

    public static boolean useNewApproach() {
        MDMWrapper mdm = MDMWrapper.getInstance();
        String version = mdm.getServerVersion();
        // Versions are compared part by part as numbers, so "6.10" and "10.0" count as newer than
        // "6.08", and "6.07" and "6.7" as older.
        if (FCM.compareVersions(version.trim(), "6.08") >= 0) return true;
        return false;
    }
}
