/*
 * Maps the platform's storage-encryption status onto EncryptionStatus and requests encryption or
 * decryption through DevicePolicyManager for an admin component. Both request methods read the
 * status first and act from one state only, Inactive or Active, returning every other status
 * unchanged. Failures, including a missing platform method, become Unsupported. reactOnEncrypted
 * drops one stored key from the client database.
 */
package com.norvivel.mdm.android.client.base.tools;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class EncryptionHelper {

    final private static String TAG = Constants.TAG_PREFFIX + "EH";

    /**
     * getStatus yields only Active, Activating, Inactive or Unsupported; the Open values come only
     * from the request methods.
     */
    public enum EncryptionStatus {Unsupported, Active, Activating, Inactive, OpenEncryptionActivity, DeviceAdminIsDisabled, DeviceAdminNotAvailable, OpenDecryptionActivity}

    public static EncryptionStatus enableDeviceEncryption(ComponentName deviceAdmin, DevicePolicyManager dpm, MDMWrapper local) {
        local.trace("enableDeviceEncryption()");
        EncryptionStatus currentStatus = getStatus(dpm);
        local.trace("enableDeviceEncryption with current state = " + currentStatus);
        switch (currentStatus) {
            case Active:
            case DeviceAdminNotAvailable:
            case DeviceAdminIsDisabled:
            case Unsupported:
            case Activating:
                return currentStatus;
            case Inactive:
                try {
                    // setStorageEncryption's return is traced but not checked, so
                    // OpenEncryptionActivity is returned whatever it reports.
                    local.trace("setStorageEncryption(true)=" + dpm.setStorageEncryption(deviceAdmin, true));
                    return EncryptionStatus.OpenEncryptionActivity;
                } catch (NoSuchMethodError ee) {
                    local.trace("Can't apply storage encryption, not such a method");
                    return EncryptionStatus.Unsupported;
                } catch (Exception ee) {
                    local.traceException(ee, "Can't apply storage encryption");
                    return EncryptionStatus.Unsupported;
                }
        }
        return EncryptionStatus.Unsupported;
    }

    public static EncryptionStatus disableDeviceEncryption(ComponentName deviceAdmin, DevicePolicyManager dpm, MDMWrapper local) {
        local.trace("disableDeviceEncryption()");
        EncryptionStatus currentStatus = getStatus(dpm);
        local.trace("current status = " + currentStatus);
        switch (currentStatus) {
            case Active:
                try {
                    // Mirrors the enable path: only Active triggers the request, and failures
                    // return Unsupported without being traced.
                    local.trace("setStorageEncryption(false)=" + dpm.setStorageEncryption(deviceAdmin, false));
                    return EncryptionStatus.OpenDecryptionActivity;
                } catch (NoSuchMethodError ee) {
                    return EncryptionStatus.Unsupported;
                } catch (Exception ee) {
                    return EncryptionStatus.Unsupported;
                }
            case Activating:
            case Inactive:
            case DeviceAdminNotAvailable:
            case DeviceAdminIsDisabled:
            case Unsupported:
                return currentStatus;
        }
        return EncryptionStatus.Unsupported;
    }

    public static EncryptionStatus getStatus(DevicePolicyManager dpm) {
        try {
            // The three active platform codes collapse to Active; any code not listed falls
            // through to Unsupported.
            switch (dpm.getStorageEncryptionStatus()) {
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
                    return EncryptionStatus.Active;
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                    return EncryptionStatus.Activating;
                case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                    return EncryptionStatus.Inactive;
            }
        } catch (NoSuchMethodError ee) {
            return EncryptionStatus.Unsupported;
        } catch (Exception ee) {
            return EncryptionStatus.Unsupported;
        }
        return EncryptionStatus.Unsupported;
    }

    /**
     * Removes the LastValidActiveSyncId entry; a throwing database is logged and ignored.
     */
    public static void reactOnEncrypted(MDMWrapper wrapper) {
        try {
            wrapper.getDB().remove(Constants.Keys.LastValidActiveSyncId.toString());
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage());
        }
    }
}
