/*
 * Resets the device password by one of two paths, chosen by AFWHelper.isNormalDevice. On a normal
 * device, reset first tries the Knox base password policy on SDK 24 and up, then falls back to
 * PasswordChange.reset through the policy manager. On other devices, both methods reset as the
 * admin component with the token from ResetPasswordTokenPolicyHelper, turning an empty password
 * into null.
 */
package com.norvivel.mdm.android.client.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.enterprise.PasswordChange;
import com.norvivel.mdm.android.client.main.ResetPasswordTokenPolicyHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.io.IOException;

public class ResetPasswordHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "RPH";

    /**
     * Falls back to the policy-manager reset only when the Knox call throws; a false result from
     * Knox is returned as is.
     */
    public static boolean reset(String password, int quality, DevicePolicyManager mDPM) {
        Context context = ApplicationContext.getContext();

        if (AFWHelper.isNormalDevice(context)) {
            if ((Release.SDK_INT > 23)) {
                try {
                    return PasswordChange.resetPasswordWithKnox(
                            KNOX3.enterprise().getBasePasswordPolicy(),
                            password,
                            quality
                    );
                } catch (Throwable t) {
                    AppLog.e(TAG, "lock with KNOX failed: "+t.getMessage());

                }
            }

            return PasswordChange.reset(mDPM, password, quality, false);

        } else {
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
            try {
                // An IOException from the token path is logged and reported as false.
                boolean result = PasswordChange.resetPasswordWithToken(mDPM, admin, StringHelper.isEmpty(password) ? null : password, ResetPasswordTokenPolicyHelper.getToken(), quality, false);
                AppLog.i(TAG, "Using token to reset password:" + result);
                return result;
            } catch (IOException e) {
                AppLog.e(TAG, "reset password failed:" + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Same paths as reset, but without the Knox attempt and with the result discarded; failures
     * reach only the log.
     */
    public static void resetNative(String password, int quality, DevicePolicyManager mDPM) {
        Context context = ApplicationContext.getContext();

        if (AFWHelper.isNormalDevice(context)) {
            PasswordChange.reset(mDPM, password, quality, false);
        } else {
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
            try {
                boolean result = PasswordChange.resetPasswordWithToken(mDPM, admin, StringHelper.isEmpty(password) ? null : password, ResetPasswordTokenPolicyHelper.getToken(), quality, false);
                AppLog.i(TAG, "Using token to reset password:" + result);
            } catch (IOException e) {
                AppLog.e(TAG, "reset password failed:" + e.getMessage());
            }
        }
    }
}
