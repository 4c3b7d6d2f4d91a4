// Stand-in for the Knox SDK class com.samsung.android.knox.net.wifi.WifiPolicy (the real one exists only on Samsung
// devices): keeps the network profiles, blocked networks, SSID black and white lists, hotspot setting and switches
// set through it, and reports them back. A network is blocked when it was blocked by name or, with the SSID
// restriction active, when it is black-listed and not white-listed.
package com.samsung.android.knox.net.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WifiPolicy {
    private static final int SECURITY_NONE = 0;

    private final Context context;
    private final Map<String, WifiAdminProfile> profiles = new LinkedHashMap<>();
    private final Set<String> blockedNetworks = new LinkedHashSet<>();
    private final Set<String> blackList = new LinkedHashSet<>();
    private final Set<String> whiteList = new LinkedHashSet<>();
    private final Map<String, Boolean> switches = new HashMap<>();
    private WifiConfiguration apSetting;
    private String apSecurity;

    public WifiPolicy(Context context) {
        this.context = context;
    }

    public synchronized boolean setWifiProfile(WifiAdminProfile profile) {
        if (profile == null || profile.ssid == null || profile.ssid.isEmpty()) return false;
        profiles.put(profile.ssid, profile);
        return true;
    }

    public synchronized WifiAdminProfile getWifiProfile(String ssid) { return profiles.get(ssid); }
    public synchronized List<String> getNetworkSSIDList() { return new ArrayList<>(profiles.keySet()); }
    public synchronized boolean removeNetworkConfiguration(String ssid) { return profiles.remove(ssid) != null; }

    public synchronized boolean addBlockedNetwork(String ssid) { return ssid != null && blockedNetworks.add(ssid); }
    public synchronized boolean removeBlockedNetwork(String ssid) { return blockedNetworks.remove(ssid); }
    public synchronized List<String> getBlockedNetworks() { return new ArrayList<>(blockedNetworks); }

    public synchronized boolean isNetworkBlocked(String ssid, boolean showMsg) {
        return blockedNetworks.contains(ssid)
                || (isWifiSsidRestrictionActive() && blackList.contains(ssid) && !whiteList.contains(ssid));
    }

    public synchronized boolean addWifiSsidsToBlackList(List<String> ssids) { return add(blackList, ssids); }
    public synchronized boolean addWifiSsidsToWhiteList(List<String> ssids) { return add(whiteList, ssids); }
    public synchronized boolean removeWifiSsidsFromBlackList(List<String> ssids) { return ssids != null && blackList.removeAll(ssids); }
    public synchronized boolean removeWifiSsidsFromWhiteList(List<String> ssids) { return ssids != null && whiteList.removeAll(ssids); }
    public synchronized boolean clearWifiSsidsFromBlackList() { blackList.clear(); return true; }
    public synchronized boolean clearWifiSsidsFromWhiteList() { whiteList.clear(); return true; }
    public synchronized List<WifiControlInfo> getWifiSsidsFromBlackLists() { return controlInfo(blackList); }
    public synchronized List<WifiControlInfo> getWifiSsidsFromWhiteLists() { return controlInfo(whiteList); }

    public synchronized boolean activateWifiSsidRestriction(boolean activate) { return set("ssidRestriction", activate); }
    public synchronized boolean isWifiSsidRestrictionActive() { return get("ssidRestriction", false); }
    public synchronized boolean allowWifiApSettingUserModification(boolean allow) { return set("apUserModification", allow); }
    public synchronized boolean isWifiApSettingUserModificationAllowed() { return get("apUserModification", true); }
    public synchronized boolean setAllowUserPolicyChanges(boolean allow) { return set("userPolicyChanges", allow); }
    public synchronized boolean getAllowUserPolicyChanges() { return get("userPolicyChanges", true); }
    public synchronized boolean setAllowUserProfiles(boolean allow) { return set("userProfiles", allow); }
    public synchronized boolean getAllowUserProfiles(boolean showAll) { return get("userProfiles", true); }
    public synchronized boolean setAutomaticConnectionToWifi(boolean enable) { return set("autoConnect", enable); }
    public synchronized boolean setWifiStateChangeAllowed(boolean allow) { return set("stateChange", allow); }
    public synchronized boolean isWifiStateChangeAllowed() { return get("stateChange", true); }
    public synchronized boolean getPasswordHidden() { return get("passwordHidden", false); }
    public synchronized boolean getPromptCredentialsEnabled() { return get("promptCredentials", true); }
    public synchronized int getMinimumRequiredSecurity() { return SECURITY_NONE; }

    public synchronized boolean setWifiApSetting(String ssid, String security, String password) {
        if (ssid == null || ssid.isEmpty()) return false;
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        apSetting = config;
        apSecurity = security;
        return true;
    }

    public synchronized WifiConfiguration getWifiApSetting() {
        return apSetting;
    }

    private boolean set(String name, boolean value) {
        switches.put(name, value);
        return true;
    }

    private boolean get(String name, boolean initial) {
        Boolean value = switches.get(name);
        return value == null ? initial : value;
    }

    private static boolean add(Set<String> list, List<String> values) {
        if (values == null) return false;
        list.addAll(values);
        return true;
    }

    private List<WifiControlInfo> controlInfo(Set<String> list) {
        List<WifiControlInfo> result = new ArrayList<>();
        if (!list.isEmpty()) {
            WifiControlInfo info = new WifiControlInfo();
            info.adminPackageName = context.getPackageName();
            result.add(info);
        }
        return result;
    }
}
