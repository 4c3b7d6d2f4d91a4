package com.norvivel.mdm.android.client.daemon;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

/**
 * Follow-up of a device-owner or profile-owner provisioning: the client grants itself the runtime
 * permissions its manifest requests, so its jobs do not wait for the user. Done once; the flag
 * ManagedProfileConfiguration records it. Nothing happens on a device where the client is only
 * device administrator.
 */
public class Provisioning {

    private static final String TAG = Constants.TAG_PREFFIX + "PROV";

    public static void execute(Context context) {
        if (AFWHelper.isNormalDevice(context)
                || MDMWrapper.getFlag(context, Constants.Flags.ManagedProfileConfiguration.toString()) > 0) {
            return;
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    try {
                        PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                        if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                            boolean granted = dpm.setPermissionGrantState(admin, packageName, permission,
                                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                            AppLog.i(TAG, permission + " granted: " + granted);
                        }
                    } catch (Throwable t) {
                        AppLog.w(TAG, permission + ": " + t.getMessage());
                    }
                }
            }
            MDMWrapper.setFlag(Constants.Flags.ManagedProfileConfiguration.toString(), context);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }
}
