/*
 * Turns a device-readiness setting on or off by storing the command's parameters as text under one
 * key in the MDM database, or by removing that key. Any other function fails as unsupported.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;

import org.json.JSONObject;

public class CallManagedUsers extends Call {
    private static final String TAG = Constants.TAG_PREFFIX + "CMU";
    private static final String DEVICE_READYNESS = "device_readyness";

    public CallManagedUsers(Payload payload, JSONObject object, String function, JSONObject parameters) {
        super(payload, object, function, parameters);
    }

    public static void onSuccessfullConnection() {

    }

    public static void recordAppInstalled(String packageName) {

    }

    public static void recordAppUninstalled(String packageName) {

    }

    @Override
    public Call execute() throws Exception {
        if (is("enable")) {

            // Replaces any earlier stored parameters with the full parameters object.
            MDM.DB().setString(DEVICE_READYNESS, this.getParameters().toString());
            this.setSuccess(null);
            return this;
        } else if (is("disable")) {

            MDM.DB().remove(DEVICE_READYNESS);
            this.setSuccess(null);
            return this;
        } else {
            // The call keeps code 410026, while the payload's code is overwritten with the
            // not-supported code.
            this.setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
            return this;
        }
    }

}
