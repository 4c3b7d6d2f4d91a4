/*
 * JSON object that also carries row metadata (id, key, timestamps and status) as plain Java
 * fields. These fields sit outside the JSON content, so toString leaves them out, while toTrace
 * prints them next to the JSON.
 */
package com.norvivel.mdm.android.client.base.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCursor extends JSONObject {
    public long _id;
    public String _key;
    public long _created_at;
    public long _updated_at;
    public int _status;

    public JSONCursor(String s) throws JSONException {
        super(s);
    }

    public JSONCursor() {
    }

    /**
     * Wraps the given object under the single key value instead of copying its entries. A failed
     * put only prints the stack trace and leaves the object empty.
     */
    public JSONCursor(JSONObject j){
        try {
            put("value", j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps an array the same way, and returns null for null input or for a failed put.
     */
    public static JSONCursor fromArray(JSONArray j){
        if (j == null){
            return null;
        }
        JSONCursor fake = new JSONCursor();
        try {
            fake.put("value", j);
            return fake;
        } catch (JSONException e) {
            return null;
        }
    }

    public String toTrace() {
        return "JSONCursor(" +
                "id=" + _id +
                ";key=" + _key +
                ";created_at=" + _created_at +
                ";status=" + _status +
                ";json=" + super.toString() +
                ')';
    }
}
