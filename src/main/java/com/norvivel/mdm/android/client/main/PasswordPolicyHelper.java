/*
 * Applies, reports and removes device password policy for the MDM device admin. applyUnallowed
 * passes a forbidden password to SAFE, but only when the stored SAFE configuration is in a signed
 * or license-accepted state. addParameters adds password compliance values to an outgoing HTTP
 * parameter set. The version the device was activated with decides whether it sends a single
 * legacy code or the newer compliance and set-by-server values, and COPE or work-profile setups
 * also get parent-profile values. remove clears the stored settings and policy flags, then resets
 * parent, device, SAFE and Knox password policies, each inside its own catch so that one failure
 * does not stop the rest.
 */
package com.norvivel.mdm.android.client.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.enterprise.PasswordChange;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.io.UnsupportedEncodingException;

public class PasswordPolicyHelper {
    private static final String TAG = Constants.TAG_PREFFIX+"PPHR";


    public static void applyUnallowed(MDMWrapper mdmWrapper, String password) {
        try {
            // When no SAFE_CONFIGURATION entry exists, the name of Configuration.ExtendedMDM is
            // used. A stored name that is not an enum constant makes valueOf throw, and the outer
            // catch logs it, so nothing is applied.
            Configuration.ExtendedMDMState state = Configuration.ExtendedMDMState.valueOf(mdmWrapper.getDB().getString("SAFE_CONFIGURATION", Configuration.ExtendedMDM.toString()));

            switch (state) {
                case SAFE1_Signed:
                case SAFE2_Signed:
                case SAFE3_Signed:
                case SAFE4_LicenseAccepted:

                    SAFE.setPasswordForbidden(mdmWrapper.getAppContext(), password);
                    break;
                default:
                    AppLog.w(TAG,"forbidden password only applies for SAFE");
                    break;
            }
        } catch (Throwable ex) {
            // Any failure, including one raised inside SAFE, is only logged; the caller gets no
            // result or exception.
            AppLog.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * activated_with_version is always sent, as 0 when the version was never stored, and
     * password_compliant is always sent. Every other key depends on the legacy check and on the
     * profile type.
     */
    public static void addParameters(MDMDeviceAdmin mdmDeviceAdmin, MDMWrapper mdmWrapper, HTTPURLParameter mp) throws UnsupportedEncodingException {
        long activatedWithVersion = mdmWrapper.getDB().getLong(Constants.Flags.ActivatedWithVersion.toString(),0);
        mp.addParameter("activated_with_version", String.valueOf(activatedWithVersion));

        boolean cope = AFWHelper.isCOPE();
        // Legacy activations send the admin's own compliance code unchanged. Newer ones send a
        // value that PasswordChange builds from the current quality and from whether the active
        // password is sufficient.
        if (PasswordChange.useLegacy(activatedWithVersion)) {
            int compliant = mdmDeviceAdmin.getPasswordCompliantCode();
            AppLog.d(TAG,"original password compliant:"+compliant);
            mp.addParameter("password_compliant", String.valueOf(compliant));
            try {
                // Any failure in the parent-profile lookup is logged as a warning.
                // password_compliant_parent is then left out, while password_compliant has already
                // been added.
                if (cope || AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                    ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
                    DevicePolicyManager dpm = mdmDeviceAdmin.getManager().getParentProfileInstance(componentName);
                    mp.addParameter("password_compliant_parent", dpm.isActivePasswordSufficient() ? "1" : "0");
                }

            } catch (Throwable ex) {
                AppLog.w(TAG,ex.getMessage());
            }
        } else {
            // On this path the raw code is only logged; the value actually sent comes from
            // buildPasswordCompliance below.
            int compliant = mdmDeviceAdmin.getPasswordCompliantCode();
            AppLog.d(TAG,"original password compliant:"+compliant);
            ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
            try {
                mp.addParameter("password_compliant", "" + PasswordChange.buildPasswordCompliance(mdmDeviceAdmin.getManager().getPasswordQuality(componentName),
                        mdmDeviceAdmin.getManager().isActivePasswordSufficient())
                );
            } catch (Throwable ignored) {
                // If compliance cannot be computed, -1 is sent, so the server still receives the
                // key.
                mp.addParameter("password_compliant", "-1");
            }

            // Passes the key names of the device-level changed, cleared-by-server and
            // set-by-server timestamps; the parent variant below passes the ParentProfile key
            // names instead.
            mp.addParameter("password_set_by_server",
                    "" + PasswordChange.buildPasswordSetByServer(
                            Constants.Flags.PasswordChangedAt.name(),
                            Constants.Flags.PasswordClearedByServerAt.name(),
                            Constants.Flags.PasswordSetByServerAt.name()
                    )
            );


            try {
                if (cope || AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                    DevicePolicyManager dpm = mdmDeviceAdmin.getManager().getParentProfileInstance(componentName);
                    mp.addParameter("password_compliant_parent",
                            "" + PasswordChange.buildPasswordCompliance(dpm.getPasswordQuality(componentName),
                                    dpm.isActivePasswordSufficient())
                    );
                    // Parent set-by-server is reported only for COPE, not for a plain work
                    // profile, though both get parent compliance.
                    if (cope) {
                        mp.addParameter("password_set_by_server_parent",
                                "" + PasswordChange.buildPasswordSetByServer(
                                        Constants.Flags.ParentProfilePasswordChangedAt.name(),
                                        Constants.Flags.ParentProfilePasswordClearedByServerAt.name(),
                                        Constants.Flags.ParentProfilePasswordSetByServerAt.name()
                                )
                        );
                    }
                }

            } catch (Throwable ex) {
                AppLog.w(TAG,ex.getMessage());
            }

        }
    }

    /**
     * Sets every password limit of the given admin to 0 and the quality to unspecified, then asks
     * SAFE to drop its password policies.
     */
    private static void removeSafeAndDeviceAutolockPolicy(DevicePolicyManager devicePolicyManager,
                                                          ComponentName componentName,
                                                          ThreadSafeEncryptedNoSQLStorage pane ) {

        final String TAG = PasswordPolicyHelper.TAG;

        AppLog.i(TAG,"removeSafeAndDeviceAutolockPolicy [BEGIN]");
        Context ctx = ApplicationContext.getContext();

        // For these DevicePolicyManager setters, 0 means no limit, so the lock timeout and the
        // wipe after failed attempts are lifted.
        devicePolicyManager.setMaximumTimeToLock(componentName, 0);

        devicePolicyManager.setMaximumFailedPasswordsForWipe(componentName, 0);

        devicePolicyManager.setPasswordMinimumLength(componentName, 0);
        devicePolicyManager.setPasswordMinimumLowerCase(componentName, 0);
        devicePolicyManager.setPasswordMinimumUpperCase(componentName, 0);
        devicePolicyManager.setPasswordMinimumLetters(componentName, 0);
        devicePolicyManager.setPasswordMinimumNumeric(componentName, 0);

        devicePolicyManager.setPasswordMinimumLetters(componentName, 0);
        devicePolicyManager.setPasswordMinimumNumeric(componentName, 0);
        devicePolicyManager.setPasswordHistoryLength(componentName, 0);
        devicePolicyManager.setPasswordExpirationTimeout(componentName, 0);
        devicePolicyManager.setPasswordMinimumSymbols(componentName, 0);

        PasswordQualityHelper.set(devicePolicyManager, componentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        AppLog.i(TAG,"removeSafeAndDeviceAutolockPolicy [END]");
        // SAFE cleanup runs only after every platform call succeeds. If one of them throws, this
        // step is skipped and the caller's catch logs the error.
        SAFE.removePasswordPolicies(ctx);

    }


    /**
     * The stored timeout and the policy flags are cleared first, so they end up cleared even if a
     * platform reset fails later. Each reset after them has its own catch, so a failing step does
     * not skip the next.
     */
    public static void remove(DevicePolicyManager devicePolicyManager,
                              ComponentName componentName) {

        ThreadSafeEncryptedNoSQLStorage pane = ThreadSafeEncryptedNoSQLStorage.getInstance();

        MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());

        // Turns off the write-settings policy and both new-password policies, for the device and
        // for the parent, before any platform policy is touched.
        PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, false);
        try {
            ParentProfilePolicy.clearParentPasswordPolicy();
        } catch (Throwable ex) {
            AppLog.w(TAG,ex.getMessage());
        }

        try {
            removeSafeAndDeviceAutolockPolicy(devicePolicyManager, componentName, pane);
        } catch (Throwable ex) {
            AppLog.w(TAG,ex.getMessage());
        }
        try {
            KnoxCompatibilityLayer.resetAutolockPolicies(ApplicationContext.getContext());
        } catch (Throwable ex) {
            AppLog.w(TAG,ex.getMessage());
        }


    }
}
