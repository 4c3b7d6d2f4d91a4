/*
 * Collects device policy state into an inventory JSON object, one boolean key per query. Each
 * query runs in its own try block that swallows any Throwable, so a query the platform lacks or
 * refuses leaves out only its own key while the rest still run. Some queries are gated on the SDK
 * level; the ungated ones rely on the catch alone.
 */
package com.norvivel.mdm.android.client.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;

import org.json.JSONObject;

public class DevicePolicyManagerHelper {
    /**
     * Mutates inventory in place and returns nothing, so a caller learns that a query was skipped
     * only from the missing key.
     */
    public static void add(JSONObject inventory, DevicePolicyManager devicePolicyManager, ComponentName mdmComponent) {

        try {
            // Below Android 14 the key is omitted rather than written as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                inventory.put("isDeviceFinanced", devicePolicyManager.isDeviceFinanced());
            }
        } catch (Throwable e) {
        }


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                inventory.put("isDeviceIdAttestationSupported", devicePolicyManager.isDeviceIdAttestationSupported());
            }
        } catch (Throwable e) {
        }


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                inventory.put("isEphemeralUser", devicePolicyManager.isEphemeralUser(mdmComponent));
            }
        } catch (Throwable e) {
        }


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                inventory.put("isLogoutEnabled", devicePolicyManager.isLogoutEnabled());
            }
        } catch (Throwable e) {
        }


        try {
            // No SDK gate here: any exception from the call just leaves this key out of the
            // inventory.
            inventory.put("isMasterVolumeMuted", devicePolicyManager.isMasterVolumeMuted(mdmComponent));
        } catch (Throwable e) {
        }


        try {
            inventory.put("isNetworkLoggingEnabled", devicePolicyManager.isNetworkLoggingEnabled(mdmComponent));
        } catch (Throwable e) {
        }


        try {
            inventory.put("isSecurityLoggingEnabled", devicePolicyManager.isSecurityLoggingEnabled(mdmComponent));
        } catch (Throwable e) {
        }


        try {
            inventory.put("isAdminActive", devicePolicyManager.isAdminActive(mdmComponent));
        } catch (Throwable e) {
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                inventory.put("isOrganizationOwnedDeviceWithManagedProfile", devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile());
            }
        } catch (Throwable e) {
        }

        try {
            inventory.put("isResetPasswordTokenActive", devicePolicyManager.isResetPasswordTokenActive(mdmComponent));
        } catch (Throwable e) {
        }

    }

}
