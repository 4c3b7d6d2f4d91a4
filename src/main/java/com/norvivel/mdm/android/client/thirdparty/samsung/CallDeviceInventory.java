/*
 * Obtains the Knox device inventory, wrapping it with KnoxCompatibilityLayer when the payload's
 * transparency settings ask for it, and then checks the calling-log action names. None of these
 * branches sets a result. A Throwable from obtaining the inventory becomes a SevereException
 * failure carrying its text.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallDeviceInventory extends Call {
    public CallDeviceInventory(Payload payload, JSONObject parameters, String action, JSONObject defaultValues) {
        super(payload, parameters, action, defaultValues);
    }

    @Override
    public Call execute() {
        try {
            // Obtaining the inventory and the SafePayload cast both run before the action checks,
            // so a Throwable from either ends in the catch below.
            DeviceInventory access = KNOX3.enterprise().getDeviceInventory();
            if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
                access = KnoxCompatibilityLayer.getDeviceInventory(access, getContext());
            }
        // the calling log actions are accepted but have no effect
        if (is("clearCallingLog")) {
        } else if (is("enableCallingCapture")) {
        } else if (is("getIncomingCallingCaptured")) {
        } else if (is("getOutgoingCallingCaptured")) {
        }
        }catch (Throwable thr){
            setFailure(ErrorTag.SevereException,thr.toString());
        }
        return this;
    }

}
