/*
 * Thin static adapters over the Knox SDK, plus storage of licensing inputs.
 * requestEnterpriseModelLicensing stores the SAFE, Knox and Knox 3.0 keys in the database, marks
 * the SAFE configuration as waiting for user acceptance and turns on the ActivateSafe policy.
 * activateLicense hands a key straight to the Knox license manager. The kiosk, Wi-Fi and password
 * methods pass their arguments to the Knox policy objects and return their results, while
 * certificateToJson and isCertPreloaded read CertificateInfo fields.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.Context;

import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeCompatibilityLayer {
    private static final String TAG = Constants.TAG_PREFFIX+"SAFECOMP";

    public static void activateLicense(Context context, String safeLicenseKey){
        EnterpriseLicenseManager manager = EnterpriseLicenseManager.getInstance(context);
        manager.activateLicense(safeLicenseKey);
    }

    /**
     * A null knoxLicenseKey leaves any Knox key stored earlier in place. An empty K30 or
     * K30Backwards removes the stored value, so Knox 3.0 keys from an earlier request do not
     * survive a new one.
     */
    public static void requestEnterpriseModelLicensing(MDMWrapper mdmWrapper, String safeLicenseKey, String knoxLicenseKey, String K30, String K30Backwards){
        // Store temporarily and ensure we wait for the user to accept wizard
        mdmWrapper.getDB().setString(SharedStorageUID.Names.TemporarySamsungEnterpiseLicense.toString(), safeLicenseKey);
        mdmWrapper.getDB().setString("SAFE_CONFIGURATION", Configuration.ExtendedMDMState.SAFE4_WaitingUserAcceptance.toString());
        if (knoxLicenseKey != null) {
            mdmWrapper.getDB().setString(SharedStorageUID.Names.TemporaryKnoxEnterpiseLicense.toString(), knoxLicenseKey);
        }
        if (StringHelper.isEmpty(K30)){
            mdmWrapper.getDB().remove(SharedStorageUID.Names.TemporaryKnox30Key.toString());
        }else {
            mdmWrapper.getDB().setString(SharedStorageUID.Names.TemporaryKnox30Key.toString(), K30);
        }
        if (StringHelper.isEmpty(K30Backwards)){
            mdmWrapper.getDB().remove(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString());
        }else {
            mdmWrapper.getDB().setString(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString(),K30Backwards);
        }

        // The policy is enabled last, after every key and the waiting state have been written.
        PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, true);
    }

    public static boolean hideNavigationBar(KioskMode kioskMode, boolean b) {
        return kioskMode.hideNavigationBar(b);
    }

    public static boolean hideStatusBar(KioskMode kioskMode, boolean b) {
        return kioskMode.hideStatusBar(b);
    }


    /**
     * hide is passed directly as the allow argument, so true allows multi-window mode.
     */
    public static void allowMultiWindowMode(KioskMode kioskMode, boolean hide) {
        kioskMode.allowMultiWindowMode(hide);
    }




    /**
     * Stores the details' toString form in encrypted storage; any failure, including a null
     * argument, is only logged.
     */
    public static void saveActivationParameters(JSONObject an_activation_details) {
        try{
            ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.SafeActivationParameters.toString(), an_activation_details.toString());
        }catch(Throwable an_exception){
            AppLog.w(SafeCompatibilityLayer.TAG, an_exception.toString());
        }
    }

    /**
     * Writes the enabled, keystore, private and alias fields into the given object. isIdentity is
     * set from the private key flag only when is_identity is false; with true, any isIdentity
     * already in the object is left as it was.
     */
    public static void certificateToJson(JSONObject element, CertificateInfo certificateInfo, SecurityPolicy securityPolicy, boolean is_identity) throws JSONException {
        element.put("enabled",  certificateInfo.getEnabled());
        element.put("keystore", certificateInfo.getKeystore());
        element.put("private", certificateInfo.getHasPrivateKey());
        certificateInfo.getAlias();
        if (is_identity == false) {
            element.put("isIdentity", certificateInfo.getHasPrivateKey());
        }

        element.put("alias", certificateInfo.getAlias());
    }

    /**
     * True only for a system-preloaded certificate whose alias StringHelper.isEmpty reports as
     * empty; a preloaded certificate with a named alias gives false.
     */
    public static boolean isCertPreloaded(CertificateInfo certificateInfo) {
        return certificateInfo.getSystemPreloaded() && StringHelper.isEmpty(certificateInfo.getAlias());
    }

    public static boolean setAutomaticConnectionToWifi(WifiPolicy wifiPolicy, boolean disable) {
        return wifiPolicy.setAutomaticConnectionToWifi(disable);
    }

    /**
     * Handles only the two biometric commands, fingerprint with type 1 and iris with type 2, using
     * the enable flag from params. Returns true once a command matched and its calls completed,
     * and false for any other command or when any step throws.
     */
    public static boolean checkFingerprint(PasswordPolicy passwordPolicy, CallPasswordPolicy params) {

        try {
            if (params.is("enableFingerprintAuthentication")){
                params.mustBeTrue(passwordPolicy.setBiometricAuthenticationEnabled(1, params.getB("enable")) == true);
                return true;
            }

            if (params.is("enableIrisAuthentication")){
                params.mustBeTrue(passwordPolicy.setBiometricAuthenticationEnabled(2, params.getB("enable")) == true);
                return true;
            }
        }catch(Throwable ae){}

        return false;
    }

    /**
     * Fixed prefix for SMS messages, the same on every call.
     */
    public static String getSMSMessageHeader(){
        return "//MDM5//";
    }
}
