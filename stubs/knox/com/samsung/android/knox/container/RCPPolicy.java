// Stand-in for the Knox SDK class com.samsung.android.knox.container.RCPPolicy (the real one exists only on Samsung
// devices): keeps, per application and property, whether the user may change its data sync policy.
package com.samsung.android.knox.container;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RCPPolicy {
    private final Map<String, Boolean> allowChange = new HashMap<>();

    public synchronized boolean setAllowChangeDataSyncPolicy(List<String> appNames, String property, boolean value) {
        if (appNames == null || property == null) {
            return false;
        }
        for (String app : appNames) {
            allowChange.put(app + "/" + property, value);
        }
        return true;
    }
}
