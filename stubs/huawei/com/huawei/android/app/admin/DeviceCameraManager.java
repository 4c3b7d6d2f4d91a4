// Stand-in for the Huawei MDM SDK's DeviceCameraManager (no vendor SDK here): keeps the
// video-recording setting in process memory.
package com.huawei.android.app.admin;

import android.content.ComponentName;

public class DeviceCameraManager {

    private static volatile boolean videoDisabled;

    public boolean setVideoDisabled(ComponentName admin, boolean disabled) {
        videoDisabled = disabled;
        return true;
    }
}
