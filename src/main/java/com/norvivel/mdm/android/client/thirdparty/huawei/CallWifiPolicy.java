/*
 * Applies Wi-Fi policy commands on a Huawei device through DeviceWifiPolicyManager: adding SSIDs
 * to the blacklist, removing them, clearing it, and setting a minimum security level. execute
 * dispatches on the function name and hands each manager result to mustBeTrue. A thrown Exception
 * becomes an Exception failure carrying its message, and any other Throwable becomes a
 * SevereException failure, so execute itself does not throw. An unknown function only sets a
 * failure tag, with no payload error code.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DeviceWifiPolicyManager;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallWifiPolicy extends Call {

    public CallWifiPolicy(Payload payload,
                          JSONObject json,
                          String packageName,
                          JSONObject params) {
        super(payload, json, packageName, params);
    }
    /**
     * Level codes passed to setSecurityLevel. Several secType names share one code: LEAP and PWD
     * map to 4, FAST and PEAP to 5, and TLS, TTLS, SIM and AKA to 6.
     */
    private static final int SECURITY_LEVEL_OPEN     = 1;
    private static final int SECURITY_LEVEL_WEP      = 2;
    private static final int SECURITY_LEVEL_WPA      = 3;
    private static final int SECURITY_LEVEL_LEAP_PWD = 4;
    private static final int SECURITY_LEVEL_FAST_PEAP = 5;
    private static final int SECURITY_LEVEL_TLS      = 6;

    @Override
    public Call execute() {
        ComponentName componentName = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        AppLog.i(TAG, "executing API25 call:" + getFunction());
        try {
            DeviceWifiPolicyManager admin = new DeviceWifiPolicyManager();
            if (is("addWifiSsidsToBlackList")) {
                // The single "ssid" string goes through getArray to become the collection the
                // manager takes; removal below reads the same parameter.
                mustBeTrue(admin.addSSIDToBlackList(componentName, getArray(getS("ssid"))));
            } else if (is("removeWifiSsidsFromBlackList")) {
                mustBeTrue(admin.removeSSIDFromBlackList(componentName, getArray(getS("ssid"))));
            } else if (is("clearWifiSsidsFromBlackList")) {
                AppLog.i(TAG, "Calling the function from here");
                // Clearing differs from removal only in passing null instead of a parsed SSID
                // list.
                mustBeTrue(admin.removeSSIDFromBlackList(componentName, null));
            } else if (is("setMinimumRequiredSecurity")) {
                int level;
                String type = getS("secType");
                // String switch matching is case-sensitive: "wep" and "wpa" must be lowercase and
                // the rest uppercase, so "WEP" or "open" falls to the default level 1. A null
                // secType throws NullPointerException here, which the Exception handler below
                // turns into a failure.
                switch (type) {
                    case "wep": level = SECURITY_LEVEL_WEP; break;
                    case "wpa": level = SECURITY_LEVEL_WPA; break;
                    case "LEAP": level = SECURITY_LEVEL_LEAP_PWD; break;
                    case "PWD" : level = SECURITY_LEVEL_LEAP_PWD; break;
                    case "FAST" : level = SECURITY_LEVEL_FAST_PEAP; break;
                    case "PEAP" : level = SECURITY_LEVEL_FAST_PEAP; break;
                    case "TLS" : level = SECURITY_LEVEL_TLS; break;
                    case "TTLS" : level = SECURITY_LEVEL_TLS; break;
                    case "SIM" : level = SECURITY_LEVEL_TLS; break;
                    case "AKA" : level = SECURITY_LEVEL_TLS; break;
                    default: level = SECURITY_LEVEL_OPEN; break;
                }
                mustBeTrue(admin.setSecurityLevel(componentName, level));
            } else {
                setFailure(ErrorTag.UnknownFunction);
            }
        } catch (Exception exc) {
            // Checked and runtime exceptions end up here, after any partial work the manager may
            // already have done.
            setFailure(ErrorTag.Exception, exc.getMessage());
        } catch (Throwable tex) {
            // Errors and other non-Exception throwables are recorded at a higher severity instead
            // of propagating.
            setFailure(ErrorTag.SevereException, tex.getMessage());
        }
        return this;
    }
}
