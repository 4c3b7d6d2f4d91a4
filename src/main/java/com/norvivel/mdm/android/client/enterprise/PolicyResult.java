/*
 * An immutable record of one policy field's outcome: success, an error that needs Lollipop, or
 * another error, with an optional cause. toJSON writes it as "field" and "type", plus "exception"
 * only when a cause exists.
 */
package com.norvivel.mdm.android.client.enterprise;

import org.json.JSONException;
import org.json.JSONObject;

class PolicyResult {

    public enum Type { Success, ErrorRequiresLollipop, Error }

    private final String field;
    private final Type type;
    private final Throwable exception;

    public PolicyResult(String field,
                        Type type,
                        Throwable throwable  ) {
        this.field = field;
        this.type = type;
        this.exception = throwable;
    }

    public PolicyResult(String field,
                        Type type  ) {
        this.field = field;
        this.type = type;
        this.exception = null;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("field", field);
        payload.put("type", type);
        // Stores only Throwable.toString(), the class name and message, never the stack trace.
        if (exception!=null) {
            payload.put("exception", exception.toString());
        }
        return payload;
    }

}
