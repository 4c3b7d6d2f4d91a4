package com.norvivel.mdm.android.client.documents;

import com.google.firebase.messaging.FirebaseMessaging;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns on automatic Firebase Cloud Messaging initialization and reports success, or the
 * exception, as a JSON status string.
 */
class PushCommandActivation {
    private static final String TAG = Constants.TAG_PREFFIX + "PCACT";
    /**
     * Always 0, and Document copies it as the error code for push activation, so failures show
     * only in the report.
     */
    final int errorCode = 0;
    private final JSONObject _results;

    public PushCommandActivation(MDMWrapper wrapper, JSONObject jsonObject) {
        _results = new JSONObject();
    }

    public String execute() {
        try {
            // Success is written first and is overwritten with "error" if enabling auto-init
            // throws.
            _results.put("status", "success");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
            try {
                _results.put("status", "error");
                _results.put("message", e.toString());
            } catch (JSONException f) {
            }
        }
        return _results.toString();
    }


}
