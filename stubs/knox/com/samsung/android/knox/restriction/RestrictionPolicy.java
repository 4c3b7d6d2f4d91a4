// Stand-in for the Knox SDK class com.samsung.android.knox.restriction.RestrictionPolicy (the real one exists only on
// Samsung devices): keeps the device feature switches set through it and reports them back; every feature starts
// allowed, except the mock location, USB debugging and non-market applications, which start off.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {
    private final Map<String, Boolean> switches = new HashMap<>();

    public RestrictionPolicy() {
        switches.put("mockLocation", false);
        switches.put("usbDebugging", false);
        switches.put("nonMarketApps", false);
    }

    public synchronized boolean allowAirplaneMode(boolean allow) { return set("airplaneMode", allow); }
    public synchronized boolean allowAudioRecord(boolean allow) { return set("audioRecord", allow); }
    public synchronized boolean allowBluetooth(boolean allow) { return set("bluetooth", allow); }
    public synchronized boolean allowFactoryReset(boolean allow) { return set("factoryReset", allow); }
    public synchronized boolean allowFirmwareRecovery(boolean allow) { return set("firmwareRecovery", allow); }
    public synchronized boolean allowGoogleAccountsAutoSync(boolean allow) { return set("googleAutoSync", allow); }
    public synchronized boolean allowGoogleCrashReport(boolean allow) { return set("googleCrashReport", allow); }
    public synchronized boolean allowLockScreenView(int view, boolean allow) { return set("lockScreenView" + view, allow); }
    public synchronized boolean allowOTAUpgrade(boolean allow) { return set("otaUpgrade", allow); }
    public synchronized boolean allowPowerOff(boolean allow) { return set("powerOff", allow); }
    public synchronized boolean allowSDCardWrite(boolean allow) { return set("sdCardWrite", allow); }
    public synchronized boolean allowSettingsChanges(boolean allow) { return set("settingsChanges", allow); }
    public synchronized boolean allowShareList(boolean allow) { return set("shareList", allow); }
    public synchronized boolean allowStatusBarExpansion(boolean allow) { return set("statusBarExpansion", allow); }
    public synchronized boolean allowUsbHostStorage(boolean allow) { return set("usbHostStorage", allow); }
    public synchronized boolean allowVideoRecord(boolean allow) { return set("videoRecord", allow); }
    public synchronized boolean allowVpn(boolean allow) { return set("vpn", allow); }
    public synchronized boolean allowWallpaperChange(boolean allow) { return set("wallpaperChange", allow); }
    public synchronized boolean allowWiFi(boolean allow) { return set("wifi", allow); }
    public synchronized boolean setAllowNonMarketApps(boolean allow) { return set("nonMarketApps", allow); }
    public synchronized boolean setBackgroundData(boolean enable) { return set("backgroundData", enable); }
    public synchronized boolean setBackup(boolean enable) { return set("backup", enable); }
    public synchronized boolean setBluetoothTethering(boolean enable) { return set("bluetoothTethering", enable); }
    public synchronized boolean setCameraState(boolean enable) { return set("camera", enable); }
    public synchronized boolean setCellularData(boolean enable) { return set("cellularData", enable); }
    public synchronized boolean setClipboardEnabled(boolean enable) { return set("clipboard", enable); }
    public synchronized boolean setHomeKeyState(boolean enable) { return set("homeKey", enable); }
    public synchronized boolean setLockScreenState(boolean enable) { return set("lockScreen", enable); }
    public synchronized boolean setMicrophoneState(boolean enable) { return set("microphone", enable); }
    public synchronized boolean setMockLocation(boolean enable) { return set("mockLocation", enable); }
    public synchronized boolean setScreenCapture(boolean enable) { return set("screenCapture", enable); }
    public synchronized boolean setSdCardState(boolean enable) { return set("sdCard", enable); }
    public synchronized boolean setTethering(boolean enable) { return set("tethering", enable); }
    public synchronized boolean setUsbDebuggingEnabled(boolean enable) { return set("usbDebugging", enable); }
    public synchronized boolean setUsbMediaPlayerAvailability(boolean enable) { return set("usbMediaPlayer", enable); }
    public synchronized boolean setUsbTethering(boolean enable) { return set("usbTethering", enable); }
    public synchronized boolean setWifiTethering(boolean enable) { return set("wifiTethering", enable); }

    public synchronized boolean isBackgroundDataEnabled() { return get("backgroundData"); }
    public synchronized boolean isBackupAllowed(boolean showMsg) { return get("backup"); }
    public synchronized boolean isBluetoothEnabled(boolean showMsg) { return get("bluetooth"); }
    public synchronized boolean isBluetoothTetheringEnabled() { return get("bluetoothTethering"); }
    public synchronized boolean isCameraEnabled(boolean showMsg) { return get("camera"); }
    public synchronized boolean isCellularDataAllowed() { return get("cellularData"); }
    public synchronized boolean isClipboardAllowed(boolean showMsg) { return get("clipboard"); }
    public synchronized boolean isFactoryResetAllowed() { return get("factoryReset"); }
    public synchronized boolean isGoogleCrashReportAllowed() { return get("googleCrashReport"); }
    public synchronized boolean isHomeKeyEnabled() { return get("homeKey"); }
    public synchronized boolean isMicrophoneEnabled(boolean showMsg) { return get("microphone"); }
    public synchronized boolean isMockLocationEnabled() { return get("mockLocation"); }
    public synchronized boolean isNonMarketAppAllowed() { return get("nonMarketApps"); }
    public synchronized boolean isOTAUpgradeAllowed() { return get("otaUpgrade"); }
    public synchronized boolean isPowerOffAllowed() { return get("powerOff"); }
    public synchronized boolean isSDCardWriteAllowed() { return get("sdCardWrite"); }
    public synchronized boolean isScreenCaptureEnabled(boolean showMsg) { return get("screenCapture"); }
    public synchronized boolean isSdCardEnabled() { return get("sdCard"); }
    public synchronized boolean isSettingsChangesAllowed(boolean showMsg) { return get("settingsChanges"); }
    public synchronized boolean isStatusBarExpansionAllowed() { return get("statusBarExpansion"); }
    public synchronized boolean isTetheringEnabled() { return get("tethering"); }
    public synchronized boolean isUsbDebuggingEnabled() { return get("usbDebugging"); }
    public synchronized boolean isUsbMediaPlayerAvailable(boolean showMsg) { return get("usbMediaPlayer"); }
    public synchronized boolean isUsbTetheringEnabled() { return get("usbTethering"); }
    public synchronized boolean isVpnAllowed() { return get("vpn"); }
    public synchronized boolean isWallpaperChangeAllowed() { return get("wallpaperChange"); }
    public synchronized boolean isWiFiEnabled(boolean showMsg) { return get("wifi"); }
    public synchronized boolean isWifiTetheringEnabled() { return get("wifiTethering"); }

    private boolean set(String name, boolean value) {
        switches.put(name, value);
        return true;
    }

    private boolean get(String name) {
        Boolean value = switches.get(name);
        return value == null || value;
    }
}
