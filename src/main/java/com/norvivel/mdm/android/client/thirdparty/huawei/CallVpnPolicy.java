/*
 * Applies VPN profile commands on a Huawei device through DeviceVpnManager and picks the operation
 * by the call's function name. execute builds the device-admin component, then sets a profile
 * built from the call's parameters, deletes a profile by key, or records an unsupported-function
 * failure. The manager's boolean result is handed to mustBeTrue. The call returns itself, so the
 * caller reads the outcome from the same object.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DeviceVpnManager;
import com.huawei.android.app.admin.DeviceVpnProfile;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallVpnPolicy extends Call {

    public CallVpnPolicy(Payload payload, JSONObject json, String packageName, JSONObject params) {
        super(payload, json, packageName, params);
    }

    @Override
    public Call execute() {
        ComponentName componentName = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceVpnManager admin = new DeviceVpnManager();
        if (is("setBasicVpnProfile")) {
            mustBeTrue(admin.setVpnProfile(componentName, getBasicDeviceVpnProfile()));
        } else if (is("setAdvancedVpnProfile")) {
            mustBeTrue(admin.setVpnProfile(componentName, getAdvancedDeviceVpnProfile()));
        } else if (is("deleteProfile")) {
            mustBeTrue(admin.deleteVpnProfile(componentName, getS("key")));
        } else {
            // An unknown function sets both a failure tag on this call and a not-supported error
            // code on the payload the call was created with.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }

    private DeviceVpnProfile getBasicDeviceVpnProfile() {
        // The basic variant carries only the key; every other profile setting is left to this
        // one-argument constructor.
        return new DeviceVpnProfile(getS("key"));
    }

    private DeviceVpnProfile getAdvancedDeviceVpnProfile() {
        // Arguments are positional and must follow the constructor's parameter order: type is read
        // as an int, mppe as a boolean, and all the rest as strings.
        return new DeviceVpnProfile(getS("key"),
            getS("name"),
            getI("type"),
            getS("server"),
            getS("username"),
            getS("password"),
            getB("mppe"),
            getS("l2tpSecret"),
            getS("ipsecIdentifier"),
            getS("ipsecSecret"),
            getS("ipsecUserCert"),
            getS("ipsecCaCert"),
            getS("ipsecServerCert")
        );
    }
}
