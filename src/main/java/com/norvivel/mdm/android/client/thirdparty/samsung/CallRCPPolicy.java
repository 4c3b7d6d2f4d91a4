/*
 * Applies a Knox container RCP policy operation chosen by name. Only setAllowChangeDataSyncPolicy
 * is handled, and any other name records an UnknownFunction failure and an operation-not-supported
 * error code on the Payload.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.container.RCPPolicy;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallRCPPolicy extends Call {
    public CallRCPPolicy(Payload payload, JSONObject jo,String function,JSONObject action) {
        super(payload, jo,function, action);
    }

    @Override
    public Call execute() {
        RCPPolicy rcpPolicy = KNOX3.container().getRCPPolicy();

        if (is("setAllowChangeDataSyncPolicy")) {
            // Only one package name is read from "appNames" and wrapped in a one-element list,
            // because the Knox call takes a List. A value such as "com.example.mail" becomes a
            // list holding that single entry.
            String packageName = getS("appNames");
            String policy = getS("syncProperty");
            boolean enable = getB("value");
            List<String> packageNames = new ArrayList<String>();
            packageNames.add(packageName);
            mustBeTrue(rcpPolicy.setAllowChangeDataSyncPolicy(packageNames, policy, enable));
        } else {
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }
}
