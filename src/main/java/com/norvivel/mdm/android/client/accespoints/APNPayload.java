package com.norvivel.mdm.android.client.accespoints;

import com.norvivel.mdm.android.client.base.data.JSONCursor;

/**
 * The definition of an access point as the server sends it: "command_id|access_point", the id of
 * the command that asked for it and the access point itself. A stored row (apn_policies) holds
 * the same two values under the keys "command_id" and "access_point".
 */
public class APNPayload {

    private final String commandId;
    private final String accessPoint;

    public APNPayload(JSONCursor event) {
        this(event.optString("command_id"), event.optString("access_point"));
    }

    private APNPayload(String commandId, String accessPoint) {
        this.commandId = commandId;
        this.accessPoint = accessPoint;
    }

    /**
     * Splits at the first '|'. Throws IllegalArgumentException when there is no separator or either
     * side is empty.
     */
    public static APNPayload createInstance(String value) {
        int bar = value == null ? -1 : value.indexOf('|');
        if (bar <= 0 || bar == value.length() - 1) {
            throw new IllegalArgumentException("Invalid access point: " + value);
        }
        return new APNPayload(value.substring(0, bar), value.substring(bar + 1));
    }

    @Override
    public String toString() {
        return commandId + "|" + accessPoint;
    }
}
