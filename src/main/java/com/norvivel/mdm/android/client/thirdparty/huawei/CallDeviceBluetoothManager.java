/*
 * Applies one Huawei Bluetooth device policy, adding the devices parameter to, or removing it
 * from, the blacklist or whitelist according to the function name. Each list call's boolean result
 * goes to mustBeTrue. A function name that matches no branch fails as unknown, with an
 * operation-not-supported code.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DeviceBluetoothManager;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDeviceBluetoothManager extends Call
{
    public CallDeviceBluetoothManager(Payload p, JSONObject json, String t, JSONObject params) {
        super(p,json, t, params);
    }

    @Override
    public Call execute()
    {
        {
            // The admin component is the first argument of every DeviceBluetoothManager call.
            ComponentName cn = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
            DeviceBluetoothManager bt = new DeviceBluetoothManager();

            if (is("addBluetoothDevicesToBlackList")) {
                // getArray turns the devices string into a list, and all four branches use the
                // same conversion.
                boolean ev = bt.addBluetoothDevicesToBlackList(cn, getArray(getS("devices")));
                this.mustBeTrue(ev);
            } else if (is("addBluetoothDevicesToWhiteList")) {
                boolean ev = bt.addBluetoothDevicesToWhiteList(cn, getArray(getS("devices")));
                this.mustBeTrue(ev);
            } else if (is("removeBluetoothDevicesFromBlackList")) {
                boolean ev = bt.removeBluetoothDevicesFromBlackList(cn, getArray(this.getS("devices")));
                this.mustBeTrue(ev);
            } else if (is("removeBluetoothDevicesFromWhiteList")) {
                boolean ev = bt.removeBluetoothDevicesFromWhiteList(cn, getArray(getS("devices")));
                this.mustBeTrue(ev);
            } else {
                getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
                this.setFailure(Call.ErrorTag.UnknownFunction);
            }
        }
        return this;
    }
}
