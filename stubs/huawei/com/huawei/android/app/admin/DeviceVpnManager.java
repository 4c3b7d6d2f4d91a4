// Stand-in for the Huawei MDM SDK's DeviceVpnManager (no vendor SDK here): VPN profiles (by key)
// and the VPN setting are kept in process memory; no VPN is set up on the host.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceVpnManager {

    private static final Map<String, DeviceVpnProfile> PROFILES = new ConcurrentHashMap<>();
    private static volatile boolean vpnDisabled;

    /** A profile without a key cannot be stored. */
    public boolean setVpnProfile(ComponentName admin, DeviceVpnProfile profile) {
        if (profile == null || profile.key == null || profile.key.isEmpty()) {
            return false;
        }
        PROFILES.put(profile.key, profile);
        return true;
    }

    /** False when no profile has this key. */
    public boolean deleteVpnProfile(ComponentName admin, String key) {
        return key != null && PROFILES.remove(key) != null;
    }

    public boolean setVpnDisabled(ComponentName admin, boolean disabled) {
        vpnDisabled = disabled;
        return true;
    }

    public boolean isVpnDisabled(ComponentName admin) {
        return vpnDisabled;
    }
}
