// Stand-in for the Knox SDK class com.samsung.android.knox.custom.SystemManager (the real one exists only on Samsung
// devices): keeps the system settings set through it. Powering off and removing the lock screen cannot be done on
// the host, so they are recorded.
package com.samsung.android.knox.custom;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SystemManager {
    private static final int SUCCESS = 0;
    private static final int ERROR_INVALID_VALUE = -1;

    private final Map<Integer, Integer> volumes = new HashMap<>();
    private final Set<String> removedWidgets = new LinkedHashSet<>();
    private int powerOffRequests;
    private boolean lockScreenRemoved;
    private int forceAutoStartUpState;
    private String recentLongPressActivity;
    private int volumeControlStream;
    private boolean volumePanelEnabled = true;

    public synchronized int powerOff() {
        powerOffRequests++;
        return SUCCESS;
    }

    public synchronized int removeLockScreen() {
        lockScreenRemoved = true;
        return SUCCESS;
    }

    public synchronized int removeWidget(String widgetName) {
        if (widgetName == null || widgetName.indexOf('/') < 0) {
            return ERROR_INVALID_VALUE;
        }
        removedWidgets.add(widgetName);
        return SUCCESS;
    }

    public synchronized int setAudioVolume(int streamType, int level) {
        if (level < 0) {
            return ERROR_INVALID_VALUE;
        }
        volumes.put(streamType, level);
        return SUCCESS;
    }

    public synchronized int setForceAutoStartUpState(int state) {
        forceAutoStartUpState = state;
        return SUCCESS;
    }

    public synchronized int setRecentLongPressActivity(String activity) {
        recentLongPressActivity = activity;
        return SUCCESS;
    }

    public synchronized int setVolumeControlStream(int streamType) {
        if (streamType < 0) {
            return ERROR_INVALID_VALUE;
        }
        volumeControlStream = streamType;
        return SUCCESS;
    }

    public synchronized int setVolumePanelEnabledState(boolean enable) {
        volumePanelEnabled = enable;
        return SUCCESS;
    }
}
