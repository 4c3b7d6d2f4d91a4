// Stand-in for the Knox SDK class com.samsung.android.knox.profile.ProfilePolicy (the real one exists only on Samsung
// devices): keeps the named restrictions set through it.
package com.samsung.android.knox.profile;

import java.util.HashMap;
import java.util.Map;

public class ProfilePolicy {
    private final Map<String, Boolean> restrictions = new HashMap<>();

    public synchronized boolean setRestriction(String restriction, boolean enable) {
        if (restriction == null || restriction.isEmpty()) return false;
        restrictions.put(restriction, enable);
        return true;
    }
}
