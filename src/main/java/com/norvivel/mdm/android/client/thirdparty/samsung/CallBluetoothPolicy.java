/*
 * Dispatches Bluetooth actions to the Knox Bluetooth policy, or, for switching the radio and for
 * discovery, straight to the platform BluetoothAdapter. Policy actions take an enable flag, a
 * profile number, or a comma-separated list of UUIDs or devices that getComaArray splits. Each
 * boolean result goes to mustBeTrue. Any Throwable becomes a SevereException failure carrying its
 * text. An action that matches no branch sets no result here.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.bluetooth.BluetoothAdapter;

import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallBluetoothPolicy extends Call {
    public CallBluetoothPolicy(Payload payload, JSONObject parameters, String action, JSONObject defaultValues) {
        super(payload, parameters, action, defaultValues);
    }

    @Override
    public Call execute() {
        try{
            BluetoothPolicy access = KNOX3.enterprise().getBluetoothPolicy();
            // On a device without Bluetooth, getDefaultAdapter returns null. Only the adapter
            // branches use it, and there a null adapter throws into the catch below.
            BluetoothAdapter adapter= BluetoothAdapter.getDefaultAdapter();

            if (is("setAllowBluetoothDataTransfer")) {
                mustBeTrue(access.setAllowBluetoothDataTransfer(getB("enable")));
            } else if (is("setPairingState")) {
                mustBeTrue(access.setPairingState(getB("enable")));
            } else if (is("allowOutgoingCalls")) {
                mustBeTrue(access.allowOutgoingCalls(getB("enable")));
            } else if (is("setLimitedDiscoverableState")) {
                mustBeTrue(access.setLimitedDiscoverableState(getB("enable")));
            } else if (is("setProfileState")) {
                // The profile parameter is passed as an int next to the enable flag.
                mustBeTrue(access.setProfileState(getB("enable"), getI("profile")));
            } else if (is("setDiscoverableState")) {
                mustBeTrue(access.setDiscoverableState(getB("enable")));
            } else if (is("setDesktopConnectivityState")) {
                mustBeTrue(access.setDesktopConnectivityState(getB("enable")));
            } else if (is("setBluetoothLogEnabled")) {
                mustBeTrue(access.setBluetoothLogEnabled(getB("enable")));
            } else if (is("addBluetoothUUIDsToBlackList")) {
                // UUIDs arrive as one comma-separated string and are split into a list before the
                // call. The device-list actions below do the same with the devices parameter.
                mustBeTrue(access.addBluetoothUUIDsToBlackList(getComaArray(getS("UUIDs"))));
            } else if (is("removeBluetoothUUIDsFromBlackList")) {
                mustBeTrue(access.removeBluetoothUUIDsFromBlackList(getComaArray(getS("UUIDs"))));
            } else if (is("clearBluetoothUUIDsFromBlackList")) {
                mustBeTrue(access.clearBluetoothUUIDsFromBlackList());
            } else if (is("addBluetoothUUIDsToWhiteList")) {
                mustBeTrue(access.addBluetoothUUIDsToWhiteList(getComaArray(getS("UUIDs"))));
            } else if (is("clearBluetoothUUIDsFromList")) {
                mustBeTrue(access.clearBluetoothUUIDsFromList());
            } else if (is("removeBluetoothUUIDsFromWhiteList")) {
                mustBeTrue(access.removeBluetoothUUIDsFromWhiteList(getComaArray(getS("UUIDs"))));
            } else if (is("clearBluetoothUUIDsFromWhiteList")) {
                mustBeTrue(access.clearBluetoothUUIDsFromWhiteList());
            } else if (is("activateBluetoothUUIDRestriction")) {
                mustBeTrue(access.activateBluetoothUUIDRestriction(getB("enable")));
            } else if (is("addBluetoothDevicesToBlackList")) {
                mustBeTrue(access.addBluetoothDevicesToBlackList(getComaArray(getS("devices"))));
            } else if (is("removeBluetoothDevicesFromBlackList")) {
                mustBeTrue(access.removeBluetoothDevicesFromBlackList(getComaArray(getS("devices"))));
            } else if (is("clearBluetoothDevicesFromBlackList")) {
                mustBeTrue(access.clearBluetoothDevicesFromBlackList());
            } else if (is("addBluetoothDevicesToWhiteList")) {
                mustBeTrue(access.addBluetoothDevicesToWhiteList(getComaArray(getS("devices"))));
            } else if (is("removeBluetoothDevicesFromWhiteList")) {
                mustBeTrue(access.removeBluetoothDevicesFromWhiteList(getComaArray(getS("devices"))));
            } else if (is("clearBluetoothDevicesFromWhiteList")) {
                mustBeTrue(access.clearBluetoothDevicesFromWhiteList());
            } else if (is("activateBluetoothDeviceRestriction")) {
                mustBeTrue(access.activateBluetoothDeviceRestriction(getB("enable")));
            } else if (is("allowCallerIDDisplay")) {
                mustBeTrue(access.allowCallerIDDisplay(getB("enable")));
            } else if (is("setBluetooth")) {
                // The radio is switched through the helper, so asking for the current state
                // succeeds without calling the adapter.
                mustBeTrue(setBluetooth(adapter,getB("enable")));
            } else if (is("startDiscovery")) {
                // Discovery start and cancel pass the adapter's own boolean result to mustBeTrue.
                mustBeTrue(adapter.startDiscovery());
            } else if (is("cancelDiscovery")) {
                mustBeTrue(adapter.cancelDiscovery());
            }
        } catch (Throwable thr){
            // toString keeps the exception's class name along with its message.
            setFailure(ErrorTag.SevereException,thr.toString());
        }
        return this;
    }

    /**
     * Switches the radio only when it is not already in the requested state and returns the
     * adapter's result. Asking for on while the radio is off calls enable(), asking for off while
     * it is on calls disable(), and any other combination returns true. On Android these calls
     * report whether the change started, not whether it finished.
     */
    private boolean setBluetooth(BluetoothAdapter adapter, boolean b) {
            boolean isEnabled = adapter.isEnabled();
            if (b && !isEnabled) {
                return adapter.enable();
            } else if (!b && isEnabled) {
                return adapter.disable();
            }
            else { // already in the requested state
                return true;
            }
    }
}
