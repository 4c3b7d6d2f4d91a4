/*
 * Carries out password policy commands on the Knox password policy, but first lets the
 * compatibility layer claim the call: if checkFingerprint returns true, the call is returned as it
 * stands. Otherwise the function name selects one command: a reboot flag, pattern visibility,
 * forbidden strings, change timeout, a forced change, or reading and setting expiry for the app's
 * device admin component. Unknown names get the not-supported code, and with no try block any
 * exception reaches the caller.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.ComponentName;
import android.util.Log;

import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallPasswordPolicy extends Call {
    public CallPasswordPolicy(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    @Override
    public Call execute() {
        PasswordPolicy policy = KNOX3.enterprise().getPasswordPolicy();

        // getB("enable") is read for logging before the function is known, so it runs even for
        // commands that carry no enable key.
        AppLog.d("here1 CallPasswordPolicy", "" + getB("enable"));
        // When the compatibility layer claims the call, no branch below runs and the outcome is
        // whatever checkFingerprint recorded.
        if (SafeCompatibilityLayer.checkFingerprint(policy, this)) {
            return this;
        }

        if (is("reboot")) {
            // Only sets REBOOT_FLAG through MDMWrapper; no reboot happens here and no result is
            // set on the call.
            MDMWrapper.setFlag("REBOOT_FLAG", this.getContext());
        } else if (is("setScreenLockPatternVisibilityEnabled")) {
            AppLog.d("here2 CallPasswordPolicy", "" + getB("enable"));
            boolean status = policy.setScreenLockPatternVisibilityEnabled(getB("enable"));
            mustBeTrue(status);
        } else if (is("setForbiddenStrings")) {
            // The payload list is copied into an array for the Knox call; toArray with a
            // zero-length array allocates one of the right size.
            String[] list = getStringArray("strings").toArray(new String[0]);
            boolean status = policy.setForbiddenStrings(list);
            mustBeTrue(status);
        } else if (is("setPasswordChangeTimeout")) {
            boolean status = policy.setPasswordChangeTimeout(getI("timeout"));
            mustBeTrue(status);
        } else if (is("enforcePwdChange")) {
            boolean status = policy.enforcePwdChange();
            mustBeTrue(status);
            AppLog.d(TAG, "### Autolock: Enforcing password change");
        } else if (is("getPasswordChangeTimeout")) {
            long value = policy.getPasswordChangeTimeout();
            setSuccess("" + value);
        } else if (is("getPasswordExpires")) {
            // Expiry is read and set for the MDMDeviceAdminReceiver component, so the value is the
            // one tied to this app's device admin.
            long value = policy.getPasswordExpires(
                    new ComponentName(this.getContext(), MDMDeviceAdminReceiver.class)
            );
            setSuccess(value + "");
        } else if (is("setPasswordExpires")) {
            policy.setPasswordExpires(
                    new ComponentName(this.getContext(), MDMDeviceAdminReceiver.class),
                    getI("value")
            );
        } else if (is("enforcePwdChange")) {
            try {
                boolean status = policy.enforcePwdChange();
                mustBeTrue(status);
                AppLog.d(TAG, "### Autolock: Enforcing password change");
            } catch (Exception e) {
                AppLog.d(TAG, "### Autolock: Not enforcing password change");
                Log.d(TAG, "### Autolock Exception: " + e.getMessage());
            }
        } else {
            this.setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }
}
