package com.norvivel.mdm.android.client.thirdparty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of an operation that ends outside the call that started it (a licence activation whose
 * answer arrives by broadcast), as AsyncOperationsHelper records it.
 */
public class AsyncOperation {

    public enum Type {
        SafeLicenseActivation,
        KnoxLicenseActivation
    }

    private final Type type;
    private final boolean success;
    private final int errorCode;
    private final long at;

    AsyncOperation(Type type, boolean success, int errorCode) {
        this.type = type;
        this.success = success;
        this.errorCode = errorCode;
        this.at = System.currentTimeMillis();
    }

    JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", type.name());
        o.put("status", success ? "success" : "error");
        o.put("errorCode", errorCode);
        o.put("at", at);
        return o;
    }
}
