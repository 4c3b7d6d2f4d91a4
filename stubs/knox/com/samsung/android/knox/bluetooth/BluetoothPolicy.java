// Stand-in for the Knox SDK class com.samsung.android.knox.bluetooth.BluetoothPolicy (the real one exists only on
// Samsung devices): keeps the device and UUID lists and the switches set through it.
package com.samsung.android.knox.bluetooth;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothPolicy {
    private final Set<String> deviceBlackList = new LinkedHashSet<>();
    private final Set<String> deviceWhiteList = new LinkedHashSet<>();
    private final Set<String> uuidBlackList = new LinkedHashSet<>();
    private final Set<String> uuidWhiteList = new LinkedHashSet<>();
    private final Map<String, Boolean> switches = new HashMap<>();
    private final Map<Integer, Boolean> profiles = new HashMap<>();

    public synchronized boolean activateBluetoothDeviceRestriction(boolean enable) { return set("deviceRestriction", enable); }
    public synchronized boolean activateBluetoothUUIDRestriction(boolean enable) { return set("uuidRestriction", enable); }
    public synchronized boolean allowCallerIDDisplay(boolean allow) { return set("callerId", allow); }
    public synchronized boolean allowOutgoingCalls(boolean allow) { return set("outgoingCalls", allow); }
    public synchronized boolean setAllowBluetoothDataTransfer(boolean allow) { return set("dataTransfer", allow); }
    public synchronized boolean setBluetoothLogEnabled(boolean enable) { return set("log", enable); }
    public synchronized boolean setDesktopConnectivityState(boolean enable) { return set("desktop", enable); }
    public synchronized boolean setDiscoverableState(boolean enable) { return set("discoverable", enable); }
    public synchronized boolean setLimitedDiscoverableState(boolean enable) { return set("limitedDiscoverable", enable); }
    public synchronized boolean setPairingState(boolean enable) { return set("pairing", enable); }

    public synchronized boolean setProfileState(boolean enable, int profile) {
        profiles.put(profile, enable);
        return true;
    }

    public synchronized boolean addBluetoothDevicesToBlackList(List<String> devices) { return add(deviceBlackList, devices); }
    public synchronized boolean addBluetoothDevicesToWhiteList(List<String> devices) { return add(deviceWhiteList, devices); }
    public synchronized boolean addBluetoothUUIDsToBlackList(List<String> uuids) { return add(uuidBlackList, uuids); }
    public synchronized boolean addBluetoothUUIDsToWhiteList(List<String> uuids) { return add(uuidWhiteList, uuids); }
    public synchronized boolean removeBluetoothDevicesFromBlackList(List<String> devices) { return remove(deviceBlackList, devices); }
    public synchronized boolean removeBluetoothDevicesFromWhiteList(List<String> devices) { return remove(deviceWhiteList, devices); }
    public synchronized boolean removeBluetoothUUIDsFromBlackList(List<String> uuids) { return remove(uuidBlackList, uuids); }
    public synchronized boolean removeBluetoothUUIDsFromWhiteList(List<String> uuids) { return remove(uuidWhiteList, uuids); }

    public synchronized boolean clearBluetoothDevicesFromBlackList() { deviceBlackList.clear(); return true; }
    public synchronized boolean clearBluetoothDevicesFromWhiteList() { deviceWhiteList.clear(); return true; }
    public synchronized boolean clearBluetoothUUIDsFromBlackList() { uuidBlackList.clear(); return true; }
    public synchronized boolean clearBluetoothUUIDsFromWhiteList() { uuidWhiteList.clear(); return true; }

    // Clears both UUID lists.
    public synchronized boolean clearBluetoothUUIDsFromList() {
        uuidBlackList.clear();
        uuidWhiteList.clear();
        return true;
    }

    private boolean set(String name, boolean value) {
        switches.put(name, value);
        return true;
    }

    private static boolean add(Set<String> list, List<String> values) {
        if (values == null) return false;
        list.addAll(values);
        return true;
    }

    private static boolean remove(Set<String> list, List<String> values) {
        return values != null && list.removeAll(values);
    }
}
