// Stand-in for the Huawei MDM SDK's DeviceTelephonyManager (no vendor SDK here): keeps the
// second SIM slot settings in process memory.
package com.huawei.android.app.admin;

import android.content.ComponentName;

public class DeviceTelephonyManager {

    private static volatile boolean slot2Disabled;
    private static volatile boolean slot2DataDisabled;

    public boolean setSlot2Disable(ComponentName admin, boolean disable) {
        slot2Disabled = disable;
        return true;
    }

    public boolean setSlot2DataDisable(ComponentName admin, boolean disable) {
        slot2DataDisabled = disable;
        return true;
    }
}
