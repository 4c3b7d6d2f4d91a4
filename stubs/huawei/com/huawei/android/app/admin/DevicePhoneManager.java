// Stand-in for the Huawei MDM SDK's DevicePhoneManager (no vendor SDK here): the number lists and
// the roaming setting are kept in process memory; the host has no call to hang up, which is logged.
package com.huawei.android.app.admin;

import android.content.ComponentName;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DevicePhoneManager {

    /** Numbers by "outgoing|incoming:black|white:pattern". */
    private static final Map<String, Set<String>> NUMBER_LISTS = new ConcurrentHashMap<>();
    private static volatile boolean dataRoamingDisabled;

    public boolean addMdmNumberList(ComponentName admin, ArrayList<String> numbers, int pattern,
                                    boolean isOutgoing, boolean isBlackList) {
        String key = (isOutgoing ? "outgoing" : "incoming") + ":" + (isBlackList ? "black" : "white") + ":" + pattern;
        return DeviceApplicationManager.add(NUMBER_LISTS.computeIfAbsent(key,
                k -> Collections.synchronizedSet(new LinkedHashSet<>())), numbers);
    }

    public void hangupCalling(ComponentName admin) {
        Log.w("HuaweiStandIn", "hangupCalling requested: no call on this host");
    }

    public boolean setDataRoamingDisabled(ComponentName admin, boolean disabled) {
        dataRoamingDisabled = disabled;
        return true;
    }
}
