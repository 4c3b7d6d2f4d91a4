/*
 * Static shortcuts for the device's management-mode checks (from AFWHelper), the shared database
 * (from MDMWrapper), and enabling or hiding apps through DevicePolicyManager. The mode checks read
 * ApplicationContext.getContext(), so they need ApplicationContext.onCreate to have run. STATUS
 * combines four of the checks into one short text for logs.
 */
package com.norvivel.mdm.android.client.base;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

public class MDM {

    private static final String TAG = Constants.TAG_PREFFIX + "-MDM";

    public static boolean WP() {
        return AFWHelper.isWorkProfile(ApplicationContext.getContext());
    }

    public static boolean DO() {
        return AFWHelper.isDeviceOwner(ApplicationContext.getContext());
    }

    public static boolean DA() {
        return AFWHelper.isNormalDevice(ApplicationContext.getContext());
    }

    public static ThreadSafeEncryptedNoSQLStorage DB() {
        return MDMWrapper.getInstance().getDB();
    }

    public static boolean WPCO() {
        return AFWHelper.isCOPE();
    }

    /**
     * Never throws. An unknown package (NameNotFoundException), missing admin rights, or any other
     * Throwable is logged as a warning and gives false. The package is looked up including
     * uninstalled entries, and its flags decide which branch runs.
     */
    public static boolean enableApp(Context context, String packageName, boolean enabled) {
        try {
            AppLog.i(TAG, "enableApp(package:" + packageName + ", enabled:" + enabled);
            DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(context);

            ApplicationInfo existingPackageInfo = DeprecationHelper.getUninstalled(packageName, context.getPackageManager());
            int app_flag_uninstalled = 0x00800000;
            // When the app_flag_uninstalled bit is clear, enabling first calls enableSystemApp and
            // then unhides the app, while disabling only hides it. When the bit is set, only the
            // hidden state is changed, to the opposite of enabled.
            if ((existingPackageInfo.flags & app_flag_uninstalled) == 0) {
                if (enabled) {
                    policyManager.enableSystemApp(componentName, packageName);
                    policyManager.setApplicationHidden(componentName, packageName, false);
                } else {
                    policyManager.setApplicationHidden(componentName, packageName, true);
                }
            } else {
                policyManager.setApplicationHidden(componentName, packageName, !enabled);
            }

            return true;
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
            return false;
        }
    }

    public static boolean SU() {
        // True when any string is stored under "MDM_SERIAL", whatever its content.
        return MDMWrapper.loadString(ApplicationContext.getContext(), "MDM_SERIAL") != null;
    }

    /**
     * For example, a device owner with no work profile and not COPE, with a serial stored, gives "
     * do:1 wp:0 wpco:0 su:1". DA is not included.
     */
    public static String STATUS() {
        return " do:" + (DO() ? 1 : 0) + " wp:" + (WP() ? 1 : 0) + " wpco:" + (WPCO() ? 1 : 0) + " su:" + (SU() ? 1 : 0);
    }
}
