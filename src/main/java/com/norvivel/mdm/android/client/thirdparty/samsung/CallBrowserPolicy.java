/*
 * Sets Knox browser switches from the enable parameter: autofill, cookies, forced fraud warnings,
 * JavaScript and popups. When the payload's transparency settings ask for it, the policy is first
 * wrapped by KnoxCompatibilityLayer. Each boolean result goes to mustBeTrue. Unknown actions fail
 * with the unknown-function tag and the not-supported error code.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.browser.BrowserPolicy;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallBrowserPolicy extends Call {
    public CallBrowserPolicy(Payload payload, JSONObject parameters, String action, JSONObject defaultValues) {
        super(payload, parameters, action, defaultValues);
    }

    @Override
    public Call execute() {
        // Nothing in this method catches exceptions, so a Throwable from the Knox library or from
        // the SafePayload cast leaves execute.
        BrowserPolicy browserPolicy = KNOX3.enterprise().getBrowserPolicy();
        if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
            browserPolicy = KnoxCompatibilityLayer.getBrowserPolicy(browserPolicy, getContext());
        }

        if (is("setAutoFillSetting")) {
            mustBeTrue(browserPolicy.setAutoFillSetting(getB("enable")));
        } else if (is("setCookiesSetting")) {
            mustBeTrue(browserPolicy.setCookiesSetting(getB("enable")));
        } else if (is("setForceFraudWarningSetting")) {
            mustBeTrue(browserPolicy.setForceFraudWarningSetting(getB("enable")));
        } else if (is("setJavaScriptSetting")) {
            mustBeTrue(browserPolicy.setJavaScriptSetting(getB("enable")));
        } else if (is("setPopupsSetting")) {
            mustBeTrue(browserPolicy.setPopupsSetting(getB("enable")));
        } else {
            this.setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        return this;
    }

}
