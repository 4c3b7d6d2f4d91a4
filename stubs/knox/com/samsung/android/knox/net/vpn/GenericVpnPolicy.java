// Stand-in for the Knox SDK class com.samsung.android.knox.net.vpn.GenericVpnPolicy (the real one exists only on
// Samsung devices): keeps the profiles of one vendor's VPN client, created from the JSON the caller builds (the name
// is KNOX_VPN_PARAMETERS.profile_attribute.profileName), with their certificate, activation and routed packages.
// int results are 0 on success, negative on failure; addAllPackagesToVpn answers the number of packages routed.
package com.samsung.android.knox.net.vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GenericVpnPolicy {
    private static final int SUCCESS = 0;
    private static final int ERROR_INVALID_ARGUMENT = -1;
    private static final int ERROR_UNKNOWN_PROFILE = -2;

    private final Context context;
    private final Map<String, String> profiles = new HashMap<>();
    private final Map<String, byte[]> userCertificates = new HashMap<>();
    private final Set<String> activeProfiles = new LinkedHashSet<>();
    private final Map<String, Set<String>> routedPackages = new HashMap<>();

    public GenericVpnPolicy(Context context) {
        this.context = context;
    }

    public synchronized int createVpnProfile(String profileJson) {
        try {
            String name = new JSONObject(profileJson).getJSONObject("KNOX_VPN_PARAMETERS")
                    .getJSONObject("profile_attribute").getString("profileName");
            if (name.isEmpty() || profiles.containsKey(name)) return ERROR_INVALID_ARGUMENT;
            profiles.put(name, profileJson);
            return SUCCESS;
        } catch (JSONException | NullPointerException e) {
            return ERROR_INVALID_ARGUMENT;
        }
    }

    public synchronized boolean setUserCertificate(String profileName, byte[] pkcs12, String password) {
        if (!profiles.containsKey(profileName) || pkcs12 == null || pkcs12.length == 0) return false;
        userCertificates.put(profileName, pkcs12);
        return true;
    }

    public synchronized int activateVpnProfile(String profileName, boolean enable) {
        if (!profiles.containsKey(profileName)) return ERROR_UNKNOWN_PROFILE;
        if (enable) activeProfiles.add(profileName); else activeProfiles.remove(profileName);
        return SUCCESS;
    }

    public synchronized int addAllPackagesToVpn(String profileName) {
        if (!profiles.containsKey(profileName)) return ERROR_UNKNOWN_PROFILE;
        Set<String> routed = routed(profileName, 0);
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            routed.add(info.packageName);
        }
        return routed.size();
    }

    public synchronized int addContainerPackagesToVpn(int containerId, String[] packages, String profileName) {
        if (!profiles.containsKey(profileName)) return ERROR_UNKNOWN_PROFILE;
        if (packages == null) return ERROR_INVALID_ARGUMENT;
        routed(profileName, containerId).addAll(Arrays.asList(packages));
        return SUCCESS;
    }

    public synchronized int removeContainerPackagesFromVpn(int containerId, String[] packages, String profileName) {
        if (!profiles.containsKey(profileName)) return ERROR_UNKNOWN_PROFILE;
        if (packages == null) return ERROR_INVALID_ARGUMENT;
        routed(profileName, containerId).removeAll(Arrays.asList(packages));
        return SUCCESS;
    }

    public synchronized int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        if (!profiles.containsKey(profileName)) return ERROR_UNKNOWN_PROFILE;
        routed(profileName, containerId).clear();
        return SUCCESS;
    }

    private Set<String> routed(String profileName, int containerId) {
        String key = profileName + "/" + containerId;
        Set<String> set = routedPackages.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            routedPackages.put(key, set);
        }
        return set;
    }
}
