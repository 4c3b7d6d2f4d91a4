// Stand-in for the Knox SDK class com.samsung.android.knox.kiosk.KioskMode (the real one exists only on Samsung
// devices): keeps the kiosk state, blocked hardware keys and bar settings set through it. Clearing the recent tasks
// of other applications cannot be done on the host, so it is recorded.
package com.samsung.android.knox.kiosk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KioskMode {
    private final Set<Integer> blockedKeys = new LinkedHashSet<>();
    private boolean enabled;
    private String kioskPackage;
    private boolean multiWindowAllowed = true;
    private boolean taskManagerAllowed = true;
    private boolean systemBarHidden;
    private boolean navigationBarHidden;
    private boolean statusBarHidden;
    private int recentTasksWipes;

    // Returns the keys whose state was applied.
    public synchronized List<Integer> allowHardwareKeys(List<Integer> keyCodes, boolean allow) {
        List<Integer> applied = new ArrayList<>();
        if (keyCodes != null) {
            for (Integer key : keyCodes) {
                if (key != null) {
                    if (allow) blockedKeys.remove(key); else blockedKeys.add(key);
                    applied.add(key);
                }
            }
        }
        return applied;
    }

    public synchronized boolean allowMultiWindowMode(boolean allow) {
        multiWindowAllowed = allow;
        return true;
    }

    public synchronized boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    public synchronized void disableKioskMode() {
        enabled = false;
        kioskPackage = null;
    }

    // Kiosk with the default kiosk launcher: no package of the caller's.
    public void enableKioskMode() {
        enableKioskMode(null);
    }

    public synchronized void enableKioskMode(String kioskPackage) {
        enabled = true;
        this.kioskPackage = kioskPackage;
    }

    public synchronized List<Integer> getAllBlockedHardwareKeys() { return new ArrayList<>(blockedKeys); }
    public synchronized String getKioskHomePackage() { return enabled ? kioskPackage : null; }
    public synchronized boolean isKioskModeEnabled() { return enabled; }
    public synchronized boolean isSystemBarHidden() { return systemBarHidden; }
    public synchronized boolean isTaskManagerAllowed() { return taskManagerAllowed; }

    public synchronized boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public synchronized boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public synchronized boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public synchronized void wipeRecentTasks() {
        recentTasksWipes++;
    }
}
