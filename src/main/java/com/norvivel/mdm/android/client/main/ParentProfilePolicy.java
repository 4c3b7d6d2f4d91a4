/*
 * Applies a password policy received as JSON to the device, either through a DevicePolicyManager
 * or through Knox policy objects, and can also reset the parent profile's password requirements to
 * zero. The FIELDS table maps each JSON key to a Policies constant. When the status stored under
 * the given key is 1, applyPasswordPolcy walks that table in order and sends each present field to
 * a per-policy helper. Several helpers raise a shared quality floor, which is applied at the end
 * unless the data set the quality explicitly. The status is then set to 2, and conclude always
 * runs to record whether the active password meets the policy.
 */
package com.norvivel.mdm.android.client.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.text.format.DateUtils;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.enterprise.PasswordChange;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.security.ResetPasswordHelper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class ParentProfilePolicy {

    /**
     * Order matters: fields are applied in this order, so a later entry (for example
     * extended_quality after minlength) can override what an earlier helper did to the password
     * quality. setOnlyDevice entries are skipped unless isDevice is true. setInteger(false)
     * entries are not read with optInt, so their intValue stays 0 and their helper reads the
     * string itself. timeout passes 360 to optInt as its fallback value.
     */
    private static final PolicyField FIELDS[] = new PolicyField[]{
            new PolicyField("history", Policies.HistoryLength).setOnlyDevice(true),
            new PolicyField("mixednumbers", Policies.MixedNumbers),
            new PolicyField("minlength", Policies.MinimumLength),
            new PolicyField("attempts", Policies.MaximumFailedPasswordsForWipe),
            new PolicyField("maxtimeout", Policies.MaxTimeout),
            new PolicyField("timeout", Policies.Timeout).setOnlyDevice(true).setDefaultInteger(360),
            new PolicyField("expire", Policies.Expiration),
            new PolicyField("mixedcase", Policies.MixedCase),
            new PolicyField("mincomplexchar", Policies.MinimumComplex),
            new PolicyField("unallowed", Policies.Unallowed).setInteger(false),
            new PolicyField("extended_regex_pattern", Policies.KnoxRegExPattern).setInteger(false),
            new PolicyField("extended_min_complex", Policies.KnoxMinComplex),
            new PolicyField("extended_quality", Policies.Quality),
            new PolicyField("password", Policies.ResetPassword).setOnlyDevice(true).setInteger(false),
    };
    private static final String TAG = Constants.TAG_PREFFIX + "PPP";

    /**
     * Each requirement is cleared in its own try block, so a setter that throws is only logged and
     * the remaining setters still run. Quality is first set to MANAGED, the counts and timeouts
     * are then zeroed, and the quality finally ends at UNSPECIFIED.
     */
    public static void clearParentPasswordPolicy() {
        AppLog.i(TAG, "clearParentPasswordPolicy");
        MDMDeviceAdmin mda = new MDMDeviceAdmin(ApplicationContext.getContext());
        // The parent-profile instance makes these calls act on the parent profile's policy rather
        // than on the admin's own profile.
        DevicePolicyManager dpm = mda.getManager().getParentProfileInstance(mda.getComponent());
        ComponentName cn = mda.getComponent();
        try {
            PasswordQualityHelper.set(dpm, cn, DevicePolicyManager.PASSWORD_QUALITY_MANAGED);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordMinimumLength(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setMaximumTimeToLock(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setMaximumFailedPasswordsForWipe(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordMinimumLowerCase(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordMinimumUpperCase(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordMinimumLetters(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordMinimumNumeric(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordMinimumNonLetter(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordMinimumSymbols(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordMinimumNumeric(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordHistoryLength(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            dpm.setPasswordExpirationTimeout(cn, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            PasswordQualityHelper.set(dpm, cn, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * key names the database entry holding this policy's status. Only status 1 triggers
     * application, and 2 is written once it is done; any other status, including the default 0,
     * skips straight to conclude. isDevice lets onlyDevice fields through, and isKnox routes most
     * helpers to KNOX3 instead of dpm.
     */
    public static void applyPasswordPolcy(JSONCursor data, DevicePolicyManager dpm, ComponentName cn, Constants.Keys key, Constants.PolicyType policy, boolean isDevice, boolean isKnox) {

        AppLog.d(TAG, "===[ BEGIN ]===");
        // valueOf throws IllegalArgumentException if the stored string matches no ExtendedMDMState
        // constant. This happens before any try block, so applyPasswordPolcy would then exit
        // without applying or concluding.
        Configuration.ExtendedMDMState extendedMdm = Configuration.ExtendedMDMState.valueOf(MDMWrapper.getInstance().getDB().getString("SAFE_CONFIGURATION", Configuration.ExtendedMDM.toString()));
        ThreadSafeEncryptedNoSQLStorage db = MDMWrapper.getInstance().getDB();
        long l_status = db.getLong(key.toString(), 0);
        AppLog.d(TAG, "=== applyPasswordPolcy:" + key + " === [status:" + l_status + " extendedMdm:" + extendedMdm + " extendedFunc:" + isDevice + ":useKnox:" + isKnox + "]");

        if (l_status == 1) {

            // the policy may carry the password to reset, which must not be logged
            AppLog.d(TAG, "applying new policy:" + (data.has("password") ? "(contains password)" : data));

            PolicyField[] all = FIELDS;

            // quality is a floor that only rises. For example, data with minlength 6 and
            // mixedcase: MinimumLength raises it to NUMERIC, then MixedCase raises it to COMPLEX.
            // COMPLEX is applied at the end unless extended_quality was present.
            int quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            boolean setQuality = false;
            for (PolicyField field : all) {
                if (data.has(field.getFieldName()) && (field.isOnlyDevice() ? isDevice : true)) {
                    Object value = null;
                    try {
                        int intValue = 0;
                        // For string fields, value stays null until the helper returns the string
                        // it read, so a failure before that logs null.
                        if (field.isInteger()) {
                            value = intValue = data.optInt(field.getFieldName(), field.getDefaultInteger());
                        }
                        // Every Policies constant has a case, so default is reached only if a
                        // constant is added without one. Any exception from a helper is caught
                        // below, so one failing field is logged as Failure and the rest still
                        // apply.
                        switch (field.getName()) {
                            case MinimumComplex:
                                quality = MinimumComplex(dpm, cn, isKnox, quality, intValue);
                                break;
                            case MinimumLength:
                                quality = MinimumLength(dpm, cn, isKnox, quality, intValue);
                                break;
                            case MaxTimeout:
                                MaxTimeout(dpm, cn, isKnox, intValue);
                                break;
                            // An explicit quality sets setQuality, so the accumulated floor is not
                            // applied afterwards and the sent value stands even if it is lower
                            // than that floor.
                            case Quality:
                                Quality(dpm, cn, isKnox, intValue);
                                setQuality = true;
                                break;
                            case Expiration:
                                Expiration(dpm, cn, isKnox, extendedMdm, intValue);
                                break;
                            case MixedCase:
                                quality = MixedCase(dpm, cn, isKnox, quality);
                                break;
                            case MixedNumbers:
                                quality = MixedNumbers(dpm, cn, isKnox, quality);
                                break;
                            case MaximumFailedPasswordsForWipe:
                                MaximumFailedPasswordsForWipe(dpm, cn, isKnox, intValue);
                                break;
                            case Timeout:
                                Timeout(cn, isKnox, intValue, dpm);
                                break;
                            case Unallowed:
                                value = Unallowed(data, isKnox, field, value);
                                break;
                            case HistoryLength:
                                HistoryLength(dpm, cn, isKnox, intValue);
                                break;
                            case KnoxRegExPattern:
                                setReg(data, extendedMdm, field);
                                break;
                            case KnoxMinComplex:
                                setKnoxMinComplex(cn, isKnox, extendedMdm, intValue);
                                break;
                            case ResetPassword:
                                value = ResetPassword(data, dpm, isKnox, field, cn);
                                break;
                            default:
                                throw new Exception("unknown policy");
                        }

                        // forLog masks the reset password, so only other values appear in the log.
                        AppLog.w(TAG, "Success: " + field.getName() + "=" + forLog(field, value));
                    } catch (Throwable t) {
                        AppLog.w(TAG, "Failure: " + field.getName() + "=" + forLog(field, value) + " produced " + t.getMessage());
                    }
                }
            }

            // This call sits outside any try block: if it throws, the status is not set to 2 and
            // conclude does not run.
            if (!setQuality) {
                Quality(dpm, cn, isKnox, quality);
                AppLog.w(TAG, "finally applying quality: " + ParentProfilePolicy.toLabel(quality));
            }

            // Writing 2 means later calls with the same key skip re-application and only refresh
            // compliance through conclude, until the status is 1 again.
            db.setInt(key.toString(), 2);
        }

        // Runs for every status, so compliance is re-evaluated even when nothing new was applied.
        conclude(dpm, cn, key, policy, isKnox);
        AppLog.d(TAG, "===[ END ]===");
    }

    // the password to reset must not end up in the log
    private static Object forLog(PolicyField field, Object value) {
        return field.getName() == Policies.ResetPassword && value != null ? "***" : value;
    }

    /**
     * Compliance is checked on the Knox base policy when kpPassword is true, otherwise on dpm.
     * PolicyHelper.setPolicy receives the negation, so true there means the password is
     * insufficient. The field trace runs only in verbose releases.
     */
    private static void conclude(DevicePolicyManager dpm, ComponentName cn, Constants.Keys key, Constants.PolicyType policy, boolean kpPassword) {
        boolean compliant = kpPassword
                ? KNOX3.getBasePasswordPolicy().isActivePasswordSufficient() : dpm.isActivePasswordSufficient();

        PolicyHelper.setPolicy(policy, !compliant);
        if (Release.VERBOSE) {
            AppLog.d(TAG, "================= " + key + " =====================");
            if (kpPassword) {
                tracePasswordPolicyKnox(cn);
            } else {
                tracePasswordPolicy(dpm, cn);
            }
        }
    }

    /**
     * The Knox path sets a device-disable threshold, while the dpm path sets the wipe threshold,
     * from the same count.
     */
    private static void MaximumFailedPasswordsForWipe(DevicePolicyManager dpm, ComponentName cn, boolean kpPassword, int value) {
        if (kpPassword) {
            KNOX3.getContainerPasswordPolicy().setMaximumFailedPasswordsForDeviceDisable(value);
        } else {
            dpm.setMaximumFailedPasswordsForWipe(cn, value);
        }
    }

    /**
     * The returned floor is ALPHANUMERIC. On the dpm path it sets a minimum of one non-letter,
     * then makes sure the current quality is at least COMPLEX before requiring one digit; Android
     * enforces these per-character minimums only at COMPLEX quality. The Knox path changes only
     * the floor.
     */
    private static int MixedNumbers(DevicePolicyManager dpm, ComponentName cn, boolean kp, int quality) {
        if (quality < DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
            quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }

        if (!kp) {
            dpm.setPasswordMinimumNonLetter(cn, 1);
            ensureQuality(dpm, cn, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
            dpm.setPasswordMinimumNumeric(cn, 1);
        }

        return quality;
    }

    /**
     * Only raises the quality; a current quality at or above qualityNeed is left untouched.
     */
    private static void ensureQuality(DevicePolicyManager dpm, ComponentName cn, int qualityNeed) {
        int quality = dpm.getPasswordQuality(cn);
        if (quality < qualityNeed) {
            PasswordQualityHelper.set(dpm, cn, qualityNeed);
        }
    }

    /**
     * The Knox path sets no character minimums and only lifts the returned floor to COMPLEX.
     */
    private static int MixedCase(DevicePolicyManager dpm, ComponentName cn, boolean kp, int quality) {
        if (!kp) {
            dpm.setPasswordMinimumUpperCase(cn, 1);
            dpm.setPasswordMinimumLowerCase(cn, 1);
        }
        return quality < DevicePolicyManager.PASSWORD_QUALITY_COMPLEX ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX : quality;
    }

    /**
     * value is in days. Knox and SAFE receive it unchanged, while the dpm path converts it to
     * milliseconds in long arithmetic: 30 days gives 30 × 86,400,000 = 2,592,000,000 ms.
     */
    private static void Expiration(DevicePolicyManager dpm, ComponentName cn, boolean kp, Configuration.ExtendedMDMState eMDM, int value) {
        if (kp) {
            KNOX3.getContainerPasswordPolicy().setPasswordExpires(cn, value);
        } else if (eMDM == Configuration.ExtendedMDMState.SAFE4_LicenseAccepted) {
            SAFE.setPasswordExpiration(ApplicationContext.getContext(), value);
        } else {
            dpm.setPasswordExpirationTimeout(cn, value * DateUtils.DAY_IN_MILLIS);
        }
    }

    private static void Quality(DevicePolicyManager dpm, ComponentName cn, boolean kp, int value) {
        if (kp) {
            KNOX3.getBasePasswordPolicy().setPasswordQuality(cn, value);
        } else {
            PasswordQualityHelper.set(dpm, cn, value);
        }
    }

    /**
     * value is in minutes, for example 5 gives 300,000 ms. The Knox path casts the product to int,
     * which overflows for values above 35,791 minutes.
     */
    private static void MaxTimeout(DevicePolicyManager dpm, ComponentName cn, boolean kp, int value) {
        if (kp) {
            KNOX3.getBasePasswordPolicy().setMaximumTimeToLock(cn, (int) (value * 60000L));
        } else {
            dpm.setMaximumTimeToLock(cn, value * 60000L);
        }
    }

    /**
     * A positive length raises dpm's current quality to NUMERIC if it is lower, even on the Knox
     * path, because a minimum length needs at least numeric quality. A length of 0 leaves both
     * dpm's quality and the returned floor unchanged; a positive one gives at least NUMERIC.
     */
    private static int MinimumLength(DevicePolicyManager dpm, ComponentName cn, boolean kp, int quality, int intValue) {
        if (dpm.getPasswordQuality(cn) < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC && intValue > 0) {
            PasswordQualityHelper.set(dpm, cn, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        }
        if (kp) {
            KNOX3.getBasePasswordPolicy().setPasswordMinimumLength(cn, intValue);
        } else {
            dpm.setPasswordMinimumLength(cn, intValue);
        }
        return intValue > 0 && quality < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC ? DevicePolicyManager.PASSWORD_QUALITY_NUMERIC : quality;
    }

    /**
     * Reads the field as a string. For Knox, the string is split on commas, and a false result
     * becomes an exception through mustBeTrue. The string is returned so the loop can log it.
     */
    private static Object Unallowed(JSONCursor data, boolean kp, PolicyField field, Object value) throws Exception {
        value = data.optString(field.getFieldName());
        if (kp) {
            mustBeTrue(KNOX3.getContainerPasswordPolicy().setForbiddenStrings(Call.getComaArray((String) value)));
        } else {
            PasswordPolicyHelper.applyUnallowed(MDMWrapper.getInstance(), (String) value);
        }
        return value;
    }

    /**
     * value is in minutes, and defaults to 360 through FIELDS when optInt falls back. A false Knox
     * result is turned into a Failure.
     */
    private static void Timeout(ComponentName cn, boolean kp, int value, DevicePolicyManager dpm) throws Exception {
        if (kp) {
            mustBeTrue(KnoxCompatibilityLayer.setTimeoutInMinutes(MDMWrapper.getInstance(), cn, value));
        } else {
            ScreenTimeoutHelper.applyInMinutes(value);
        }
    }

    /**
     * Works only on Knox or with an accepted SAFE4 license; otherwise it throws, so the field is
     * logged as a Failure.
     */
    private static void setKnoxMinComplex(ComponentName cn, boolean kp, Configuration.ExtendedMDMState eMDM, int intValue) throws Exception {
        if (kp) {
            KNOX3.getContainerPasswordPolicy().setMinPasswordComplexChars(cn, intValue);
        } else if (eMDM == Configuration.ExtendedMDMState.SAFE4_LicenseAccepted) {
            SAFE.setMinPasswordComplexChars(ApplicationContext.getContext(), intValue);
        } else {
            throw new Exception("only in knox");
        }
    }

    /**
     * Ignores the Knox flag and works only with an accepted SAFE4 license. An absent or empty
     * pattern is passed on as an empty string.
     */
    private static void setReg(JSONCursor data, Configuration.ExtendedMDMState eMDM, PolicyField field) throws Exception {
        String reg = data.optString(field.getFieldName(), "");

        if (eMDM != Configuration.ExtendedMDMState.SAFE4_LicenseAccepted) {
            throw new Exception("only in knox stadard");
        }
        SAFE.setRequiredPasswordPattern(ApplicationContext.getContext(), reg);
    }

    /**
     * On the dpm path any positive count is reduced to one symbol and one non-letter, so 3 gives 1
     * and 1, while 0 is passed unchanged. The returned floor is COMPLEX whatever the count.
     */
    private static int MinimumComplex(DevicePolicyManager dpm, ComponentName cn, boolean kp, int quality, int intValue) {
        if (kp) {
            KNOX3.getContainerPasswordPolicy().setMinPasswordComplexChars(cn, intValue);
        } else {
            dpm.setPasswordMinimumSymbols(cn, intValue > 0 ? 1 : intValue);
            dpm.setPasswordMinimumNonLetter(cn, intValue > 0 ? 1 : intValue);
        }
        return quality < DevicePolicyManager.PASSWORD_QUALITY_COMPLEX ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX : quality;
    }

    /**
     * Returns the password it read so that forLog can recognise and mask it. On the dpm path a
     * false result from ResetPasswordHelper becomes an exception, which the loop logs as a
     * Failure.
     */
    private static Object ResetPassword(JSONCursor data, DevicePolicyManager dpm, boolean kp, PolicyField field, ComponentName cn) throws Exception {
        Object value;
        if (kp) {
            value = data.optString(field.getFieldName(), "");
            PasswordChange.resetPasswordWithKnox(KNOX3.getBasePasswordPolicy(), (String) value, 0);
        } else {
            value = data.optString(field.getFieldName(), "");
            if (!ResetPasswordHelper.reset((String) value, 0, dpm)) {
                throw new Exception("reset password did not work");
            }
        }
        return value;
    }

    /**
     * Turns a false return from a vendor call into an exception so the caller's catch logs it as a
     * Failure.
     */
    private static void mustBeTrue(boolean b) throws Exception {
        if (!b) {
            throw new Exception("failed to execute");
        }
    }

    /**
     * The same history count goes to the Knox container policy or to dpm.
     */
    private static void HistoryLength(DevicePolicyManager dpm, ComponentName cn, boolean kp, int value) {
        if (kp) {
            KNOX3.getContainerPasswordPolicy().setPasswordHistory(cn, value);
        } else {
            dpm.setPasswordHistoryLength(cn, value);
        }
    }


    /**
     * Used only for log output; a value matching no listed constant is shown as "UNKNOWN:"
     * followed by the number.
     */
    private static String toLabel(int quality) {
        switch (quality) {
            case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                return "unspecified";
            case DevicePolicyManager.PASSWORD_QUALITY_MANAGED:
                return "managed";
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                return "complex";
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                return "numeric complex";
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                return "alphanumeric";
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                return "alphabetic";
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                return "something";
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                return "numeric";
            case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:
                return "biometric weak";
            default:
                return "UNKNOWN:" + quality;
        }
    }

    /**
     * Logs the current dpm values for the component. The failed-attempt count is read without a
     * component, and quality is logged through toLabel.
     */
    public static void tracePasswordPolicy(DevicePolicyManager dpm, ComponentName cn) {
        AppLog.d(TAG, "attempts=" + dpm.getCurrentFailedPasswordAttempts());
        AppLog.d(TAG, "max attempts=" + dpm.getMaximumFailedPasswordsForWipe(cn));
        AppLog.d(TAG, "time to lock=" + dpm.getMaximumTimeToLock(cn));
        AppLog.d(TAG, "expiration=" + dpm.getPasswordExpiration(cn));
        AppLog.d(TAG, "expiration timeout=" + dpm.getPasswordExpirationTimeout(cn));
        AppLog.d(TAG, "history length=" + dpm.getPasswordHistoryLength(cn));
        AppLog.d(TAG, "min length=" + dpm.getPasswordMinimumLength(cn));
        AppLog.d(TAG, "min letters=" + dpm.getPasswordMinimumLetters(cn));
        AppLog.d(TAG, "min lowercase=" + dpm.getPasswordMinimumLowerCase(cn));
        AppLog.d(TAG, "min nonletter=" + dpm.getPasswordMinimumNonLetter(cn));
        AppLog.d(TAG, "min numeric=" + dpm.getPasswordMinimumNumeric(cn));
        AppLog.d(TAG, "min password symbols=" + dpm.getPasswordMinimumSymbols(cn));
        AppLog.d(TAG, "min uppercase=" + dpm.getPasswordMinimumUpperCase(cn));
        AppLog.d(TAG, "quality=" + ParentProfilePolicy.toLabel(dpm.getPasswordQuality(cn)));
        AppLog.d(TAG, "active password suficient=" + dpm.isActivePasswordSufficient());
    }

    private static void tracePasswordPolicyKnox(ComponentName cn) {
    }

    /**
     * Each constant selects one case in applyPasswordPolcy's switch, and FIELDS ties it to its
     * JSON key. A new constant needs both a FIELDS entry and a switch case to take effect.
     */
    enum Policies {
        MinimumComplex,
        MinimumLength,
        MaxTimeout,
        Quality,
        Expiration,
        MixedCase,
        MixedNumbers,
        MaximumFailedPasswordsForWipe,
        Timeout,
        Unallowed,
        HistoryLength,
        KnoxRegExPattern,
        KnoxMinComplex,
        ResetPassword,
    }
}
