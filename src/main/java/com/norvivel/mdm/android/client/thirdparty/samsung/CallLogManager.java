/*
 * Rejects every log manager function as unsupported. It sets the UnknownFunction tag and the
 * not-supported error code before returning the call.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallLogManager extends Call {
    public CallLogManager(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    @Override
    public Call execute() {
        // No log manager function is supported
        setFailure(ErrorTag.UnknownFunction);
        getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        return this;
    }

    private int enableOrDisable(int type, boolean enable) {
        return 0;
    }
}
