package com.norvivel.mdm.android.client;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's wipeDevice, reboot and clearDeviceOwnerApp, which Robolectric's DevicePolicyManager lacks: it
 * counts wipes (also as wipeData counts them) and reboots, and a cleared owner stays an active admin only.
 */
@Implements(DevicePolicyManager.class)
public class DevicePolicyShadow extends ShadowDevicePolicyManager {

    static int wipes;
    static int reboots;

    @Implementation
    protected void wipeDevice(int flags) {
        wipes++;
        wipeData(flags);
    }

    @Implementation
    protected void reboot(ComponentName admin) {
        reboots++;
    }

    @Implementation
    protected void clearDeviceOwnerApp(String packageName) {
        ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
    }
}
