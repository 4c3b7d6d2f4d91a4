// Stand-in for the Knox SDK class com.samsung.android.knox.net.apn.ApnSettingsPolicy (the real one exists only on
// Samsung devices): keeps the access points created through it, keyed by the id it hands out, and the preferred one.
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApnSettingsPolicy {
    private final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    private long nextId = 1;
    private long preferredId = -1;

    public synchronized long createApnSettings(ApnSettings apn) {
        if (apn == null || apn.apn == null || apn.name == null) {
            return -1;
        }
        apn.id = nextId++;
        apns.put(apn.id, apn);
        return apn.id;
    }

    public synchronized boolean updateApnSettings(ApnSettings apn) {
        if (apn == null || !apns.containsKey(apn.id)) return false;
        apns.put(apn.id, apn);
        return true;
    }

    public synchronized boolean deleteApn(long apnId) {
        if (apns.remove(apnId) == null) return false;
        if (preferredId == apnId) preferredId = -1;
        return true;
    }

    public synchronized List<ApnSettings> getApnList() {
        return new ArrayList<>(apns.values());
    }

    public synchronized ApnSettings getApnSettings(long apnId) {
        return apns.get(apnId);
    }

    public synchronized ApnSettings getPreferredApnSettings() {
        return apns.get(preferredId);
    }

    public synchronized boolean setPreferredApn(long apnId) {
        if (!apns.containsKey(apnId)) return false;
        preferredId = apnId;
        return true;
    }
}
