/*
 * Checks a persisted reboot flag and, when it is set, clears it and reboots the device through
 * RebootHelper.
 */
package com.norvivel.mdm.android.client.daemon;

import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.main.MDMWrapper;

class DeviceAdmin {
    public static void verify(){
        Context context = ApplicationContext.getContext();

        DeviceAdmin.verifyReboot(context);
    }

    private static void verifyReboot(Context context) {
        if (MDMWrapper.getFlag(context, Constants.Flags.Reboot.name()) > 0){
            // The flag is removed before rebooting so the request is acted on once, and not again
            // after the device comes back up.
            MDMWrapper.removeFlag(Constants.Flags.Reboot.name(), context);
            RebootHelper.rebootDeviceOwner(context);
        }
    }
}
