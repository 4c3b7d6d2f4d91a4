/*
 * Creates, configures and removes enterprise billing profiles through the Knox billing policy. The
 * policy is wrapped by KnoxCompatibilityLayer when the payload's transparency settings ask for it.
 * setProfile creates the profile only if none exists under that name, then binds apps and sets
 * roaming and activation. removeProfile deletes a profile by name. Exceptions become failures
 * instead of leaving execute.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.billing.EnterpriseApn;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.billing.EnterpriseBillingProfile;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallBillingPolicy extends Call {
    public CallBillingPolicy(Payload payload, JSONObject parameters, String action, JSONObject defaultValues) {
        super(payload, parameters, action, defaultValues);
    }

    @Override
    public Call execute() {
        try {
            EnterpriseBillingPolicy billingPolicy = EnterpriseKnoxManager.getInstance(getContext()).getEnterpriseBillingPolicy();
            // The payload is cast to SafePayload, so any other payload type throws here and ends
            // in the Exception branch below. When the check passes, the wrapped policy serves
            // every action.
            if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
                billingPolicy = KnoxCompatibilityLayer.getBillingPolicy(billingPolicy, getContext());
            }

            if (is("setProfile")) {
                String profileName = getS("profileName");
                if (null == billingPolicy.getProfileDetails(profileName)) {
                    EnterpriseBillingProfile profile = new EnterpriseBillingProfile(profileName);

                    // Each entry of the apns array needs apn, mcc and mnc strings. A missing one
                    // throws JSONException, which ends the call as an Exception failure.
                    JSONArray array = getParameters().optJSONArray("apns");
                    ArrayList<EnterpriseApn> apns = new ArrayList<EnterpriseApn>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        EnterpriseApn apn = new EnterpriseApn(obj.getString("apn"), obj.getString("mcc"), obj.getString("mnc"));
                        apns.add(apn);
                    }
                    profile.addApnsToProfile(apns);
                    if (!billingPolicy.createProfile(profile)) {
                        setFailure(ErrorTag.BadRequest, "creation");
                        return this;
                    }
                }

                // All three settings steps run even after one of them fails, and each failing step
                // calls setFailure with its own detail. Success is set only when all three pass.
                boolean applied = true;
                if (!billingPolicy.bindAppsToProfile(profileName,getStringArray("apps"))) {
                    setFailure(ErrorTag.BadRequest, "apps");
                    applied = false;
                }

                if (!billingPolicy.allowRoaming(profileName, getB("roaoming"))) {
                    setFailure(ErrorTag.BadRequest, "roaming");
                    applied = false;
                }

                if (!billingPolicy.activateProfile(profileName, getB("activate"))) {
                    setFailure(ErrorTag.BadRequest, "activate");
                    applied = false;
                }

                if (applied) {
                    setSuccess(null);
                }

            } else if (is("removeProfile")) {
                mustBeTrue(billingPolicy.removeProfile(getS("profileName")));
            }
            return this;
        } catch (Exception sex) {
            setFailure(ErrorTag.Exception, sex.getMessage());
        } catch (Throwable thr) {
            setFailure(ErrorTag.SevereException, thr.getMessage());
        }
        return this;
    }
}
