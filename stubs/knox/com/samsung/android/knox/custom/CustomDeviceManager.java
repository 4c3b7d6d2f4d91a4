// Stand-in for the Knox SDK class com.samsung.android.knox.custom.CustomDeviceManager (the real one exists only on
// Samsung devices): one per process, handing out the same system and pro-kiosk managers.
package com.samsung.android.knox.custom;

public class CustomDeviceManager {
    private static CustomDeviceManager instance;

    private final SystemManager systemManager = new SystemManager();
    private final ProKioskManager proKioskManager = new ProKioskManager();

    public static synchronized CustomDeviceManager getInstance() {
        if (instance == null) {
            instance = new CustomDeviceManager();
        }
        return instance;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }

    public ProKioskManager getProKioskManager() {
        return proKioskManager;
    }
}
