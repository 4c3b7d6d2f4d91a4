/*
 * Records the factory reset protection policy for mdmComponent as a nested
 * "factoryResetProtectionPolicy" object whose status is policy_found, no_policy or not_available,
 * together with the required and running SDK levels.
 */
package com.norvivel.mdm.android.client.helpers;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.ComponentName;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class FRP {
    public static void add(JSONObject inventory, DevicePolicyManager devicePolicyManager, ComponentName mdmComponent) {
        try {
            JSONObject frpInfo = new JSONObject();
            // On SDK 29, for example, status is "not_available", sdk_required is 30 and
            // sdk_available is 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                FactoryResetProtectionPolicy frpPolicy = devicePolicyManager.getFactoryResetProtectionPolicy(mdmComponent);
                if (frpPolicy != null) {
                    frpInfo.put("enabled", frpPolicy.isFactoryResetProtectionEnabled());
                    
                    JSONArray accounts = new JSONArray();
                    for (String account : frpPolicy.getFactoryResetProtectionAccounts()) {
                        accounts.put(account);
                    }
                    frpInfo.put("accounts", accounts);
                    frpInfo.put("status", "policy_found");
                } else {
                    frpInfo.put("status", "no_policy");
                }
            } else {
                frpInfo.put("status", "not_available");
            }
            
            frpInfo.put("sdk_required", Build.VERSION_CODES.R);
            frpInfo.put("sdk_available", Build.VERSION.SDK_INT);

            // The object is put last, so a throw earlier, for example from the policy query, drops
            // the whole key rather than leaving a partial entry.
            inventory.put("factoryResetProtectionPolicy", frpInfo);
        } catch (Throwable e) {
        }
    }

}
