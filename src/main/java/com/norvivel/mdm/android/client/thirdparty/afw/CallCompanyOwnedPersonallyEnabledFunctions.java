/*
 * Runs one named remote call for a company-owned device with a personal profile, which the
 * existing comments call COPE, mostly against the parent-profile DevicePolicyManager so that the
 * policy reaches beyond the work profile. Each recognized function name makes its platform call,
 * marks success with no result and returns this. A name that matches none of the checks is marked
 * with a NoSuchMethodError failure instead. Parameters come from the base Call through has and the
 * typed getters. Exceptions from the single-call functions propagate out of execute, while the
 * password-policy function catches each setting separately.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.ParentProfilePolicy;
import com.norvivel.mdm.android.client.main.PasswordQualityHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.WipeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallCompanyOwnedPersonallyEnabledFunctions extends Call {

    private static final String TAG = Constants.TAG_PREFFIX + "CCBF";

    public CallCompanyOwnedPersonallyEnabledFunctions(
            Payload payload,
            JSONObject request,
            String function,
            JSONObject parameters)
    {
        super(payload,request,function,parameters);
    }

    @Override
    public Call execute() throws Exception {


        DevicePolicyManager manager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(getContext());
        AppLog.i(TAG, "running:" + getFunction());

        AppLog.i(TAG, "Executing in COPE:" + getFunction());

        // calls are executed on the parent profile instance
        DevicePolicyManager parent = manager.getParentProfileInstance(admin);

        if(isFunction("lockDevice")) {
            parent.lockNow();
            setSuccess(null);
            return this;
        }

        if(isFunction("wipeDevice")) {
            // The "flags" parameter is passed unchanged with the parent instance to WipeHelper.
            WipeHelper.wipe(parent, getI("flags"));
            setSuccess(null);
            return this;
        }

        if(isFunction("setCameraDisabled")) {


                // getB is read twice, once for the call and once for the log, so the log shows the
                // same parameter value that was applied.
                parent.setCameraDisabled(admin, getB("disabled"));
                AppLog.i(TAG,"setCameraDisabled("+getB("disabled")+")");

            setSuccess(null);
            return this;
        }

        if(isFunction("setRequiredStrongAuthTimeout")) {
            // The timeout is read as a long in milliseconds.
            parent.setRequiredStrongAuthTimeout(admin, getL("timeoutMs"));
            setSuccess(null);
            return this;
        }
        if(isFunction("setAccountManagementDisabled")) {
            // accountType names the account type whose management is enabled or disabled on the
            // parent.
            parent.setAccountManagementDisabled(admin, getS("accountType"), getB("disabled"));
            setSuccess(null);
            return this;
        }
        if(isFunction("setKeyguardDisabledFeatures")) {
            // "which" is the keyguard feature bitmask, passed through unchanged.
            parent.setKeyguardDisabledFeatures(admin, getI("which"));
            setSuccess(null);
            return this;
        }
        if(isFunction("setScreenCaptureDisabled")) {
            parent.setScreenCaptureDisabled(admin, getB("disabled"));
            setSuccess(null);
            return this;
        }

        if(isFunction("setTrustAgentConfiguration")) {

                PersistableBundle configuration = new PersistableBundle();
                JSONObject bundle = JS.doc(getParameters(), "bundle");
                // names() returns null for an empty JSON object, so an empty "bundle" applies an
                // empty configuration. Every value is stored as a string, whatever its JSON
                // type.
                JSONArray array = bundle.names();
                for (int i = 0; array != null && i < array.length(); i++) {
                    String name = array.getString(i);
                    configuration.putString(name, bundle.optString(name));
                }

                // The trust agent is identified by the packageName and className parameters. The
                // bundle built above replaces that agent's configuration on the parent.
                parent.setTrustAgentConfiguration(
                        admin,
                        new ComponentName(getS("packageName"), getS("className")),
                        configuration);

            setSuccess(null);
            return this;
        }

        if(isFunction("setGlobalSetting")) {
            parent.setGlobalSetting(admin, getS("setting"), getS("value"));
            setSuccess(null);
            return this;
        }

        if(isFunction("addUserRestriction")) {

            // Unlike the other functions here, the restriction is added through the app's own
            // manager, not the parent instance.
            manager.addUserRestriction(admin,getS("key"));
            setSuccess(null);

            return this;
        }

        // Each setting is applied only if its key is present, and each sits in its own try, so a
        // missing or invalid value for one key is logged and the rest are still applied. The call
        // reports success even if every setting failed. Quality is set first, then the minimums,
        // history, expiration, wipe threshold and lock timeout.
        if(isFunction("setDevicePasswordPolicy"))
        {
                try {
                    if (has("qualityByName")) {
                        // Matching is whole-string, so "numeric_complex" selects NUMERIC_COMPLEX
                        // and never NUMERIC.
                        String temp = getS("qualityByName").toUpperCase();
                        // A name not in the list leaves -1, and no quality is set.
                        // This quality is applied to the parent, as is "quality"
                        // below.
                        int quality = -1;
                        if (temp.equalsIgnoreCase("ALPHABETIC"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                        if (temp.equalsIgnoreCase("ALPHANUMERIC"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                        if (temp.equalsIgnoreCase("BIOMETRIC_WEAK"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
                        if (temp.equalsIgnoreCase("COMPLEX"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                        if (temp.equalsIgnoreCase("MANAGED"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_MANAGED;
                        if (temp.equalsIgnoreCase("NUMERIC_COMPLEX"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
                        if (temp.equalsIgnoreCase("NUMERIC"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                        if (temp.equalsIgnoreCase("SOMETHING"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                        if (temp.equalsIgnoreCase("UNSPECIFIED"))
                            quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;

                        // If both "qualityByName" and "quality" are given, both are applied to
                        // the parent, the second last.
                        if (quality != -1)
                            PasswordQualityHelper.set(parent, admin, quality);
                    }
                }
                catch(Throwable e)
                {
                    AppLog.w(TAG, "qualityByName:" + e.getMessage(), e);
                }
                try {
                    if (has("quality")) {
                        PasswordQualityHelper.set(parent, admin, getI("quality"));
                    }
                }
                catch(Throwable e)
                {
                    AppLog.w(TAG, "quality:" + e.getMessage(),e);
                }

                try {
                    if (has("minimumLength"))
                        parent.setPasswordMinimumLength(admin, getI("minimumLength"));
                }
                catch(Throwable e)
                {
                    AppLog.w(TAG, "minimumLength:" + e.getMessage(),e);
                }

                try {
                    if (has("minimumUpperCase"))
                        parent.setPasswordMinimumUpperCase(admin, getI("minimumUpperCase"));
                }
                catch(Throwable e)
                {
                    AppLog.w(TAG, "minimumUpperCase:" + e.getMessage(),e);
                }

                try {
                    if (has("minimumLowerCase"))
                        parent.setPasswordMinimumLowerCase(admin, getI("minimumLowerCase"));
                }
                catch(Throwable e)
                {
                    AppLog.w(TAG, "minimumLowerCase:" + e.getMessage(),e);
                }

                try
                {
                    if (has("minimumLetters"))
                        parent.setPasswordMinimumLetters(admin, getI("minimumLetters"));
                    }
                catch(Throwable e)
                {
                    AppLog.w(TAG, "minimumLetters:" + e.getMessage(),e);
                }

                try {
                    if (has("minimumNumeric"))
                        parent.setPasswordMinimumNumeric(admin, getI("minimumNumeric"));
                }
                    catch(Throwable e)
                    {
                        AppLog.w(TAG, "minimumNumeric:" + e.getMessage(),e);
                    }

                try {
                    if (has("minimumSymbols"))
                        parent.setPasswordMinimumSymbols(admin, getI("minimumSymbols"));
                }
                    catch(Throwable e)
                    {
                        AppLog.w(TAG, "minimumSymbols:" + e.getMessage(),e);
                    }

                try {
                    if (has("minimumNonLetter"))
                        parent.setPasswordMinimumNonLetter(admin, getI("minimumNonLetter"));
                }
                    catch(Throwable e)
                    {
                        AppLog.w(TAG, "minimumNonLetter:" + e.getMessage(),e);
                    }

                try {
                    if (has("historyLength"))
                        parent.setPasswordHistoryLength(admin, getI("historyLength"));
                    }
                    catch(Throwable e)
                {
                    AppLog.w(TAG, "historyLength:" + e.getMessage(),e);
                }
                try {
                if (has("expirationTimeout"))
                    parent.setPasswordExpirationTimeout(admin, getI("expirationTimeout"));
                }
                    catch(Throwable e)
                    {
                        AppLog.w(TAG, "expirationTimeout:" + e.getMessage(),e);
                    }

                try {
                    if (has("maximumFailedPasswordsForWipe"))
                        parent.setMaximumFailedPasswordsForWipe(admin, getI("maximumFailedPasswordsForWipe"));
                    }
                    catch(Throwable e)
                {
                    AppLog.w(TAG, "maximumFailedPasswordsForWipe:" + e.getMessage(),e);
                }

                try {
                    // maximumTimeToLock is likewise read as an int and widened to long.
                    if (has("maximumTimeToLock"))
                        parent.setMaximumTimeToLock(admin, getI("maximumTimeToLock"));
                    }
                    catch(Throwable e)
                {
                    AppLog.w(TAG, "maximumTimeToLock:" + e.getMessage(),e);
                }
                try {
                    // The trace runs on the app's own manager, after all settings; a failure in it
                    // is only logged.
                    ParentProfilePolicy.tracePasswordPolicy(manager, admin);
                }
                catch(Throwable e)
                {
                    AppLog.w(TAG, "TRACE:" + e.getMessage(),e);
                }
            setSuccess(null);
            return this;
        }

        // all other calls need to fail on COPE
        setFailure(ErrorTag.NoSuchMethodError);
        return this;
    }


}
