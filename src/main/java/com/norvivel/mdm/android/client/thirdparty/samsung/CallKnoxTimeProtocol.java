/*
 * Applies NTP server settings through the Knox date-time policy when the function is updateServer.
 * The policy comes from the enterprise device manager. When the payload's transparency setting
 * says Knox is in use, the compatibility layer's version replaces it. Other function names leave
 * the call unchanged, and failures end as Exception or SevereException.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.datetime.NtpInfo;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxTimeProtocol extends Call {
    public CallKnoxTimeProtocol(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    @Override
    public Call execute() {
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = KNOX3.enterprise();
            DateTimePolicy policy = enterpriseDeviceManager.getDateTimePolicy();
            // The cast needs the payload to be a SafePayload; any other type throws
            // ClassCastException, which the catch turns into an Exception failure.
            if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
                policy = KnoxCompatibilityLayer.getDateTimePolicy(enterpriseDeviceManager.getDateTimePolicy(), this.getContext());
            }
            if (is("updateServer")) {
                // All six fields are read before setNtpInfo, so an exception while reading any of
                // them stops before the policy is changed.
                NtpInfo info = new NtpInfo(this.getContext());
                info.setServer(getS("server"));
                info.setTimeout(getI("timeout"));
                info.setMaxAttempts(getI("maxAttempts"));
                info.setPollingInterval(getI("pollingInterval"));
                info.setPollingIntervalShorter(getI("pollingIntervalShorter"));
                info.setTimeErrorThreshold(getI("timeErrorThreshold"));

                mustBeTrue(policy.setNtpInfo(info));
            }
        } catch (Exception e) {
            setFailure(ErrorTag.Exception, e.getMessage());
        } catch (Throwable t) {
            setFailure(ErrorTag.SevereException, t.getMessage());
        }
        return this;
    }
}
