// Stand-in for the Huawei MDM SDK's DeviceApplicationManager (no vendor SDK here): the app lists
// it manages are kept in process memory and read back; the host enforces none of them.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeviceApplicationManager {

    static final Set<String> DISALLOWED_RUNNING = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> INSTALL_BLACKLIST = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> PERSISTENT = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> IGNORE_FREQUENT_RELAUNCH = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Shared by the managers of this package; false when there is no list to apply. */
    static boolean add(Set<String> set, Collection<String> items) {
        if (items == null) {
            return false;
        }
        set.addAll(items);
        return true;
    }

    static boolean remove(Set<String> set, Collection<String> items) {
        if (items == null) {
            return false;
        }
        set.removeAll(items);
        return true;
    }

    public boolean addDisallowedRunningApp(ComponentName admin, ArrayList<String> packages) {
        return add(DISALLOWED_RUNNING, packages);
    }

    public boolean removeDisallowedRunningApp(ComponentName admin, List<String> packages) {
        return remove(DISALLOWED_RUNNING, packages);
    }

    public List<String> getDisallowedRunningApp(ComponentName admin) {
        return new ArrayList<>(DISALLOWED_RUNNING);
    }

    public boolean addInstallPackageBlackList(ComponentName admin, ArrayList<String> packages) {
        return add(INSTALL_BLACKLIST, packages);
    }

    public boolean removeInstallPackageBlackList(ComponentName admin, ArrayList<String> packages) {
        return remove(INSTALL_BLACKLIST, packages);
    }

    public List<String> getInstallPackageBlackList(ComponentName admin) {
        return new ArrayList<>(INSTALL_BLACKLIST);
    }

    public boolean addPersistentApp(ComponentName admin, ArrayList<String> packages) {
        return add(PERSISTENT, packages);
    }

    public boolean removePersistentApp(ComponentName admin, ArrayList<String> packages) {
        return remove(PERSISTENT, packages);
    }

    public boolean addIgnoreFrequentRelaunchAppList(ComponentName admin, ArrayList<String> packages) {
        return add(IGNORE_FREQUENT_RELAUNCH, packages);
    }
}
