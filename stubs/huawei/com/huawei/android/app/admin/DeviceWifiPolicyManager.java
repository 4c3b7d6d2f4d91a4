// Stand-in for the Huawei MDM SDK's DeviceWifiPolicyManager (no vendor SDK here): the SSID black
// list and the minimum security level are kept in process memory; the host's Wi-Fi is untouched.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DeviceWifiPolicyManager {

    private static final Set<String> SSID_BLACKLIST = Collections.synchronizedSet(new LinkedHashSet<>());
    private static volatile int securityLevel;

    public boolean addSSIDToBlackList(ComponentName admin, ArrayList<String> ssids) {
        return DeviceApplicationManager.add(SSID_BLACKLIST, ssids);
    }

    /** A null list empties the black list. */
    public boolean removeSSIDFromBlackList(ComponentName admin, ArrayList<String> ssids) {
        if (ssids == null) {
            SSID_BLACKLIST.clear();
            return true;
        }
        return DeviceApplicationManager.remove(SSID_BLACKLIST, ssids);
    }

    public boolean setSecurityLevel(ComponentName admin, int level) {
        securityLevel = level;
        return true;
    }
}
