/*
 * Answers fixed test actions without touching any device policy: ping returns pong, pang returns
 * pung, and hello returns the current time. Any other action fails as an unknown function with the
 * not-supported error code.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDebugPolicy extends Call {
    public CallDebugPolicy(Payload payload, JSONObject parameters, String action, JSONObject defaultValues) {
        super(payload, parameters, action, defaultValues);
    }

    @Override
    public Call execute() {
        if (is("ping")) {
            setSuccess("pong");
        } else if (is("pang")) {
            setSuccess("pung");
        } else if (is("hello")) {
            // The reply is "time=" followed by System.currentTimeMillis(), the milliseconds since
            // the Unix epoch.
            String sTime = "time=" + System.currentTimeMillis();
            setSuccess(sTime);
        } else {
            this.setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        return this;
    }
}
