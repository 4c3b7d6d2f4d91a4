/*
 * Handles the Knox FOTA command requestUpdate by storing the enable parameter as the KnoxFOTA
 * policy through PolicyHelper and reporting success. Any other function name fails as
 * UnknownFunction and sets the operation-not-supported error code on the payload.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import org.json.JSONObject;

public class CallEnterpriseFOTA extends Call {
    private final static String TAG = Constants.TAG_PREFFIX + "ELM";

    public CallEnterpriseFOTA(Payload payload, JSONObject macros, String module, JSONObject call) {
        super(payload, macros, module, call);
    }

    @Override
    public Call execute() throws Exception {
        if (is("requestUpdate")) {
            PolicyHelper.setPolicy(
                    Constants.PolicyType.KnoxFOTA,
                    getB("enable")
            );

            setSuccess(null);
        } else {
            // The error code is set on the shared payload in addition to the failure on this call.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        return this;
    }

    /**
     * A knoxLicense parameter, when present, takes precedence. If it is empty, the method fails
     * with InvalidParameters without trying the key branch.
     */
    private Call reactivate() {
        if (contains("knoxLicense")) {
            if (getS("knoxLicense").length() > 0) {
                KnoxCompatibilityLayer.reactivateLicense(
                        getContext(),
                        getS("knoxLicense")
                );
                return setSuccess(null);
            }
        } else if (contains("key")) {
            SafeCompatibilityLayer.activateLicense(
                    getContext(),
                    getS("license")
            );
            return setSuccess(null);
        }
        return setFailure(ErrorTag.InvalidParameters);
    }
}
