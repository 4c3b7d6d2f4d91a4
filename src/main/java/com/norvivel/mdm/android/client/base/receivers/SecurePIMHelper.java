package com.norvivel.mdm.android.client.base.receivers;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.io.UnsupportedEncodingException;

/**
 * Inventory part of the secure-PIM integration, the twin of KioskHelper.addToInventory: the state
 * that the secure-PIM app last reported (stored under "securepim::RemotePayloadState") is sent as
 * "securepim_state".
 */
public class SecurePIMHelper {

    private static final String PREFIX = "securepim::";

    public static void addToInventory(HTTPURLParameter parameter) throws UnsupportedEncodingException {
        String state = MDMWrapper.getInstance().getDB().getString(
                PREFIX + Constants.Keys.RemotePayloadState, null);
        if (state != null) {
            parameter.addParameter("securepim_state", state);
        }
    }
}
