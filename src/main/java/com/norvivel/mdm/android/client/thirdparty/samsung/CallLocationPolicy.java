/*
 * Runs location commands on the Knox location policy: allowing GPS state changes, setting a named
 * provider's state, starting GPS, or logging every provider name. When the payload's transparency
 * setting says Knox is in use, the compatibility layer wraps the policy first. Unrecognised
 * function names leave the call unchanged.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.location.LocationPolicy;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

import java.util.List;

public class CallLocationPolicy extends Call {
    public CallLocationPolicy(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    @Override
    public Call execute() {
        try {
            LocationPolicy locationPolicy = KNOX3.enterprise().getLocationPolicy();
            if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
                locationPolicy = KnoxCompatibilityLayer.getLocationPolicy(locationPolicy, this.getContext());
            }
            if (is("setGPSStateChangeAllowed")) {
                boolean enable = getB("enable");
                boolean status = locationPolicy.setGPSStateChangeAllowed(enable);
                mustBeTrue(status);
            } else if (is("setLocationProviderState")) {
                boolean status = locationPolicy.setLocationProviderState(
                        getS("provider"),
                        getB("enable")
                );
                mustBeTrue(status);
            } else if (is("startGPS")) {
                boolean status = locationPolicy.startGPS(getB("enable"));
                mustBeTrue(status);
            } else if (is("showProviders")) {
                // Providers are only written to the log, one info line each; nothing is set as the
                // call's result.
                List<String> providers = locationPolicy.getAllLocationProviders();
                for (String provider : providers) {
                    AppLog.i(TAG, "location provider:" + provider);
                }
            }
        } catch (Throwable t) {
            // A single catch covers everything, so ordinary exceptions are tagged SevereException
            // as well. toString keeps the exception class name next to the message.
            setFailure(ErrorTag.SevereException, t.toString());
        }
        return this;
    }
}
