/*
 * Runs one Samsung Knox restriction command, named in the request, against the device: it either
 * applies a setting or reads back a current state. execute first picks the RestrictionPolicy to
 * act on. That is the Knox3 enterprise manager's policy, wrapped by KnoxCompatibilityLayer when
 * the payload's transparency settings ask for Knox, or the parent EnterpriseDeviceManager
 * instance's policy when the "parent" argument is true. It then walks one if/else chain keyed on
 * the command name. Setters pass their boolean result to mustBeTrue, queries hand theirs to
 * returnBoolean, and a name with no branch marks the call as an unknown function with an
 * operation-not-supported error code.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallRestrictionPolicy extends Call {

    /**
     * Hands every argument to Call unchanged; this class keeps no state of its own.
     */
    public CallRestrictionPolicy(Payload parent, JSONObject command, String TAG, JSONObject arguments) {

        super(parent, command, TAG, arguments);
    }

    /**
     * Returns this after whichever branch ran, with the outcome recorded on the call by the
     * helpers in that branch. Exceptions from Knox calls propagate through the throws clause,
     * except those from the NFC shut-off.
     */
    @Override
    public Call execute() throws Exception {

        // --> KNOX_3.0
        // lets grab a reference to the current enterprise device manager reference
        EnterpriseDeviceManager edm = KNOX3.enterprise();

        // --> KNOX_3.0

        RestrictionPolicy policy = edm.getRestrictionPolicy();
        // The cast assumes the payload is a SafePayload. When its transparency says to use Knox
        // for this call, the policy is swapped for the compatibility layer's version, built from
        // the original policy and the context.
        if (((SafePayload)getPayload()).getTransparency().isUseKnox(this)) {
            policy = KnoxCompatibilityLayer.getRestrictionPolicy(policy, getContext());
        }

        // Case when the command must be executed by admin outside of Work Profile.
        // firstly, supposed to find parent instance and then going on with the execution.
        if (getB("parent")) {
            // Both edm and policy are replaced here. For parent commands the compatibility wrapper
            // chosen above is therefore dropped, and later branches that use edm (DeX, multi-user,
            // NFC) also act on the parent instance.
            edm = EnterpriseDeviceManager.getParentInstance(ApplicationContext.getContext());
            policy = edm.getRestrictionPolicy();
        }

        // Branches are tested top to bottom and only the first matching command name runs. The
        // argument key differs per command: most setters read the boolean "enable", others
        // "allow", so the sender must supply the key each branch reads.
        if (is("allowBluetooth"))
        {
            mustBeTrue(policy.allowBluetooth(getB("enable")));
        } else if (is("allowGoogleAccountsAutoSync")) {
            // Goes straight to KNOX3.enterprise(), so neither the Knox compatibility wrapper nor
            // the parent instance affects this branch or the next one.
            mustBeTrue(KNOX3.enterprise().getRestrictionPolicy().allowGoogleAccountsAutoSync(getB("allow")));
        } else if (is("allowGoogleCrashReport")) {
            mustBeTrue(KNOX3.enterprise().getRestrictionPolicy().allowGoogleCrashReport(getB("allow")));
        } else if (is("allowAirplaneMode")) {
            mustBeTrue(policy.allowAirplaneMode(getB("allow")));
        } else if (is("setDexDisabled")) {
            // Reads "disallow" rather than "enable" or "allow": true is passed to setDexDisabled
            // on the DexManager of the current edm, which is the parent instance when "parent" is
            // set.
            mustBeTrue(edm.getDexManager().setDexDisabled(getB("disallow")));
        } else if (is("allowLockScreenWidget")) {
            // lock screen view type 1: widgets
            mustBeTrue(policy.allowLockScreenView(1, getB("allow")));
        } else if (is("allowLockScreenShortcut")) {
            // lock screen view type 2: shortcuts
            mustBeTrue(policy.allowLockScreenView(2, getB("allow")));
        } else if (is("allowFirmwareRecovery")) {
            mustBeTrue(policy.allowFirmwareRecovery(getB("allow")));
        } else if (is("allowFactoryReset")) {
            mustBeTrue(policy.allowFactoryReset(getB("enable")));
        } else if (is("allowShareList")) {
            mustBeTrue(policy.
                    allowShareList(getB("allow")));
        } else if (is("setCCMode")) {
            // Advanced restrictions come from EnterpriseKnoxManager for the call's context, not
            // from the policy or edm chosen above. The "parent" flag and the compatibility wrapper
            // therefore have no effect on this branch or on the ones down to
            // enableODETrustedBootVerification.
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().setCCMode(getB("enable")));
        } else if (is("allowRemoteControl")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().allowRemoteControl(getB("allow")));
        } else if (is("allowBLE")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().allowBLE(getB("allow")));
        } else if (is("allowFirmwareAutoUpdate")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().allowFirmwareAutoUpdate(getB("allow")));
        } else if (is("allowLocalContactStorage")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().allowLocalContactStorage(getB("allow")));
        } else if (is("allowWifiScanning")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().allowWifiScanning(getB("allow")));
        } else if (is("allowOnlySecureConnections")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().allowOnlySecureConnections(getB("allow")));
        } else if (is("allowUserSetAlwaysOn")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().allowUserSetAlwaysOn(getB("allow")));
        } else if (is("enableODETrustedBootVerification")) {
            mustBeTrue(EnterpriseKnoxManager.getInstance(getContext()).
                    getAdvancedRestrictionPolicy().enableODETrustedBootVerification(getB("allow")));
        } else if (is("allowVideoRecord")) {
            mustBeTrue(policy.allowVideoRecord(getB("enable")));
        } else if (is("allowAudioRecord")) {
            mustBeTrue(policy.allowAudioRecord(getB("enable")));
        } else if (is("allowGoogleCrashReport")) {
            mustBeTrue(policy.allowGoogleCrashReport(getB("enable")));
        } else if (is("allowOTAUpgrade")) {
            mustBeTrue(policy.allowOTAUpgrade(getB("enable")));
        } else if (is("allowPowerOff")) {
            mustBeTrue(policy.allowPowerOff(getB("enable")));
        } else if (is("allowSDCardWrite")) {
            mustBeTrue(policy.allowSDCardWrite(getB("enable")));
        } else if (is("allowStatusBarExpansion")) {
            mustBeTrue(policy.allowStatusBarExpansion(getB("enable")));
        } else if (is("allowWallpaperChange")) {
            mustBeTrue(policy.allowWallpaperChange(getB("enable")));
        } else if (is("allowMultipleUsers")) {
            // The log line comes before the MultiUserManager call, so it is written even when that
            // call throws.
            AppLog.i(TAG, "allowMultipleUsers");
            mustBeTrue(edm.getMultiUserManager().allowMultipleUsers(getB("allow")));

        } else if (is("allowSettingsChanges")) {
            mustBeTrue(policy.allowSettingsChanges(getB("enable")));
        } else if (is("allowVpn")) {
            mustBeTrue(policy.allowVpn(getB("enable")));
        } else if (is("allowWiFi")) {
            mustBeTrue(policy.allowWiFi(getB("enable")));
        } else if (is("setAllowNonMarketApps")) {
            mustBeTrue(policy.setAllowNonMarketApps(getB("enable")));
        } else if (is("setBackgroundData")) {
            mustBeTrue(policy.setBackgroundData(getB("enable")));
        } else if (is("setBackup")) {
            mustBeTrue(policy.setBackup(getB("enable")));
        } else if (is("setBluetoothTethering")) {
            mustBeTrue(policy.setBluetoothTethering(getB("enable")));
        } else if (is("setCameraState")) {
            // The camera is set through the selected policy when transparency says to use the safe
            // path. Otherwise, and only when it says to use Knox, KnoxCompatibilityLayer sets the
            // camera state from the context. When neither holds, this branch makes no camera call.
            if (((SafePayload)getPayload()).getTransparency().isUseSafe(this)) {
                mustBeTrue(policy.setCameraState(getB("enable")));
            } else {
                if (((SafePayload)getPayload()).getTransparency().isUseKnox(this)) {
                    mustBeTrue(KnoxCompatibilityLayer.setCameraState(getContext(), getB("enable")));
                }
            }
        } else if (is("setCellularData")) {
            mustBeTrue(policy.setCellularData(getB("enable")));
        } else if (is("setClipboardEnabled")) {
            mustBeTrue(policy.setClipboardEnabled(getB("enable")));
        } else if (is("setEnableNFC")) {
            boolean enable = getB("enable");
            // When disabling, NFC is first switched off and only then are state changes
            // restricted, so the radio is off before the user loses the ability to change it.
            if (!enable) {
                try {
                    edm.getNfcPolicy().startNFC(false);
                } catch (Throwable e) {
                    AppLog.e(TAG, e.getMessage(), e);
                }
            }
            // The same flag goes to allowNFCStateChange. Enabling therefore only re-allows state
            // changes; nothing here starts NFC.
            mustBeTrue(edm.getNfcPolicy().allowNFCStateChange(enable));
        } else if (is("setHomeKeyState")) {
            mustBeTrue(policy.setHomeKeyState(getB("enable")));
        } else if (is("setLockScreenState")) {
            mustBeTrue(policy.setLockScreenState(getB("enable")));
        } else if (is("setMicrophoneState"))
        {
            mustBeTrue(policy.setMicrophoneState(getB("enable")));
        } else

        if (is("setMockLocation"))
        {
            mustBeTrue(policy.setMockLocation(getB("enable")));
        } else if (is("setScreenCapture")) {
            mustBeTrue(policy.setScreenCapture(getB("enable")));
        } else if (is("allowShareList")) {
            mustBeTrue(policy.allowShareList(getB("allow")));
        } else if (is("setSdCardState")) {
            mustBeTrue(policy.setSdCardState(getB("enable")));
        } else if (is("setTethering")) {
            mustBeTrue(policy.setTethering(getB("enable")));
        } else if (is("setUsbDebuggingEnabled")) {
            mustBeTrue(policy.setUsbDebuggingEnabled(getB("enable")));
        } else if (is("allowUsbHostStorage")) {
            mustBeTrue(policy.allowUsbHostStorage(getB("allow")));
        } else if (is("setUsbMediaPlayerAvailability")) {
            mustBeTrue(policy.setUsbMediaPlayerAvailability(getB("enable")));
        } else if (is("setUsbTethering")) {
            mustBeTrue(policy.setUsbTethering(getB("enable")));
        } else if (is("setWifiTethering")) {
            mustBeTrue(policy.setWifiTethering(getB("enable")));
        } else if (is("isWifiTetheringEnabled")) {
            // Query branches take no arguments and pass the policy's current value straight to
            // returnBoolean.
            returnBoolean(policy.isWifiTetheringEnabled());
        } else if (is("isBackgroundDataEnabled")) {
            returnBoolean(policy.isBackgroundDataEnabled());
        } else if (is("isBluetoothTetheringEnabled")) {
            returnBoolean(policy.isBluetoothTetheringEnabled());
        } else if (is("isCellularDataAllowed")) {
            returnBoolean(policy.isCellularDataAllowed());
        } else if (is("isFactoryResetAllowed")) {
            returnBoolean(policy.isFactoryResetAllowed());
        } else if (is("isGoogleCrashReportAllowed")) {
            returnBoolean(policy.isGoogleCrashReportAllowed());
        } else if (is("isHomeKeyEnabled")) {
            returnBoolean(policy.isHomeKeyEnabled());
        } else if (is("isMockLocationEnabled")) {
            returnBoolean(policy.isMockLocationEnabled());
        } else if (is("isNonMarketAppAllowed")) {
            returnBoolean(policy.isNonMarketAppAllowed());
        } else if (is("isOTAUpgradeAllowed")) {
            returnBoolean(policy.isOTAUpgradeAllowed());
        } else if (is("isPowerOffAllowed")) {
            returnBoolean(policy.isPowerOffAllowed());
        } else if (is("isSDCardWriteAllowed")) {
            returnBoolean(policy.isSDCardWriteAllowed());
        } else if (is("isSdCardEnabled")) {
            returnBoolean(policy.isSdCardEnabled());
        } else if (is("isStatusBarExpansionAllowed")) {
            returnBoolean(policy.isStatusBarExpansionAllowed());
        } else if (is("isTetheringEnabled")) {
            returnBoolean(policy.isTetheringEnabled());
        } else if (is("isUsbDebuggingEnabled")) {
            returnBoolean(policy.isUsbDebuggingEnabled());
        } else if (is("isUsbTetheringEnabled")) {
            returnBoolean(policy.isUsbTetheringEnabled());
        } else if (is("isVpnAllowed")) {
            returnBoolean(policy.isVpnAllowed());
        } else if (is("isWallpaperChangeAllowed")) {
            returnBoolean(policy.isWallpaperChangeAllowed());
        }
        // --> this one needs params
        else if (is("isBackupAllowed")) {
            // Each of these queries passes the boolean "showMsg" argument through to the policy
            // method unchanged.
            returnBoolean(policy.isBackupAllowed(getB("showMsg")));
        } else if (is("isBluetoothEnabled")) {
            returnBoolean(policy.isBluetoothEnabled(getB("showMsg")));
        } else if (is("isCameraEnabled")) {
            returnBoolean(policy.isCameraEnabled(getB("showMsg")));
        } else if (is("isClipboardAllowed")) {
            returnBoolean(policy.isClipboardAllowed(getB("showMsg")));
        } else if (is("isMicrophoneEnabled")) {
            returnBoolean(policy.isMicrophoneEnabled(getB("showMsg")));
        } else if (is("isScreenCaptureEnabled")) {
            returnBoolean(policy.isScreenCaptureEnabled(getB("showMsg")));
        } else if (is("isSettingsChangesAllowed")) {
            returnBoolean(policy.isSettingsChangesAllowed(getB("showMsg")));
        } else if (is("isUsbMediaPlayerAvailable")) {
            returnBoolean(policy.isUsbMediaPlayerAvailable(getB("showMsg")));
        } else if (is("isWiFiEnabled")) {
            returnBoolean(policy.isWiFiEnabled(getB("showMsg")));
        }
        else {
            // Reached only when the command name matches no branch above: the call is marked as an
            // unknown function and the payload carries the operation-not-supported error code.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }
}
