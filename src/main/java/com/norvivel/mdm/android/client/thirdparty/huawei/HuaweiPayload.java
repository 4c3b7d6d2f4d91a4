/*
 * Routes a device-management command to the Huawei call class for its target package name. process
 * records the current package on this payload, compares the name case-insensitively against a
 * fixed set of Android enterprise and Huawei admin names, then builds the matching Call, executes
 * it and returns the executed call. Several names share one handler, for example the email and
 * Exchange policies. A name with no match yields null.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.Context;

import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class HuaweiPayload extends Payload {
    public HuaweiPayload(Context context, JSONObject json, MDMWrapper wrapper) {
        super(context, json, wrapper);
    }

    @Override
    public Call process(JSONObject payload, String packageName, String function, JSONObject params) throws Exception {
        // Stored on the payload before any call is created or executed.
        setCurrentPackage(packageName);
        AppLog.i(TAG, "At HUAWEI Payload: " + packageName +"," + function);
        // A null packageName throws NullPointerException at this first comparison, and the
        // exception leaves process through its throws clause. The names checked are all distinct,
        // so the order of the checks does not change which handler is chosen.
        if ( packageName.equalsIgnoreCase("android.app.enterprise.RestrictionPolicy")) {
            // Each call takes this payload, the command JSON, the function name in the third
            // constructor slot (the one the Call constructor calls packageName), and the
            // parameters.
            return new CallRestrictionPolicy(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("android.app.enterprise.ApplicationPolicy")) {
            return new CallApplicationPolicy(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("android.app.enterprise.EmailPolicy") ||
                packageName.equalsIgnoreCase("android.app.enterprise.ExchangeAccountPolicy")) {
            // Both the email policy and the Exchange account policy names go to the same email
            // manager call.
            return new CallDeviceEmailManager(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("android.app.enterprise.WifiPolicy")) {
            return new CallWifiPolicy(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("android.app.enterprise.RoamingPolicy")  ||
                packageName.equalsIgnoreCase("android.app.enterprise.PhoneRestrictionPolicy")) {
            // Roaming and phone-restriction commands share one telephony restriction handler.
            return new CallPhoneRestrictionPolicy(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("android.app.enterprise.ApnSettingsPolicy")) {
            return new CallApnSettingsPolicy(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("com.huawei.android.app.admin.DevicePackageManager")) {
            return new CallDevicePackageManager(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("android.app.enterprise.VpnPolicy")) {
            return new CallVpnPolicy(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("android.app.enterprise.LocationPolicy") ||
                packageName.equalsIgnoreCase("com.huawei.android.app.admin.DeviceControlManager") ||
                packageName.equalsIgnoreCase("android.app.enterprise.SecurityPolicy"))  {
            // Location, device-control and security policy names all map to the device control
            // manager call.
            return new CallDeviceControlManager(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("android.app.enterprise.PasswordPolicy")) {
            return new CallDevicePasswordManager(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("com.huawei.android.app.admin.DeviceBluetoothManager")) {
            return new CallDeviceBluetoothManager(this, payload, function, params).execute();
        } else if ( packageName.equalsIgnoreCase("com.huawei.android.app.admin.DeviceTelephonyManager")) {
            return new CallDeviceTelephonyManager(this, payload, function, params).execute();
        }
        // Returned for any package not listed above, so callers must expect null rather than a
        // failed call.
        return null;
    }
}
