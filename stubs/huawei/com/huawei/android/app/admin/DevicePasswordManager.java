// Stand-in for the Huawei MDM SDK's DevicePasswordManager (no vendor SDK here): keeps the password
// rules in process memory; the host's lock screen is not changed.
package com.huawei.android.app.admin;

import android.content.ComponentName;

public class DevicePasswordManager {

    private static volatile int numSequenceMaxLength;
    private static volatile int repeatMaxLength;
    private static volatile long changeExtendTime;

    public void setPasswordNumSequenceMaxLength(ComponentName admin, int length) {
        numSequenceMaxLength = length;
    }

    public void setPasswordRepeatMaxLength(ComponentName admin, int length) {
        repeatMaxLength = length;
    }

    public void setPasswordChangeExtendTime(ComponentName admin, long time) {
        changeExtendTime = time;
    }
}
