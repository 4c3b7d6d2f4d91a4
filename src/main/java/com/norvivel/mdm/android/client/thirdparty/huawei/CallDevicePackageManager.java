/*
 * Adds package names to, or removes them from, the Huawei list behind the deactivate-MDM
 * restriction, choosing the action by the command name; any other name is reported as not
 * supported.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DevicePackageManager;
import com.huawei.android.app.admin.DeviceSettingsManager;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDevicePackageManager extends Call {
    public CallDevicePackageManager(Payload payload, JSONObject parameter, String call, JSONObject on) {
        super(payload, parameter, call, on);
    }

    public Call execute() {
        DevicePackageManager packageManager = new DevicePackageManager();
        // Names this app's device-admin receiver to the Huawei API.
        ComponentName component = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceSettingsManager per = new DeviceSettingsManager();

        if (is("addDisabledDeactivateMdmPackages")) {
            // The names come from the packageNames array parameter; nothing the API returns is
            // checked here.
            packageManager.addDisabledDeactivateMdmPackages(component, getStringArray("packageNames"));
        } else if (is("removeDisabledDeactivateMdmPackages")) {
            packageManager.removeDisabledDeactivateMdmPackages(component, getStringArray("packageNames"));
        } else {
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
            setFailure(Call.ErrorTag.UnknownFunction);
        }
        return this;
    }
}
