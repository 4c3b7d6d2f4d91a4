package com.norvivel.mdm.android.client;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** Plays the system's wipeDevice and reboot, which Robolectric's DevicePolicyManager lacks: it counts the calls. */
@Implements(DevicePolicyManager.class)
public class DevicePolicyShadow extends ShadowDevicePolicyManager {

    static int wipes;
    static int reboots;

    @Implementation
    protected void wipeDevice(int flags) {
        wipes++;
    }

    @Implementation
    protected void reboot(ComponentName admin) {
        reboots++;
    }
}
