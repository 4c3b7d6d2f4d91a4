/*
 * Switches the system auto-rotate setting by writing 1 or 0 to the accelerometer rotation value
 * through the app's content resolver.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.provider.Settings;

import com.norvivel.mdm.android.client.base.ApplicationContext;

public class RotationHelper {

    public static void apply(boolean enabled){
        // Turn auto-rotate on or off
        Settings.System.putInt(ApplicationContext.getContext().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enabled?1:0);
    }
}
