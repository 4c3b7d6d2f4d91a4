/*
 * Parses a JSON payload and either hands it straight to the server notification handler when it
 * has a "type" but no "content", or pushes its "content" object as a document under its "name" and
 * returns the resulting DocumentResult. Null comes back both on the fire-and-forget route and on
 * any failure.
 */
package com.norvivel.mdm.android.client.helpers;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.ServerNotificationHelper;
import com.norvivel.mdm.android.client.filecommands.DocumentResult;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import org.json.JSONObject;

public class PayloadHelper {


    final private static String TAG = Constants.TAG_PREFFIX + "PYLH";


    public static DocumentResult processJsonPayload(MDMWrapper wrapper, final String payload) {
        JSONObject psob;
        try {
            psob = new JSONObject(payload);
            // A payload with neither key takes the document branch and fails at getJSONObject,
            // landing in the catch and returning null.
            if ((!psob.has("content")) && psob.has("type")) {
                AppLog.w(TAG, "Executing in fire and forget mode");
                ServerNotificationHelper.executeInSameThread(psob);
            } else {
                // optString yields an empty name when the key is missing.
                String name = psob.optString("name");
                JSONObject psk = psob.getJSONObject("content");
                StringBuffer payloadContent = new StringBuffer(psk.toString());
                DocumentResult documentResult = wrapper.pushDocument(name, 0, payloadContent);
                if (MDMWrapper.VERBOSE) {
                    AppLog.d(TAG, "processJsonPayload returned: " + documentResult.getErrorCode() + "=>" + documentResult.getBody());
                }
                return documentResult;

            }
        } catch (Throwable e) {
            AppLog.w(TAG, "Invalid payload starting by { => " + payload);
            AppLog.e(TAG, "Error:" + e.getMessage(), e);
        }

        return null;


    }
}
