/*
 * Turns the second SIM slot, or data on it, on or off through DeviceTelephonyManager, passing the
 * API's boolean result to mustBeTrue.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DeviceTelephonyManager;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDeviceTelephonyManager extends Call {
    public CallDeviceTelephonyManager(Payload payload, JSONObject parameter, String call, JSONObject on) {
        super(payload, parameter, call, on);
    }

    public Call execute() {
        ComponentName cn = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceTelephonyManager api = new DeviceTelephonyManager();
        if (is("setSlot2Disable")) {
            // The request gives enable but the API takes disable, so enable=false sends true and
            // turns slot 2 off.
            mustBeTrue(api.setSlot2Disable(cn, !getB("enable")));
        } else if (is("setSlot2DataDisable")) {
            mustBeTrue(api.setSlot2DataDisable(cn, !getB("enable")));
        } else {
            // Unknown names are marked UnknownFunction and get the not-supported error code.
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }
}
