// Stand-in for the Huawei MDM SDK's DeviceSettingsManager (no vendor SDK here): each settings
// restriction is kept in process memory and reported back; the host enforces none of them.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceSettingsManager {

    private static final Map<String, Boolean> DISABLED = new ConcurrentHashMap<>();

    private static boolean set(String setting, boolean disabled) {
        DISABLED.put(setting, disabled);
        return true;
    }

    public boolean setRestoreFactoryDisabled(ComponentName admin, boolean disabled) {
        return set("RestoreFactory", disabled);
    }

    public boolean isRestoreFactoryDisabled(ComponentName admin) {
        return Boolean.TRUE.equals(DISABLED.get("RestoreFactory"));
    }

    public boolean setAddUserDisabled(ComponentName admin, boolean disabled) {
        return set("AddUser", disabled);
    }

    public boolean setAllTetheringDisabled(ComponentName admin, boolean disabled) {
        return set("AllTethering", disabled);
    }

    public boolean setBluetoothTetheringDisabled(ComponentName admin, boolean disabled) {
        return set("BluetoothTethering", disabled);
    }

    public boolean setEchoPasswordDisabled(ComponentName admin, boolean disabled) {
        return set("EchoPassword", disabled);
    }

    public boolean setForceStopSystemSignatureAppDisabled(ComponentName admin, boolean disabled) {
        return set("ForceStopSystemSignatureApp", disabled);
    }

    public boolean setGoogleBackupRestoreDisabled(ComponentName admin, boolean disabled) {
        return set("GoogleBackupRestore", disabled);
    }

    public boolean setNetworkLocationDisabled(ComponentName admin, boolean disabled) {
        return set("NetworkLocation", disabled);
    }

    public boolean setTimeAndDateSetDisabled(ComponentName admin, boolean disabled) {
        return set("TimeAndDateSet", disabled);
    }

    public boolean setUSBTetheringDisabled(ComponentName admin, boolean disabled) {
        return set("USBTethering", disabled);
    }

    public boolean setUnknownSourceAppInstallDisabled(ComponentName admin, boolean disabled) {
        return set("UnknownSourceAppInstall", disabled);
    }

    public boolean setWIFIeditDisabled(ComponentName admin, boolean disabled) {
        return set("WIFIedit", disabled);
    }
}
