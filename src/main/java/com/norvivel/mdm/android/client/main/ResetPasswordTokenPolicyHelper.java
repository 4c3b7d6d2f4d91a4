/*
 * Keeps the reset-password token, and the name of the policy that produced it, in encrypted
 * storage. process picks the policy and records its name. For Legacy it creates a random token,
 * and for UseParameter it stores the token it is given. In both cases the token is then passed to
 * the platform through PasswordChange, while ManagedByServer only records the name. getToken and
 * getBase64Token read the stored Base64 token and first run process with Legacy when none is
 * stored. report sends the stored policy name to the server, and clear removes all three stored
 * keys.
 */
package com.norvivel.mdm.android.client.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WaitForPhoneConfirmation;
import com.norvivel.mdm.android.client.base.tools.WarningHelper;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.enterprise.PasswordChange;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

import java.io.IOException;

public class ResetPasswordTokenPolicyHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "RPT";

    /**
     * Returns the decoded token bytes. If process stores no token, for example when it returns
     * early on a normal device from Android P on, the empty default string is decoded.
     */
    public static byte[] getToken() throws IOException {

        ThreadSafeEncryptedNoSQLStorage tps = ThreadSafeEncryptedNoSQLStorage.getInstance();

        String token = tps.getString(Constants.Keys.ResetPasswordToken.name(), null);
        if (token == null) {
            process(tps, Policy.Legacy.name(), null);
            token = tps.getString(Constants.Keys.ResetPasswordToken.name(), "");
        }

        return Base64.decode(token);
    }

    /**
     * Does the same lookup as getToken but returns the stored Base64 text, which is empty when no
     * token was stored.
     */
    public static String getBase64Token() {
        ThreadSafeEncryptedNoSQLStorage tps = ThreadSafeEncryptedNoSQLStorage.getInstance();

        String token = tps.getString(Constants.Keys.ResetPasswordToken.name(), null);
        if (token == null) {
            process(tps, Policy.Legacy.name(), null);
            token = tps.getString(Constants.Keys.ResetPasswordToken.name(), "");
        }

        return token;
    }

    /**
     * Adds reset_password_token_policy only when a non-empty policy name is stored. Errors are
     * logged and never thrown.
     */
    public static void report(HTTPURLParameter mp) {
        try {
            String policy = ThreadSafeEncryptedNoSQLStorage.getInstance()
                    .getString(Constants.Keys.ResetPasswordTokenPolicy.name(), null);
            if (!StringHelper.isEmpty(policy)) {
                mp.addParameter("reset_password_token_policy", policy);
            }
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
        }
    }


    public enum Policy {
        Legacy,

        UseParameter,
        ManagedByServer
    }

    public static void process(ThreadSafeEncryptedNoSQLStorage pane,
                               String policyName,
                               String token) {
        // On Android P and later on a normal device, this returns before the try, so no policy,
        // token or timestamp is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && AFWHelper.isNormalDevice(ApplicationContext.getContext())) {
            return;
        }
        try {
            Policy policy = Policy.Legacy;
            // A null, empty or unknown name falls back to Legacy. An unknown name is also passed
            // to WarningHelper.
            if (!StringHelper.isEmpty(policyName)) {
                try {
                    policy = Policy.valueOf(policyName);
                } catch (Throwable ex) {
                    WarningHelper.forTheRecord(ex);
                }
            }
            String alreadySetPolicy = pane.getString(Constants.Keys.ResetPasswordTokenPolicy.name(), "");
            // If the same policy is already recorded, nothing is generated again, so repeated
            // calls keep the existing token. The finally block still updates the timestamp.
            if (StringHelper.equals(alreadySetPolicy, policy.name())) {
                return;
            }
            // we update
            pane.setString(Constants.Keys.ResetPasswordTokenPolicy.name(), policy.name());
            // RESET PASSWORD TOKEN.
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                    ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
            switch (policy) {
                case Legacy:
                    AppLog.i(TAG, "Generating token");
                    // Creates 64 random hex characters. Storage gets the Base64 of their bytes,
                    // while the platform gets the raw character bytes.
                    token = WaitForPhoneConfirmation.getRandomHexString(64);
                    String encoded = Base64.encodeBytes(token.getBytes());
                    pane.setString(Constants.Keys.ResetPasswordToken.name(), encoded);
                    PasswordChange.saveResetPasswordToken(devicePolicyManager, componentName, token.getBytes());
                    break;
                case UseParameter:
                    AppLog.i(TAG, "Using received token");
                    // For UseParameter, the token must already be Base64. It is stored as received
                    // and decoded before being passed to the platform.
                    pane.setString(Constants.Keys.ResetPasswordToken.name(), token);
                    PasswordChange.saveResetPasswordToken(devicePolicyManager, componentName, Base64.decode(token));
                    break;
                default:
                    break;
            }
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
        } finally {
            // Runs on every path after the early Android P return, including failures and the
            // already-set return.
            pane.setLong(Constants.Keys.ResetPasswordTokenPolicyAt.name(), System.currentTimeMillis());
        }
    }

    /**
     * Removing the policy name as well means the next call to process, with any policy, runs in
     * full again.
     */
    public static void clear() {
        ThreadSafeEncryptedNoSQLStorage pane = ThreadSafeEncryptedNoSQLStorage.getInstance();

        pane.remove(Constants.Keys.ResetPasswordToken.name());
        pane.remove(Constants.Keys.ResetPasswordTokenPolicy.name());
        pane.remove(Constants.Keys.ResetPasswordTokenPolicyAt.name());
    }
}
