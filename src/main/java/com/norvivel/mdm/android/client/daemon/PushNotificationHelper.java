package com.norvivel.mdm.android.client.daemon;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.ServerNotificationHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.NoSQLObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Push-side maintenance of the connection loop: the "Notifications" list shown to the user keeps
 * one entry per text, and command files handed over by the server function "runCommands" are run
 * once the loop is idle (WAIT_FOR_NEXT_CONNECTION), after the answer that carried them.
 */
public class PushNotificationHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "PNH";
    private static final String FILES = "pushCommandFiles";

    /**
     * Removes older "Notifications" entries whose body repeats a newer one. Only display
     * notifications carry a body; policy entries have none and are never duplicates.
     */
    public static void dedupe() {
        LinkedList<NoSQLObject> all = MDM.DB().getAll(Constants.NOTIFICATION_COLLECTION);
        if (all == null) {
            return;
        }
        Set<String> seen = new HashSet<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            NoSQLObject o = all.get(i);
            String body;
            try {
                body = new JSONObject(o.getValue()).optString("body");
            } catch (JSONException e) {
                body = o.getValue();
            }
            if (body.length() > 0 && !seen.add(body)) {
                MDM.DB().removeById(Constants.NOTIFICATION_COLLECTION, o.getId());
            }
        }
    }

    /**
     * Queues a command file: a JSON document {"commands": [...]} in the format of the enrolment
     * answer; a relative path is taken inside the app's files folder.
     */
    public static void run(String file) {
        MDM.DB().push(FILES, file, 0);
    }

    /**
     * Runs every queued command file through ServerNotificationHelper, then deletes it.
     */
    public static void execute(MDMWrapper wrapper) {
        NoSQLObject queued;
        while ((queued = wrapper.getDB().pull(FILES)) != null) {
            File file = new File(queued.getValue());
            if (!file.isAbsolute()) {
                file = new File(wrapper.getAppContext().getFilesDir(), queued.getValue());
            }
            try {
                JSONArray commands = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8)).getJSONArray("commands");
                for (int i = 0; i < commands.length(); i++) {
                    JSONObject answer = ServerNotificationHelper.executeInSameThreadWithContext(
                            commands.getJSONObject(i), wrapper.getAppContext());
                    AppLog.i(TAG, file.getName() + " #" + i + ": " + answer);
                }
            } catch (Throwable t) {
                AppLog.w(TAG, "command file " + file + ": " + t.getMessage(), t);
            }
            file.delete();
        }
    }
}
