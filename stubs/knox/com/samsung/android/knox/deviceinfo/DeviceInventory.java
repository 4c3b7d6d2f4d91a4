// Stand-in for the Knox SDK class com.samsung.android.knox.deviceinfo.DeviceInventory (the real one exists only on
// Samsung devices): reports the device's serial number as the system gives it.
package com.samsung.android.knox.deviceinfo;

import android.os.Build;

public class DeviceInventory {
    @SuppressWarnings("deprecation")
    public String getSerialNumber() {
        return Build.SERIAL;
    }
}
