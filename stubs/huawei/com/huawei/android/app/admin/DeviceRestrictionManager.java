// Stand-in for the Huawei MDM SDK's DeviceRestrictionManager (no vendor SDK here): each
// feature's "disabled" setting is kept in process memory and reported back; nothing is disabled
// on the host itself.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceRestrictionManager {

    private static final Map<String, Boolean> DISABLED = new ConcurrentHashMap<>();

    private static boolean set(String feature, boolean disabled) {
        DISABLED.put(feature, disabled);
        return true;
    }

    private static boolean is(String feature) {
        return Boolean.TRUE.equals(DISABLED.get(feature));
    }

    /** An application counts as disabled while it is on DeviceApplicationManager's disallowed-running list. */
    public boolean isApplicationDisabled(ComponentName admin, String packageName) {
        return DeviceApplicationManager.DISALLOWED_RUNNING.contains(packageName);
    }

    public boolean setAdbDisabled(ComponentName admin, boolean disabled) { return set("Adb", disabled); }
    public boolean isAdbDisabled(ComponentName admin) { return is("Adb"); }
    public boolean setBackButtonDisabled(ComponentName admin, boolean disabled) { return set("BackButton", disabled); }
    public boolean isBackButtonDisabled(ComponentName admin) { return is("BackButton"); }
    public boolean setBluetoothDisabled(ComponentName admin, boolean disabled) { return set("Bluetooth", disabled); }
    public boolean isBluetoothDisabled(ComponentName admin) { return is("Bluetooth"); }
    public boolean setClipboardDisabled(ComponentName admin, boolean disabled) { return set("Clipboard", disabled); }
    public boolean isClipboardDisabled(ComponentName admin) { return is("Clipboard"); }
    public boolean setDataConnectivityDisabled(ComponentName admin, boolean disabled) { return set("DataConnectivity", disabled); }
    public boolean isDataConnectivityDisabled(ComponentName admin) { return is("DataConnectivity"); }
    public boolean setExternalStorageDisabled(ComponentName admin, boolean disabled) { return set("ExternalStorage", disabled); }
    public boolean isExternalStorageDisabled(ComponentName admin) { return is("ExternalStorage"); }
    public boolean setGPSDisabled(ComponentName admin, boolean disabled) { return set("GPS", disabled); }
    public boolean isGPSDisabled(ComponentName admin) { return is("GPS"); }
    public boolean setGoogleAccountAutoSyncDisabled(ComponentName admin, boolean disabled) { return set("GoogleAccountAutoSync", disabled); }
    public boolean isGoogleAccountAutoSyncDisabled(ComponentName admin) { return is("GoogleAccountAutoSync"); }
    public boolean setGoogleAccountDisabled(ComponentName admin, boolean disabled) { return set("GoogleAccount", disabled); }
    public boolean isGoogleAccountDisabled(ComponentName admin) { return is("GoogleAccount"); }
    public boolean setGooglePlayStoreDisabled(ComponentName admin, boolean disabled) { return set("GooglePlayStore", disabled); }
    public boolean isGooglePlayStoreDisabled(ComponentName admin) { return is("GooglePlayStore"); }
    public boolean setHomeButtonDisabled(ComponentName admin, boolean disabled) { return set("HomeButton", disabled); }
    public boolean isHomeButtonDisabled(ComponentName admin) { return is("HomeButton"); }
    public boolean setMicrophoneDisabled(ComponentName admin, boolean disabled) { return set("Microphone", disabled); }
    public boolean isMicrophoneDisabled(ComponentName admin) { return is("Microphone"); }
    public boolean setNFCDisabled(ComponentName admin, boolean disabled) { return set("NFC", disabled); }
    public boolean isNFCDisabled(ComponentName admin) { return is("NFC"); }
    public boolean setSMSDisabled(ComponentName admin, boolean disabled) { return set("SMS", disabled); }
    public boolean isSMSDisabled(ComponentName admin) { return is("SMS"); }
    public boolean setSafeModeDisabled(ComponentName admin, boolean disabled) { return set("SafeMode", disabled); }
    public boolean isSafeModeDisabled(ComponentName admin) { return is("SafeMode"); }
    public boolean setScreenCaptureDisabled(ComponentName admin, boolean disabled) { return set("ScreenCapture", disabled); }
    public boolean isScreenCaptureDisabled(ComponentName admin) { return is("ScreenCapture"); }
    public boolean setSettingsApplicationDisabled(ComponentName admin, boolean disabled) { return set("SettingsApplication", disabled); }
    public boolean isSettingsApplicationDisabled(ComponentName admin) { return is("SettingsApplication"); }
    public boolean setStatusBarExpandPanelDisabled(ComponentName admin, boolean disabled) { return set("StatusBarExpandPanel", disabled); }
    public boolean isStatusBarExpandPanelDisabled(ComponentName admin) { return is("StatusBarExpandPanel"); }
    public boolean setSystemBrowserDisabled(ComponentName admin, boolean disabled) { return set("SystemBrowser", disabled); }
    public boolean isSystemBrowserDisabled(ComponentName admin) { return is("SystemBrowser"); }
    public boolean setSystemUpdateDisabled(ComponentName admin, boolean disabled) { return set("SystemUpdate", disabled); }
    public boolean isSystemUpdateDisabled(ComponentName admin) { return is("SystemUpdate"); }
    public boolean setTaskButtonDisabled(ComponentName admin, boolean disabled) { return set("TaskButton", disabled); }
    public boolean isTaskButtonDisabled(ComponentName admin) { return is("TaskButton"); }
    public boolean setUSBDataDisabled(ComponentName admin, boolean disabled) { return set("USBData", disabled); }
    public boolean isUSBDataDisabled(ComponentName admin) { return is("USBData"); }
    public boolean setUSBOtgDisabled(ComponentName admin, boolean disabled) { return set("USBOtg", disabled); }
    public boolean isUSBOtgDisabled(ComponentName admin) { return is("USBOtg"); }
    public boolean setVoiceDisabled(ComponentName admin, boolean disabled) { return set("Voice", disabled); }
    public boolean isVoiceDisabled(ComponentName admin) { return is("Voice"); }
    public boolean setWifiApDisabled(ComponentName admin, boolean disabled) { return set("WifiAp", disabled); }
    public boolean isWifiApDisabled(ComponentName admin) { return is("WifiAp"); }
    public boolean setWifiDisabled(ComponentName admin, boolean disabled) { return set("Wifi", disabled); }
    public boolean isWifiDisabled(ComponentName admin) { return is("Wifi"); }
}
