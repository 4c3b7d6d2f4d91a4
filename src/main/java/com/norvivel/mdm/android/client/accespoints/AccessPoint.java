/*
 * Wraps one access point: an id and a prompt plus an APNPayload, built either from a JSONCursor
 * event or later from an APN string through parse.
 */
package com.norvivel.mdm.android.client.accespoints;

import com.norvivel.mdm.android.client.base.data.JSONCursor;

public class AccessPoint {

    private final String id;
    private final String prompt;
    private APNPayload payload;

    public AccessPoint(String id, String prompt) {
        this.id = id;
        this.prompt = prompt;
    }

    public AccessPoint(JSONCursor event) {
        this.id = event.optString("index");
        this.prompt = event.optString("prompt");
        payload = new APNPayload(event);
    }

    /**
     * Replaces the payload with one built from the APN string; on any exception it prints the
     * trace, returns false and keeps the previous payload.
     */
    public boolean parse(String apn) {
        try {
            payload = APNPayload.createInstance(apn);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null or non-numeric id yields -1 instead of throwing.
     */
    public int getIndex() {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "AccessPoint(" + payload + ")";
    }

    public APNPayload getPayload() {
        return payload;
    }

    public Object getPrompt() {
        return prompt;
    }
}
