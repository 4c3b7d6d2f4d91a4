// Stand-in for the Knox SDK class com.samsung.android.knox.net.billing.EnterpriseBillingPolicy (the real one exists
// only on Samsung devices): keeps the billing profiles created through it, with their activation, roaming and
// bound applications.
package com.samsung.android.knox.net.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnterpriseBillingPolicy {
    private final Map<String, EnterpriseBillingProfile> profiles = new HashMap<>();
    private final Set<String> active = new HashSet<>();
    private final Set<String> roaming = new HashSet<>();
    private final Map<String, List<String>> boundApps = new HashMap<>();

    public synchronized boolean createProfile(EnterpriseBillingProfile profile) {
        if (profile == null || profile.profileName == null || profiles.containsKey(profile.profileName)) {
            return false;
        }
        profiles.put(profile.profileName, profile);
        return true;
    }

    public synchronized EnterpriseBillingProfile getProfileDetails(String profileName) {
        return profiles.get(profileName);
    }

    public synchronized boolean activateProfile(String profileName, boolean activate) {
        if (!profiles.containsKey(profileName)) return false;
        if (activate) active.add(profileName); else active.remove(profileName);
        return true;
    }

    public synchronized boolean allowRoaming(String profileName, boolean allow) {
        if (!profiles.containsKey(profileName)) return false;
        if (allow) roaming.add(profileName); else roaming.remove(profileName);
        return true;
    }

    public synchronized boolean bindAppsToProfile(String profileName, List<String> packages) {
        if (!profiles.containsKey(profileName) || packages == null) return false;
        boundApps.put(profileName, new ArrayList<>(packages));
        return true;
    }

    public synchronized boolean removeProfile(String profileName) {
        active.remove(profileName);
        roaming.remove(profileName);
        boundApps.remove(profileName);
        return profiles.remove(profileName) != null;
    }
}
