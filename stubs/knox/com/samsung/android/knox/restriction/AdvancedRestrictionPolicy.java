// Stand-in for the Knox SDK class com.samsung.android.knox.restriction.AdvancedRestrictionPolicy (the real one exists
// only on Samsung devices): keeps the switches set through it.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class AdvancedRestrictionPolicy {
    private final Map<String, Boolean> switches = new HashMap<>();

    public synchronized boolean allowBLE(boolean allow) { return set("ble", allow); }
    public synchronized boolean allowFirmwareAutoUpdate(boolean allow) { return set("firmwareAutoUpdate", allow); }
    public synchronized boolean allowLocalContactStorage(boolean allow) { return set("localContactStorage", allow); }
    public synchronized boolean allowOnlySecureConnections(boolean allow) { return set("onlySecureConnections", allow); }
    public synchronized boolean allowRemoteControl(boolean allow) { return set("remoteControl", allow); }
    public synchronized boolean allowUserSetAlwaysOn(boolean allow) { return set("userSetAlwaysOn", allow); }
    public synchronized boolean allowWifiScanning(boolean allow) { return set("wifiScanning", allow); }
    public synchronized boolean enableODETrustedBootVerification(boolean enable) { return set("odeTrustedBoot", enable); }
    public synchronized boolean setCCMode(boolean enable) { return set("ccMode", enable); }

    private boolean set(String name, boolean value) {
        switches.put(name, value);
        return true;
    }
}
