/*
 * Always returns the fixed state SAFE4_EnterpriseLicenseManager, whatever the device.
 */
package com.norvivel.mdm.android.client.base;

class ManufacturerCompatibilityLayer {


    public static Configuration.ExtendedMDMState getExtendedMDM() {
        return Configuration.ExtendedMDMState.SAFE4_EnterpriseLicenseManager;
    }

}
