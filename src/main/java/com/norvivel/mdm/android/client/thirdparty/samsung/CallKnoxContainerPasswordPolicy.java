/*
 * Applies password rules to the Knox container, either through a static flag check or through
 * execute for a named command. processFlag consumes a ChangeKnoxPassword flag held by MDMWrapper,
 * enforces a password change and then starts an app by package name. execute handles
 * enforcePwdChange, resetPassword and setPolicy; setPolicy picks the Knox1 or the Knox2-and-higher
 * path, and each path walks the same parameter keys, setting only those present. The Knox1 path
 * sends every key to ContainerPasswordPolicy, while the Knox2 path splits them between the base
 * policy and the container PasswordPolicy from KNOX3, sometimes under different setter names. Both
 * paths finish with setSuccess(null) and KNOX.checkIsPasswordIsEnough.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.ComponentName;

import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.ContainerPasswordPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxContainerPasswordPolicy extends Call {
    private static final String TAG = Constants.TAG_PREFFIX + "CallKnoxPasswordPolicy";

    public CallKnoxContainerPasswordPolicy(Payload payload,
                                           JSONObject config,
                                           String uid,
                                           JSONObject params) {
        super(payload, config, uid, params);
    }

    /**
     * Returns true only when the flag is above zero and the removal, the enforced change and the
     * start-app call all finish without throwing; a missing flag gives false, and any Throwable is
     * logged as a warning and also gives false.
     */
    public static boolean processFlag(final MDMWrapper mdmWrapper) {

        try {
            if (mdmWrapper.getFlag(Constants.Flags.ChangeKnoxPassword.toString()) > 0) {
                AppLog.i(TAG, "KNOX password change flag found");
                // The flag is removed before enforcing, so if a later step throws, the flag is
                // already gone rather than still pending.
                mdmWrapper.removeFlag(Constants.Flags.ChangeKnoxPassword.toString());
                // The boolean from enforcePwdChange is ignored here; only the start-app result is
                // logged.
                ContainerPasswordPolicy.singleton().enforcePwdChange();
                AppLog.i(TAG,
                        "start app returned = " +
                        KNOX.getEnteprisePolicy(mdmWrapper.getAppContext()).
                        getApplicationPolicy().
                        startApp("com.sec.knox.app.container", null));
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            AppLog.w(CallEnterpriseLicenseModel.class.getCanonicalName(), e.getMessage());
            return false;
        }
    }


    @Override
    public Call execute() {

        ContainerPasswordPolicy containerPasswordPolicy;
        ComponentName deviceAdmin;

        try {
            containerPasswordPolicy = ContainerPasswordPolicy.singleton();
            // The admin component is built from MDMDeviceAdminReceiver and the call's context
            // before any command is matched; the Knox1 path passes it to several setters, the
            // Knox2 path to the base policy setters.
            deviceAdmin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
            // Unlike setPolicy, enforcePwdChange and resetPassword go through the
            // ContainerPasswordPolicy singleton on every Knox version; a command matching none of
            // the three branches returns this untouched.
            if (is("enforcePwdChange")) {
                mustBeTrue(containerPasswordPolicy.enforcePwdChange());
            } else if (is("resetPassword")) {
                mustBeTrue(containerPasswordPolicy.resetPassword());
            } else if (is("setPolicy")) {

                    if (KnoxCompatibilityLayer.useKnox1()) {
                        AppLog.d(TAG, "using Knox1 for policy");
                        setPolicyForKNOX1(containerPasswordPolicy, deviceAdmin);
                    } else if (KnoxCompatibilityLayer.useKnox2orHigher()) {
                        AppLog.d(TAG, "using Knox2 for policy");
                        setPolicyForKNOX2(deviceAdmin);
                    } else {
                        // When neither Knox check holds, setPolicy is reported as UnknownFunction.
                        setFailure(ErrorTag.UnknownFunction);
                    }
            }

        } catch (Throwable e) {
            setFailure(ErrorTag.SevereException, e.getMessage());
        }
        return this;
    }

    /**
     * Each key gets its own try, so a setter that throws records a failure without stopping the
     * keys after it; keys absent from the parameters leave that setting untouched. Apart from
     * forbiddenString, the setters' return values are not checked.
     */
    private void setPolicyForKNOX1(ContainerPasswordPolicy containerPasswordPolicy, ComponentName deviceAdmin) {

        if (contains("passwordQuality")) try {
            // An empty passwordQuality string skips the setting. Every branch below passes the
            // parsed value unchanged: 393216 goes in as 393216, 327680 as 327680, and any other
            // integer as itself.
            if (getS("passwordQuality").length() > 0) {
                if (getI("passwordQuality") == 393216) {
                    containerPasswordPolicy.setPasswordQuality(deviceAdmin,
                            393216);
                } else
                if (getI("passwordQuality") == 327680) {
                    containerPasswordPolicy.setPasswordQuality(deviceAdmin,
                            327680);
                } else {
                    containerPasswordPolicy.setPasswordQuality(deviceAdmin,
                            getI("passwordQuality"));
                }
            }
        } catch (Exception e) {
            // Exceptions map to ErrorTag.Exception and other Throwables to SevereException, both
            // with getMessage, which can be null.
            setFailure(Call.ErrorTag.Exception, e.getMessage());
        } catch (Throwable e) {
            setFailure(Call.ErrorTag.SevereException, e.getMessage());
        }

        if (contains("forbiddenString")) {
            try {
                // forbiddenString is one string split by getComaArray; a false result from the
                // setter is turned into an Exception so it is reported the same way as a thrown
                // one.
                if (!containerPasswordPolicy.setForbiddenStrings(getComaArray(getS("forbiddenString")))) {
                    throw new Exception("Invalid command");
                }
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumCharacterOccurrences")) {
            try {
                containerPasswordPolicy.setMaximumCharacterOccurrences(getI("maximumCharacterOccurrences"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumCharacterSequenceLength")) {
            try {
                containerPasswordPolicy.setMaximumCharacterSequenceLength(getI("maximumCharacterSequenceLength"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumFailedPasswordsForDeviceDisable")) {
            try {
                containerPasswordPolicy.setMaximumFailedPasswordsForDeviceDisable(deviceAdmin, getI("maximumFailedPasswordsForDeviceDisable"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumNumericSequenceLength")) {
            try {
                containerPasswordPolicy.setMaximumNumericSequenceLength(getI("maximumNumericSequenceLength"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumTimeToLock")) {
            try {
                containerPasswordPolicy.setMaximumTimeToLock(deviceAdmin, getI("maximumTimeToLock"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("minimumCharacterChangeLength")) {
            try {
                containerPasswordPolicy.setMinimumCharacterChangeLength(getI("minimumCharacterChangeLength"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("passwordExpires")) {
            try {
                // On this path passwordExpires is passed as given, without the day-to-millisecond
                // conversion done on the Knox2 path.
                containerPasswordPolicy.setPasswordExpires(deviceAdmin, getI("passwordExpires"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("passwordHistory")) {
            try {
                containerPasswordPolicy.setPasswordHistory(deviceAdmin, getI("passwordHistory"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("passwordMinimumLength")) {
            try {
                containerPasswordPolicy.setPasswordMinimumLength(deviceAdmin, getI("passwordMinimumLength"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("passwordVisibilityEnabled")) {
            try {
                containerPasswordPolicy.setPasswordVisibilityEnabled(getB("passwordVisibilityEnabled"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("minPasswordComplexChars")) {
            try {
                // A positive count first sets quality to 393216 and only then applies the count;
                // zero or a negative value leaves quality as set earlier and still passes the
                // value to setMinPasswordComplexChars.
                int value = getI("minPasswordComplexChars");
                if (value > 0) {
                    containerPasswordPolicy.setPasswordQuality(deviceAdmin, 393216);
                }
                containerPasswordPolicy.setMinPasswordComplexChars(deviceAdmin, value);
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        // Success is set after all keys are processed, whether or not a step above called
        // setFailure.
        setSuccess(null);

        // The check receives the Knox1 policy and null; the Knox2 path passes its arguments the
        // other way round.
        KNOX.checkIsPasswordIsEnough(containerPasswordPolicy, null);
    }

    /**
     * Same keys in the same order as the Knox1 path, but the admin-based settings go to the base
     * policy and the string-rule settings to the container PasswordPolicy.
     */
    private void setPolicyForKNOX2(ComponentName deviceAdminReceiver) {

        // Both policies are fetched from KNOX3 on each run; the ContainerPasswordPolicy singleton
        // obtained in execute is not used on this path.
        BasePasswordPolicy basePasswordPolicy = KNOX3.getBasePasswordPolicy();

        PasswordPolicy containerPasswordPolicy = KNOX3.getContainerPasswordPolicy();

        if (contains("passwordQuality")) try {
            if (getS("passwordQuality").length() > 0) {
                if (getI("passwordQuality") == 393216) {
                    basePasswordPolicy.setPasswordQuality(deviceAdminReceiver,
                            393216);
                } else if (getI("passwordQuality") == 327680) {
                    basePasswordPolicy.setPasswordQuality(deviceAdminReceiver,
                            327680);
                } else {
                    basePasswordPolicy.setPasswordQuality(deviceAdminReceiver,
                            getI("passwordQuality"));
                }
            }
        } catch (Exception e) {
            setFailure(Call.ErrorTag.Exception, e.getMessage());
        } catch (Throwable e) {
            setFailure(Call.ErrorTag.SevereException, e.getMessage());
        }

        if (contains("forbiddenString")) {
            try {
                if (!containerPasswordPolicy.setForbiddenStrings(getComaArray(getS("forbiddenString")))) {
                    throw new Exception("Invalid command");
                }
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumCharacterOccurrences")) {
            try {
                containerPasswordPolicy.setMaximumCharacterOccurrences(getI("maximumCharacterOccurrences"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumCharacterSequenceLength")) {
            try {
                containerPasswordPolicy.setMaximumCharacterSequenceLength(getI("maximumCharacterSequenceLength"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumFailedPasswordsForDeviceDisable")) {
            try {
                // maximumFailedPasswordsForDeviceDisable is mapped to
                // setMaximumFailedPasswordsForWipe on this path.
                basePasswordPolicy.setMaximumFailedPasswordsForWipe(deviceAdminReceiver, getI("maximumFailedPasswordsForDeviceDisable"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumNumericSequenceLength")) {
            try {
                containerPasswordPolicy.setMaximumNumericSequenceLength(getI("maximumNumericSequenceLength"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("maximumTimeToLock")) {
            try {
                basePasswordPolicy.setMaximumTimeToLock(deviceAdminReceiver, getI("maximumTimeToLock"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("minimumCharacterChangeLength")) {
            try {
                containerPasswordPolicy.setMinimumCharacterChangeLength(getI("minimumCharacterChangeLength"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("passwordExpires")) {
            try {
                // Converts days to milliseconds; the 1000L factor makes the product long, so large
                // values do not overflow int. Example: 30 gives 30 × 1000 × 3600 × 24 =
                // 2,592,000,000 ms, above Integer.MAX_VALUE.
                basePasswordPolicy.setPasswordExpirationTimeout(deviceAdminReceiver, getI("passwordExpires") * 1000L * 3600L * 24L);
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("passwordHistory")) {
            try {
                // passwordHistory maps to setPasswordHistoryLength here.
                basePasswordPolicy.setPasswordHistoryLength(deviceAdminReceiver, getI("passwordHistory"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("passwordMinimumLength")) {
            try {

                basePasswordPolicy.setPasswordMinimumLength(deviceAdminReceiver, getI("passwordMinimumLength"));
                // getI is read a second time for the log line, so the log shows the parsed
                // parameter, not anything returned by the setter.
                AppLog.d(TAG, "Setting minimum password length using base policy = " + getI("passwordMinimumLength"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("passwordVisibilityEnabled")) {
            try {
                // The container PasswordPolicy gets the visibility flag on this path, while
                // quality, lock time, expiry, history and length go to the base policy.
                containerPasswordPolicy.setPasswordVisibilityEnabled(getB("passwordVisibilityEnabled"));
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        if (contains("minPasswordComplexChars")) {
            try {
                int value = getI("minPasswordComplexChars");
                if (value > 0) {
                    // As on Knox1, a positive count first sets quality to 393216; here the count
                    // goes to setPasswordMinimumSymbols.
                    basePasswordPolicy.setPasswordQuality(deviceAdminReceiver, 393216);
                }
                basePasswordPolicy.setPasswordMinimumSymbols(deviceAdminReceiver, value);
            } catch (Exception e) {
                setFailure(Call.ErrorTag.Exception, e.getMessage());
            } catch (Throwable e) {
                setFailure(Call.ErrorTag.SevereException, e.getMessage());
            }
        }

        setSuccess(null);

        // The check gets null for the container policy and the base policy as its second argument.
        KNOX.checkIsPasswordIsEnough(null, basePasswordPolicy);
    }

}
