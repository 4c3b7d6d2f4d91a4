/*
 * Handles every SSO policy function the same way: it records a NoSuchMethodError failure and
 * returns the call without calling any Knox API.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallKnoxEnterpriseSSOPolicy extends Call {
    public CallKnoxEnterpriseSSOPolicy(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    @Override
    public Call execute() {
        this.setFailure(ErrorTag.NoSuchMethodError);
        return this;
    }
}
