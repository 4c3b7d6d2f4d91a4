/*
 * Wraps password resets done through DevicePolicyManager or a Knox password policy. After each
 * successful reset it records in MDMWrapper flags whether the server set or cleared the password,
 * choosing the parent-profile flag names when asked. onPasswordChanged records user changes the
 * same way, and note logs each event tagged with the management mode. The remaining methods read
 * those stored flag values back to derive compliance codes and legacy mode, so their answers
 * depend on flags written earlier.
 */
package com.norvivel.mdm.android.client.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;
import android.util.Log;

import com.samsung.android.knox.container.BasePasswordPolicy;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

public class PasswordChange {

    private static final String TAG = Constants.TAG_PREFFIX + "PC";

    /**
     * The isProfileOwner argument is passed on as onReset's parent-profile switch, so true writes
     * the ParentProfile flags. When the platform refuses the reset, this returns false and no flag
     * is written.
     */
    public static boolean reset( DevicePolicyManager dpm,
                                 String password,
                                 int flags, boolean isProfileOwner) {

        if (dpm.resetPassword(password, flags)) {
            onReset(password, isProfileOwner);
            return true;
        }
        return false;
    }

    /**
     * A pass-through that returns the platform's result unchanged.
     */
    public static boolean saveResetPasswordToken( DevicePolicyManager dpm,
                                                  ComponentName component,
                                                  byte[] bytes) {
        return dpm.setResetPasswordToken(component, bytes);
    }

    public static boolean resetPasswordWithToken(DevicePolicyManager dpm,
                                                 ComponentName component,
                                                 String password,
                                                 byte[] bytes,
                                                 int flags,
                                                 boolean parentProfile) {
        if (dpm.resetPasswordWithToken( component, password, bytes, flags )) {
            onReset(password, parentProfile);
            return true;
        }
        return false;
    }

    /**
     * An empty password means the reset cleared it; anything else means one was set. Failures
     * while recording are logged and swallowed, so a reset that succeeded still reports true to
     * its caller.
     */
    private static void onReset(String password, boolean parentProfile) {
        if (StringHelper.isEmpty(password)) {
            try {
                onPasswordCleared(parentProfile);
            } catch (Throwable ex) {
                Log.e(TAG, "Failed to clear password");
            }
        } else {
            try {
                onPasswordSet(parentProfile);
            } catch (Throwable t) {
                Log.e(TAG, "Failed to set a new non-empty password");
            }
        }
    }

    private static void onPasswordCleared(boolean parentProfile) {
        // Flags are keyed by the enum constant's name string.
        MDMWrapper.getInstance().setFlag( parentProfile ? Constants.Flags.ParentProfilePasswordClearedByServerAt.name() : Constants.Flags.PasswordClearedByServerAt.name() );

        note("onPasswordCleared");
    }

    private static void onPasswordSet( boolean isParentProfile) {
        MDMWrapper.getInstance().setFlag( isParentProfile ? Constants.Flags.ParentProfilePasswordSetByServerAt.name() : Constants.Flags.PasswordSetByServerAt.name() );

        note("onPasswordSet");
    }


    /**
     * @param passwordPolicy KNOX PASSWORD POLICY
     * @param payload        password content
     * @param flags          flags
     * @return True on success, false otherwise
     */
    public static boolean resetPasswordWithKnox(BasePasswordPolicy passwordPolicy, String payload, int flags) {
        // Always records the non-parent flags, since false is passed.
        if (passwordPolicy.resetPassword( payload, flags) ) {
            onReset( payload, false );
            return true;
        }
        return false;
    }

    public static void onPasswordChanged( Context context, UserHandle user) {
        if (user != null) {
            note("onPasswordChanged with user " + user);
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                boolean isCosu = AFWHelper.isCOPE();
                if (!isCosu) {
                    MDMWrapper.setFlag(Constants.Flags.PasswordChangedAt.name(), context );
                } else {
                    // A UserHandle prints as "UserHandle{id}", so this matches only user 0 (user
                    // 10 does not match) and routes it to the parent-profile flag. Other users in
                    // COPE mode get PasswordChangedAt.
                    if (user.toString().contains("UserHandle{0}")) {
                        MDMWrapper.setFlag(Constants.Flags.ParentProfilePasswordChangedAt.name(), context );
                    } else {
                        MDMWrapper.setFlag(Constants.Flags.PasswordChangedAt.name(), context );
                    }
                }
            } else {
                MDMWrapper.setFlag(Constants.Flags.PasswordChangedAt.name(), context );
            }
        } else {
            note("onPasswordChanged");
            MDMWrapper.setFlag(Constants.Flags.PasswordChangedAt.name(), context );
        }
    }

    /**
     * Only logs. The prefix shows the mode: WPCO for a COPE work profile, WP for any other work
     * profile, DO for a device owner and DA otherwise. The work-profile check runs first.
     */
    private static void note(String message) {
        if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
            boolean isCosu = AFWHelper.isCOPE();
            if (isCosu) {
                Log.w( TAG, "WPCO -> " + message);
            } else {
                Log.w( TAG, "WP -> " + message);
            }
        } else if (AFWHelper.isDeviceOwner(ApplicationContext.getContext())) {
            Log.w( TAG, "DO -> " + message);
        } else {
            Log.w( TAG, "DA -> " + message);
        }
    }

    /**
     * Quality 0 gives 2 whatever the flag is. Otherwise true gives 1 and false gives 0, so (65536,
     * false) returns 0.
     */
    public static int buildPasswordCompliance(int quality, boolean ifpinanddata ) {
        AppLog.w( TAG, "buildPasswordCompliance:" + quality + "," + ifpinanddata);
        if (quality==0) {
            return 2;
        } else {
            return ifpinanddata ? 1 : 0;
        }
    }

    /**
     * Reads three stored values as longs, and a 0 under key gives 0. Otherwise it returns 1 when
     * the first value is below the larger of the other two plus 1000. For example, 5000, 4500 and
     * 0 give a bound of 5500, so the result is 1; with 7000 as the first value it is 0.
     */
    public static int buildPasswordSetByServer(String key, String pKey, String key2) {
        long flag1 = MDMWrapper.getFlag(ApplicationContext.getContext(), key );
        long flag2 = MDMWrapper.getFlag(ApplicationContext.getContext(), pKey );
        long flag2b = MDMWrapper.getFlag(ApplicationContext.getContext(), key2 );
        if (flag1==0 ) {
            return 0;
        } else if (flag1 < Math.max(flag2,flag2b) + 1000L) {
            return 1;
        }
        return 0;
    }

    public static boolean useLegacy(long versionCode) {
        /*
         * If the server has cleared or set the password, we are not in legacy mode
         */
        if (MDMWrapper.getFlag(ApplicationContext.getContext(), Constants.Flags.PasswordClearedByServerAt.name() )>0) {
            return false;
        }
        if (MDMWrapper.getFlag(ApplicationContext.getContext(), Constants.Flags.PasswordSetByServerAt.name())>0) {
            return false;
        }
        // With neither server flag set, version 60899 is legacy, while 60900 and above are not.
        return (versionCode < 60900);
    }

}
