/*
 * Sets the extended device-management state once, when the class loads, by asking
 * ManufacturerCompatibilityLayer. Being static final, the value cannot change later in the same
 * process.
 */
package com.norvivel.mdm.android.client.base;

public class Configuration {

    public static final ExtendedMDMState ExtendedMDM = ManufacturerCompatibilityLayer.getExtendedMDM();

    public enum ExtendedMDMState {
        Unsupported,
        HTCpro,
        HTCpro2,
        SAFE1_Signed,
        SAFE2_Signed,
        SAFE3_Signed,
        SAFE4_EnterpriseLicenseManager,
        SAFE4_LicenseKeyRequested,
        SAFE4_WaitingUserAcceptance,
        SAFE4_LicenseAccepted,
        SAFE4_LicenseError,
        SAFE4_LicenseActivationUnsupported,
        Huawei
    }

}
