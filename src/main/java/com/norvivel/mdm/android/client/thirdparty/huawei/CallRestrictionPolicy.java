/*
 * Maps device-restriction commands onto Huawei admin managers, plus the platform
 * DevicePolicyManager for the camera and WifiManager reflection for Wi-Fi tethering. execute
 * builds every manager up front, and the first is() match then picks a single branch. Setters turn
 * the request's enable or allow flag into the API's disabled flag by negation, and getters negate
 * the API's disabled answer back before handing it to returnBoolean. Some setters pass their
 * boolean result to mustBeTrue and others ignore what the API returns. Unmatched names get the
 * not-supported code and an UnknownFunction failure.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.wifi.WifiManager;

import com.huawei.android.app.admin.DeviceCameraManager;
import com.huawei.android.app.admin.DeviceRestrictionManager;
import com.huawei.android.app.admin.DeviceSettingsManager;
import com.huawei.android.app.admin.DeviceVpnManager;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class CallRestrictionPolicy extends Call {
    public CallRestrictionPolicy(Payload payload, JSONObject parameter, String call, JSONObject on) {
        super(payload, parameter, call, on);
    }

    public Call execute() {

        // "device_policy" is the value of Context.DEVICE_POLICY_SERVICE; this manager is used only
        // by setCameraState.
        DevicePolicyManager localDevicePolicyManager = (DevicePolicyManager)getContext().getSystemService("device_policy");
        ComponentName mdmAdminCn = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        // drm carries most toggles and queries, per the settings-style switches, cdm video
        // recording and dvm VPN; all four are created on each call, though each branch uses at
        // most one of them.
        DeviceRestrictionManager drm = new DeviceRestrictionManager();
        DeviceSettingsManager per = new DeviceSettingsManager();
        DeviceCameraManager cdm = new DeviceCameraManager();
        DeviceVpnManager dvm = new DeviceVpnManager();
        if (is("setMicrophoneState")) {
            // Setters negate the flag: enable=true calls setMicrophoneDisabled(false) and
            // enable=false calls it with true, and mustBeTrue receives the API's boolean result.
            mustBeTrue(drm.setMicrophoneDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setUsbMediaPlayerAvailability")) {
            // This command drives the USB data switch, and like the other drm setters without
            // mustBeTrue, its result is not checked.
            drm.setUSBDataDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setUsbDebuggingEnabled")) {
            // setUsbDebuggingEnabled and setAdbState both call setAdbDisabled, so either name
            // changes the same setting.
            drm.setAdbDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setScreenCapture")) {
            mustBeTrue(drm.setScreenCaptureDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setWiFiState")) {
            drm.setWifiDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setBluetoothState")) {
            drm.setBluetoothDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setEnableNFC")) {
            drm.setNFCDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setHomeKeyState")) {
            drm.setHomeButtonDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setClipboardEnabled")) {
            mustBeTrue(drm.setClipboardDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setWiFiApState")) {
            drm.setWifiApDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setExternalStorageState")) {
            drm.setExternalStorageDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setDataConnectivityState")) {
            drm.setDataConnectivityDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setVoiceState")) {
            drm.setVoiceDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setSMSState")) {
            drm.setSMSDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("allowStatusBarExpansion")) {
            // allowStatusBarExpansion still reads the enable key, not allow.
            drm.setStatusBarExpandPanelDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setSafeModeState")) {
            drm.setSafeModeDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setAdbState")) {
            drm.setAdbDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("allowUsbHostStorage")) {
            // This branch and allowMultipleUsers read the allow key instead of enable, so those
            // requests must carry allow.
            drm.setUSBOtgDisabled(mdmAdminCn, !getB("allow"));
        } else if (is("setGPSState")) {
            drm.setGPSDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setTaskButtonState")) {
            drm.setTaskButtonDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("allowMultipleUsers")) {
            // Adding users is a DeviceSettingsManager setting rather than a
            // DeviceRestrictionManager one, and its result goes to mustBeTrue.
            mustBeTrue(per.setAddUserDisabled(mdmAdminCn, !getB("allow")));
        } else if (is("setBackButtonState")) {
            drm.setBackButtonDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setSystemBrowserState")) {
            drm.setSystemBrowserDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setSettingsApplicationState")) {
            drm.setSettingsApplicationDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setGooglePlayStoreState")) {
            drm.setGooglePlayStoreDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setSystemUpdateState")) {
            drm.setSystemUpdateDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setGoogleAccountState")) {
            drm.setGoogleAccountDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setGoogleAccountAutoSyncState")) {
            drm.setGoogleAccountAutoSyncDisabled(mdmAdminCn, !getB("enable"));
        } else if (is("setBluetoothTethering")) {
            // Bluetooth tethering and the settings-manager switches that follow, except
            // setWifiTethering, check their result with mustBeTrue.
            mustBeTrue(per.setBluetoothTetheringDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setTimeAndDateSet")) {
            mustBeTrue(per.setTimeAndDateSetDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setGoogleBackupRestore")) {
            mustBeTrue(per.setGoogleBackupRestoreDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setTethering")) {
            mustBeTrue(per.setAllTetheringDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setUsbTethering")) {
            mustBeTrue(per.setUSBTetheringDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setWifiTethering")) {
            // Wi-Fi tethering uses no Huawei call; the enable flag goes to the reflective helper
            // below without negation.
            setWifiTetheringEnabled(getB("enable"));
        } else if (is("setNetworkLocation")) {
            mustBeTrue(per.setNetworkLocationDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setUnknownSourceAppInstallDisabled")) {
            mustBeTrue(per.setUnknownSourceAppInstallDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setRestoreFactoryDisabled")) {
            mustBeTrue(per.setRestoreFactoryDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setWIFIeditDisabled")) {
            mustBeTrue(per.setWIFIeditDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setForceStopSystemSignatureAppDisabled")) {
            mustBeTrue(per.setForceStopSystemSignatureAppDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("setCameraState")) {
            // The camera uses the platform DevicePolicyManager with the component from
            // MDMDeviceAdminReceiver.getComponentName rather than mdmAdminCn; setCameraDisabled
            // returns void, so success is set explicitly on the next line.
            localDevicePolicyManager.setCameraDisabled(MDMDeviceAdminReceiver.getComponentName(getContext()),!getB("enable"));
            setSuccess(null);
        } else if (is("allowVideoRecord")) {
            // Video recording and VPN use their own Huawei managers, cdm and dvm.
            mustBeTrue(cdm.setVideoDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("allowVpn")) {
            mustBeTrue(dvm.setVpnDisabled(mdmAdminCn, !getB("enable")));
        } else if (is("isMicrophoneEnabled")) {
            // Getters invert the API answer: if isMicrophoneDisabled returns true, returnBoolean
            // gets false.
            returnBoolean(!drm.isMicrophoneDisabled(mdmAdminCn));
        } else if (is("isUsbMediaPlayerAvailable")) {
            returnBoolean(!drm.isUSBDataDisabled(mdmAdminCn));
        } else if (is("isScreenCaptureEnabled")) {
            returnBoolean(!drm.isScreenCaptureDisabled(mdmAdminCn));
        } else if (is("isWiFiEnabled")) {
            returnBoolean(!drm.isWifiDisabled(mdmAdminCn));
        } else if (is("isBluetoothEnabled")) {
            returnBoolean(!drm.isBluetoothDisabled(mdmAdminCn));
        } else if (is("isNFCEnabled")) {
            returnBoolean(!drm.isNFCDisabled(mdmAdminCn));
        } else if (is("isHomeKeyEnabled")) {
            returnBoolean(!drm.isHomeButtonDisabled(mdmAdminCn));
        } else if (is("isClipboardAllowed")) {
            returnBoolean(!drm.isClipboardDisabled(mdmAdminCn));
        } else if (is("isWiFiApEnabled")) {
            returnBoolean(!drm.isWifiApDisabled(mdmAdminCn));
        } else if (is("isExternalStorageEnabled")) {
            returnBoolean(!drm.isExternalStorageDisabled(mdmAdminCn));
        } else if (is("isDataConnectivityEnabled")) {
            returnBoolean(!drm.isDataConnectivityDisabled(mdmAdminCn));
        } else if (is("isVoiceEnabled")) {
            returnBoolean(!drm.isVoiceDisabled(mdmAdminCn));
        } else if (is("isSMSEnabled")) {
            returnBoolean(!drm.isSMSDisabled(mdmAdminCn));
        } else if (is("isStatusBarExpansionAllowed")) {
            returnBoolean(!drm.isStatusBarExpandPanelDisabled(mdmAdminCn));
        } else if (is("isSafeModeEnabled")) {
            returnBoolean(!drm.isSafeModeDisabled(mdmAdminCn));
        } else if (is("isAdbEnabled")) {
            returnBoolean(!drm.isAdbDisabled(mdmAdminCn));
        } else if (is("isUsbHostStorageEnabled")) {
            // Reads the OTG flag, the same one allowUsbHostStorage sets.
            returnBoolean(!drm.isUSBOtgDisabled(mdmAdminCn));
        } else if (is("isGPSEnabled")) {
            returnBoolean(!drm.isGPSDisabled(mdmAdminCn));
        } else if (is("isTaskButtonEnabled")) {
            returnBoolean(!drm.isTaskButtonDisabled(mdmAdminCn));
        } else if (is("isBackButtonEnabled")) {
            returnBoolean(!drm.isBackButtonDisabled(mdmAdminCn));
        } else if (is("isSystemBrowserEnabled")) {
            returnBoolean(!drm.isSystemBrowserDisabled(mdmAdminCn));
        } else if (is("isSettingsApplicationEnabled")) {
            returnBoolean(!drm.isSettingsApplicationDisabled(mdmAdminCn));
        } else if (is("isGooglePlayStoreEnabled")) {
            returnBoolean(!drm.isGooglePlayStoreDisabled(mdmAdminCn));
        } else if (is("isSystemUpdateEnabled")) {
            returnBoolean(!drm.isSystemUpdateDisabled(mdmAdminCn));
        } else if (is("isGoogleAccountEnabled")) {
            returnBoolean(!drm.isGoogleAccountDisabled(mdmAdminCn));
        } else if (is("isGoogleAccountAutoSyncEnabled")) {
            returnBoolean(!drm.isGoogleAccountAutoSyncDisabled(mdmAdminCn));
        } else if (is("isApplicationEnabled")) {
            // The only query that takes an argument: packageName is read from the request, and the
            // answer is negated like the others.
            returnBoolean(!drm.isApplicationDisabled(mdmAdminCn, getS("packageName")));
        } else if (is("isVpnAllowed")) {
            returnBoolean(!dvm.isVpnDisabled(mdmAdminCn));
        } else {
            // Any name not matched above is marked UnknownFunction and gets the not-supported
            // error code.
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        // Returns itself so the caller reads the outcome from this object.
        return this;
    }

    /**
     * Switches the Wi-Fi hotspot by reflection, since WifiManager's setWifiApEnabled is not
     * exposed in the public SDK.
     */
    private void setWifiTetheringEnabled(boolean enabled) {
        // The application context ties the system service to the app rather than to a
        // shorter-lived context; "wifi" is the value of Context.WIFI_SERVICE.
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                .getSystemService("wifi");
        // getDeclaredMethods lists only methods declared on the runtime class itself, not
        // inherited ones, and the search below matches by name alone.
        Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
        for (Method method : wmMethods) {
            if (method.getName().equals("setWifiApEnabled")) {
                try {
                    // Passes a null configuration and the requested state; any exception is
                    // swallowed, so a failed call changes nothing and reports nothing.
                    method.invoke(wifiManager, null, enabled);
                } catch (Exception ignored) {
                }
                // Stops at the first method named setWifiApEnabled whether or not invoke worked;
                // if there is none, the loop ends with no effect.
                break;
            }
        }
    }
}
