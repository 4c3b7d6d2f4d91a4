/*
 * Handles a reduced form of the kiosk request protocol: only "isLocked" and "executeJson:" are
 * recognised, and both produce the same reply strings as KioskHelper. Any other request gives
 * "error:invalidRequest".
 */
package com.norvivel.mdm.android.client.base.receivers;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.filecommands.DocumentResult;
import com.norvivel.mdm.android.client.helpers.PayloadHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;

class KioskSettingHelper {
    /**
     * Holds its own copy of the kiosk key prefix. It must stay equal to KioskHelper.PREFIX for
     * isLocked to read the same stored payload.
     */
    private static final String PREFIX = "kioskv2::";

    public static String process(String request) {

        if (request.equals("isLocked")) {
            return isLocked();
        } else if (request.startsWith("executeJson:")) {
            // For "executeJson:{...}", the 12 prefix characters are removed and "{...}" is passed
            // on as the payload.
            return executeCommand(request.substring( "executeJson".length() + 1));

        }
        return "error:invalidRequest";

    }

    /**
     * Produces "success:<errorCode>:<body>", "error:empty" for a null result, or "error:" followed
     * by the Throwable's message.
     */
    private static String executeCommand(String json) {

        try {
            DocumentResult result = PayloadHelper.processJsonPayload(
                    MDMWrapper.getInstance(), json);
            if (result == null) {
                return "error:empty";
            }
            return "success:" + result.getErrorCode() + ":" + result.getBody();
        } catch (Throwable e) {
            return "error:" + e.getMessage();
        }
    }


    /**
     * Reports "success:false" only in the five listed states when a configuration payload is
     * stored. In every other case it reports "success:true".
     */
    private static String isLocked() {

        MDMWrapper.HiddenState state = MDMWrapper.getInstance().loadState();
        switch (state) {
            case CONNECTING:
            case OFFLINE:
            case WAITING_AFTER_CONNECTION_ERROR:
            case WAIT_FOR_NEXT_CONNECTION:
            case WITHOUT_NETWORK:
                String payload = MDMWrapper.getInstance().getDB().getString(
                        PREFIX + Constants.Keys.RemotePayload, null);

                return "success:" + (payload == null);
        }

        return "success:true";
    }


}
