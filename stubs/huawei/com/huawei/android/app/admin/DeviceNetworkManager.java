// Stand-in for the Huawei MDM SDK's DeviceNetworkManager (no vendor SDK here): APNs and the
// network access lists are kept in process memory; the host's network is left as it is.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceNetworkManager {

    private static final Map<String, Map<String, String>> APNS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_APN_ID = new AtomicInteger(1);
    private static volatile String preferredApn;
    private static final Set<String> BLACK = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> WHITE = Collections.synchronizedSet(new LinkedHashSet<>());

    public void addApn(ComponentName admin, Map<String, String> apnInfo) {
        APNS.put(String.valueOf(NEXT_APN_ID.getAndIncrement()), new HashMap<>(apnInfo));
    }

    /** Only an APN that exists is updated. */
    public void updateApn(ComponentName admin, Map<String, String> apnInfo, String apnId) {
        APNS.computeIfPresent(String.valueOf(apnId), (id, old) -> new HashMap<>(apnInfo));
    }

    public void deleteApn(ComponentName admin, String apnId) {
        APNS.remove(String.valueOf(apnId));
        if (String.valueOf(apnId).equals(preferredApn)) {
            preferredApn = null;
        }
    }

    /** Only an APN that exists becomes the preferred one. */
    public void setPreferApn(ComponentName admin, String apnId) {
        if (APNS.containsKey(String.valueOf(apnId))) {
            preferredApn = apnId;
        }
    }

    public boolean addNetworkAccessBlackList(ComponentName admin, ArrayList<String> domains) {
        return DeviceApplicationManager.add(BLACK, domains);
    }

    public boolean removeNetworkAccessBlackList(ComponentName admin, ArrayList<String> domains) {
        return DeviceApplicationManager.remove(BLACK, domains);
    }

    public void addNetworkAccessWhitelist(ComponentName admin, ArrayList<String> domains) {
        DeviceApplicationManager.add(WHITE, domains);
    }

    public void removeNetworkAccessWhitelist(ComponentName admin, ArrayList<String> domains) {
        DeviceApplicationManager.remove(WHITE, domains);
    }

    /** The host has no system browser whose history could be read: the list is empty. */
    public List<String> queryBrowsingHistory(ComponentName admin) {
        return new ArrayList<>();
    }
}
