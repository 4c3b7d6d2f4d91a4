/*
 * Applies Huawei password-policy settings and accepts two command names for each: a policy-style
 * name and the API method's own name. Both names read the same parameter key, so the key does not
 * change with the name used. Only the echo setting passes its boolean result to mustBeTrue;
 * nothing returned by the length and timeout setters is checked.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DevicePasswordManager;
import com.huawei.android.app.admin.DeviceSettingsManager;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDevicePasswordManager extends Call {
    public CallDevicePasswordManager(Payload payload, JSONObject parameter, String call, JSONObject on) {
        super(payload, parameter, call, on);
    }

    public Call execute() {

        ComponentName mdmAdminCn = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DevicePasswordManager pm = new DevicePasswordManager();
        DeviceSettingsManager psm = new DeviceSettingsManager();

        // Both names read the key maximumNumericSequenceLength, so a caller using
        // setPasswordNumSequenceMaxLength must still send that key.
        if (is("maximumNumericSequenceLength") ||  is("setPasswordNumSequenceMaxLength") ) {
            pm.setPasswordNumSequenceMaxLength(mdmAdminCn, getI("maximumNumericSequenceLength"));
        } else if (is("maximumCharacterOccurrences") || is("setPasswordRepeatMaxLength")) {
            pm.setPasswordRepeatMaxLength(mdmAdminCn, getI("maximumCharacterOccurrences"));
        } else if (is("setPasswordChangeTimeout") || is("setPasswordChangeExtendTime")) {
            // The timeout is read as a long from the timeout key for either name.
            pm.setPasswordChangeExtendTime(mdmAdminCn, getL("timeout"));
        } else if (is("passwordVisibilityEnabled") || is("setEchoPasswordDisabled") ) {
            // Visibility is the inverse of echo-disabled: passwordVisibilityEnabled=true passes
            // false, which leaves password echo on.
            mustBeTrue(psm.setEchoPasswordDisabled(mdmAdminCn, !getB("passwordVisibilityEnabled")));
        } else {
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
            setFailure(Call.ErrorTag.UnknownFunction);
        }
        return this;
    }
}
