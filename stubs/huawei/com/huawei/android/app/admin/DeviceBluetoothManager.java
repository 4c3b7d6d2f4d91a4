// Stand-in for the Huawei MDM SDK's DeviceBluetoothManager (no vendor SDK here): the Bluetooth
// device black and white lists are kept in process memory; the host enforces neither.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DeviceBluetoothManager {

    private static final Set<String> BLACK = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> WHITE = Collections.synchronizedSet(new LinkedHashSet<>());

    public boolean addBluetoothDevicesToBlackList(ComponentName admin, ArrayList<String> devices) {
        return DeviceApplicationManager.add(BLACK, devices);
    }

    public boolean removeBluetoothDevicesFromBlackList(ComponentName admin, ArrayList<String> devices) {
        return DeviceApplicationManager.remove(BLACK, devices);
    }

    public boolean addBluetoothDevicesToWhiteList(ComponentName admin, ArrayList<String> devices) {
        return DeviceApplicationManager.add(WHITE, devices);
    }

    public boolean removeBluetoothDevicesFromWhiteList(ComponentName admin, ArrayList<String> devices) {
        return DeviceApplicationManager.remove(WHITE, devices);
    }
}
