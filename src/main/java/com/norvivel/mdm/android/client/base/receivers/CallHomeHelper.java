/*
 * Builds a small JSON status message and posts it to the mobile service endpoint. The two public
 * methods send the same fields, the last connection result and the last connection attempt time,
 * and differ only in the "action" value. Neither method lets an error reach its caller, because
 * every Throwable is caught and appended to the exception log.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.daemon.ConnectionStatusHelper;
import com.norvivel.mdm.android.client.helpers.ExceptionHelper;
import com.norvivel.mdm.android.client.ui.AntiDozeHelper;

import org.json.JSONObject;

public class CallHomeHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "CallHome";

    /**
     * Sends action "callingHome". A failure while building the JSON, resolving the endpoint or
     * posting the request is caught below, so the caller cannot tell whether the post succeeded.
     */
    public static void execute(Context context) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "callingHome");
            payload.put("lastConnection",
                    ConnectionStatusHelper.getLastConnectionResult());
            payload.put("attemptedAt",
                          AntiDozeHelper.getLastConnectionAttemptTime());
            // The body is the JSONObject serialized with toString, posted through the internal
            // web-service helper.
            WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(),
                    payload.toString());
        } catch (Throwable throwable) {
            ExceptionHelper.appendToLog(throwable);
        }
    }

    /**
     * Builds the same payload as execute, with the action set to "pong", and handles errors the
     * same way.
     */
    public static void ping(Context context) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "pong");
            payload.put("lastConnection",
                    ConnectionStatusHelper.getLastConnectionResult());
            payload.put("attemptedAt",
                    AntiDozeHelper.getLastConnectionAttemptTime());
            WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(),
                    payload.toString());
        } catch (Throwable throwable) {
            ExceptionHelper.appendToLog(throwable);
        }
    }
}
