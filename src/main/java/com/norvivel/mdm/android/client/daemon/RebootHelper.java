package com.norvivel.mdm.android.client.daemon;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.huawei.config.HuaweiHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;

/**
 * Reboots the device through whatever this client may use: the device-owner call, else the
 * Samsung or Huawei admin SDK. Failures are logged, never thrown.
 */
public class RebootHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "RBH";

    /**
     * Server Reboot request.
     */
    public static void reboot(Context context) {
        try {
            if (AFWHelper.isDeviceOwner(context)) {
                rebootDeviceOwner(context);
            } else if (KNOX.isSamsungDevice()) {
                SAFE.reboot(context);
            } else if ("huawei".equalsIgnoreCase(new MDMDeviceInfo(context).getManufacturer())) {
                HuaweiHelper.reboot(context);
            } else {
                AppLog.w(TAG, "no way to reboot this device");
            }
        } catch (Throwable t) {
            AppLog.e(TAG, "reboot failed: " + t.getMessage(), t);
        }
    }

    /**
     * DevicePolicyManager.reboot, allowed to the device owner only.
     */
    public static void rebootDeviceOwner(Context context) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.reboot(MDMDeviceAdminReceiver.getComponentName(context));
            AppLog.i(TAG, "reboot requested");
        } catch (Throwable t) {
            AppLog.e(TAG, "device owner reboot failed: " + t.getMessage(), t);
        }
    }
}
