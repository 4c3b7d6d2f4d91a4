/*
 * Runs Huawei phone restrictions: ending the current call, switching data roaming, and adding
 * numbers to an MDM number list. Unknown names get the not-supported code.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DevicePhoneManager;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallPhoneRestrictionPolicy extends Call {
    public CallPhoneRestrictionPolicy(Payload payload, JSONObject parameter, String call, JSONObject on) {
        super(payload, parameter, call, on);
    }

    public Call execute() {

        ComponentName mdmAdminCn = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DevicePhoneManager  ddm= new DevicePhoneManager();
        if (is("hangupCalling")) {
            // Takes no parameters, and nothing it returns is checked.
            ddm.hangupCalling(mdmAdminCn);
        } else if (is("setRoamingData")) {
            // The flag is negated into the disabled form: enable=true calls
            // setDataRoamingDisabled(false).
            mustBeTrue(ddm.setDataRoamingDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("addMdmNumberList")) {
            // The numbers arrive as one string that getArray turns into the list form the API
            // takes; blockMode, isOutgoing and isBlackList are passed through as read.
            mustBeTrue(ddm.addMdmNumberList(mdmAdminCn, getArray( getS("numbers")), getI("blockMode"), getB("isOutgoing"), getB("isBlackList")));
        } else {
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        return this;
    }
}
