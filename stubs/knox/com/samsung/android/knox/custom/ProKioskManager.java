// Stand-in for the Knox SDK class com.samsung.android.knox.custom.ProKioskManager (the real one exists only on
// Samsung devices): keeps whether the volume keys go to the application.
package com.samsung.android.knox.custom;

public class ProKioskManager {
    private static final int SUCCESS = 0;

    private boolean volumeKeyApp;

    public synchronized int setVolumeKeyAppState(boolean enable) {
        volumeKeyApp = enable;
        return SUCCESS;
    }
}
