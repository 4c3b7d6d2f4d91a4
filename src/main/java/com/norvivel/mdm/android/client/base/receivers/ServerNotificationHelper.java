package com.norvivel.mdm.android.client.base.receivers;

import android.app.Activity;
import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.documents.Document;
import com.norvivel.mdm.android.client.main.MDMRequest;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

/**
 * Runs what the server sends outside a connection (push messages, enrolment command lists).
 * A command with "content" (an object, or an array as android-enterprise-issue-command takes) is a
 * document named "name": a vendor payload ("afw", "generic-mdm", ...) runs its actions, any other
 * name runs as a Document. A command with only a "type" is a
 * request of that MDMRequest type: it is queued in "pushCommands" for the connection loop.
 */
public class ServerNotificationHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "SNH";

    public static void executeInSameThread(JSONObject command) {
        JSONObject answer = executeInSameThreadWithContext(command, ApplicationContext.getContext());
        AppLog.d(TAG, "executed: " + answer);
    }

    /**
     * Returns the command's answer: the payload results (with "name" and "errorCode"), the
     * Document report under "result", {"status":"queued"} for a queued request, or
     * {"status":"error","message"} when it failed. An Activity context is handed to the payload
     * as its calling activity.
     */
    public static JSONObject executeInSameThreadWithContext(JSONObject command, Context context) {
        JSONObject answer = new JSONObject();
        try {
            String name = command.optString("name");
            JSONObject content = command.optJSONObject("content");
            if (content == null && command.optJSONArray("content") == null) {
                MDMRequest.Type.valueOf(command.optString("type"));
                queue(command);
                answer.put("status", "queued");
                return answer;
            }
            MDMWrapper wrapper = MDMWrapper.getInstance();
            Payload payload = Payload.fromName(name, wrapper, content);
            if (payload != null) {
                payload.setMode(content.optString("mode", ""));
                payload.setTarget(content.optString("target", ""));
                if (context instanceof Activity) {
                    payload.setCallingActivity((Activity) context);
                }
                payload.execute();
                answer = payload.getResults();
                answer.put("errorCode", payload.getErrorCode());
            } else {
                JSONObject document = new JSONObject();
                document.put("document", command.get("content"));
                Document d = new Document(wrapper, name, document, 0);
                answer.put("result", d.execute());
                answer.put("errorCode", d.getErrorCode());
            }
            answer.put("name", name);
        } catch (Throwable t) {
            AppLog.w(TAG, "command failed: " + t.getMessage(), t);
            try {
                answer.put("status", "error");
                answer.put("message", String.valueOf(t.getMessage()));
            } catch (Throwable ignored) {
            }
        }
        return answer;
    }

    /**
     * A push message {"body", "type"}: a known MDMRequest type is queued for the connection loop;
     * any other message asks for a connection.
     */
    public static void process(JSONObject body, String type, Context context) {
        try {
            if (type != null) {
                MDMRequest.Type.valueOf(type);
                queue(body);
                return;
            }
        } catch (IllegalArgumentException e) {
            AppLog.i(TAG, "not a request type: " + type);
        }
        MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnGCMCommand, false);
    }

    private static void queue(JSONObject request) {
        MDM.DB().safePush(Constants.PUSH_COMMANDS_COLLECTION, request.toString(), 0);
        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnPushCommand);
    }
}
