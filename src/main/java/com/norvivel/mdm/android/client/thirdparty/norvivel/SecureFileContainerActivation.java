/*
 * Stores a secure file container activation payload in the client database and reports the
 * outcome. execute upserts the params JSON under the key "standalone_sfc_activation", then sets
 * status "success". On failure, status is "Error" with the exception text in message. getResults
 * returns the object built by the latest execute.
 */
package com.norvivel.mdm.android.client.thirdparty.norvivel;

import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureFileContainerActivation {

    private final static String TAG = "SFC-ACT";
    private final JSONObject params;
    private JSONObject results = new JSONObject();

    public SecureFileContainerActivation(JSONObject params) {
        this.params = params;
    }

    public final void execute() {
        results = new JSONObject();
        try {
            if (MDMWrapper.VERBOSE) {
                // Logs the full payload only when MDMWrapper.VERBOSE is set.
                AppLog.d(TAG,"Storing activation:" + params.toString());
            }

            MDMWrapper.getInstance().getDB().upsert("standalone_sfc_activation",
                    new JSONCursor(params.toString()));

            results.put("status","success");

        } catch (Exception e) {
            MDMWrapper.traceException(e);
            try {
                results.put("status", "Error");
                results.put("message", e.toString());
            } catch (JSONException ignore) {}
        }
    }

    public final JSONObject getResults() {
        return results;
    }
}
