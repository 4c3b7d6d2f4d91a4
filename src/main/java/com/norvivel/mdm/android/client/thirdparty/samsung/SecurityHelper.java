/*
 * Unlocks Knox credential storage through SecurityPolicy and reports the result on a Call tracker.
 * unlockKey reads the current status and, only when storage is locked, asks for an unlock with an
 * empty password. It then polls through waitToUnlock until storage reports no error or the wait
 * runs out. Interruption of the polling sleep propagates to the caller.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;

class SecurityHelper {
    private static final String TAG = "" + Constants.TAG_PREFFIX;

    /**
     * Because of the post-decrement, the loop body runs 60 times, with seconds going from 60 down
     * to 1. Each pass sleeps one second before reading the status, so the wait lasts up to about a
     * minute. It returns true on the first reading equal to KEYSTORE_NO_ERROR.
     */
    public static boolean waitToUnlock(final SecurityPolicy securityPolicy) throws InterruptedException {
        int seconds = 60;
        while (seconds-- > 0) {
            Thread.sleep(1000);
            int status = securityPolicy.getCredentialStorageStatus();
            AppLog.i(TAG, "Credential storage status = " + status);
            if (status != SecurityPolicy.KEYSTORE_NO_ERROR) {
                continue;
            }
            return true;
        }
        return false;
    }

    public static void unlockKey(final Call tracker, final SecurityPolicy policy) throws InterruptedException {
        AppLog.i(TAG, "unlocking key");
        int status = policy.getCredentialStorageStatus();
        AppLog.i(TAG, "Really unlocking: " + status );
        switch (status) {
            // Storage that is already usable counts as success with an empty message, and no
            // unlock is attempted.
            case SecurityPolicy.KEYSTORE_NO_ERROR:
                tracker.setSuccess("");
                return;
            case SecurityPolicy.KEYSTORE_LOCKED:
                // A false result means the unlock request itself was refused, which is reported as
                // UnlockNotPossible. A true result only starts the wait for the status to change.
                boolean unlocked = policy.unlockCredentialStorage("");
                if (!unlocked) {
                    tracker.setFailure(Call.ErrorTag.UnlockNotPossible);
                    return;
                }
                boolean isUnlocked = waitToUnlock(policy);
                if (!isUnlocked) {
                    tracker.setFailure(Call.ErrorTag.UserDidNotUnlock);
                    return;
                }
                tracker.setSuccess("unlocked");
                return;
            // Any other status is reported with its number as text. For example,
            // KEYSTORE_UNINITIALIZED fails as InvalidStatus with "3".
            default:
                tracker.setFailure(Call.ErrorTag.InvalidStatus, "" + status);
        }
    }
}
