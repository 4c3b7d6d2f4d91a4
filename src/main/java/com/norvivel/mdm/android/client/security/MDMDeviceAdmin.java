package com.norvivel.mdm.android.client.security;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

/**
 * The device administrator of this client: DevicePolicyManager calls made for the component of
 * MDMDeviceAdminReceiver.
 */
public class MDMDeviceAdmin {

    private static final String TAG = Constants.TAG_PREFFIX + "DADM";
    private static final int REQUEST_ADD_DEVICE_ADMIN = 0x4D44;

    private final ComponentName component;
    private final DevicePolicyManager manager;

    public MDMDeviceAdmin(Context context) {
        component = MDMDeviceAdminReceiver.getComponentName(context);
        manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isEnabled(Context context) {
        return new MDMDeviceAdmin(context).manager.isAdminActive(MDMDeviceAdminReceiver.getComponentName(context));
    }

    public static void disable(Context context) {
        new MDMDeviceAdmin(context).deactivate();
    }

    /**
     * Asks the user to make this client a device administrator; the activity gets the answer in
     * onActivityResult.
     */
    public static void forceActivation(Activity activity, Context context) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MDMDeviceAdminReceiver.getComponentName(context));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.app_name));
        activity.startActivityForResult(intent, REQUEST_ADD_DEVICE_ADMIN);
    }

    public ComponentName getComponent() {
        return component;
    }

    public DevicePolicyManager getManager() {
        return manager;
    }

    /**
     * 1 when the current password meets the policies, 0 when not, -1 when this client is not a
     * device administrator.
     */
    public int getPasswordCompliantCode() {
        try {
            if (!manager.isAdminActive(component)) return -1;
            return manager.isActivePasswordSufficient() ? 1 : 0;
        } catch (Throwable e) {
            AppLog.w(TAG, "getPasswordCompliantCode:" + e.getMessage());
            return -1;
        }
    }

    public void deactivate() {
        if (manager.isAdminActive(component)) {
            manager.removeActiveAdmin(component);
        }
    }

    public void setPasswordQuality(int quality) {
        manager.setPasswordQuality(component, quality);
    }

    public void setPasswordMinimumLength(int value) {
        manager.setPasswordMinimumLength(component, value);
    }

    public void setPasswordMinimumLetters(int value) {
        manager.setPasswordMinimumLetters(component, value);
    }

    public void setPasswordMinimumLowerCase(int value) {
        manager.setPasswordMinimumLowerCase(component, value);
    }

    public void setPasswordMinimumUpperCase(int value) {
        manager.setPasswordMinimumUpperCase(component, value);
    }

    public void setPasswordMinimumNumeric(int value) {
        manager.setPasswordMinimumNumeric(component, value);
    }

    public void setPasswordHistoryLength(int value) {
        manager.setPasswordHistoryLength(component, value);
    }

    public void setPasswordExpirationTimeout(int value) {
        manager.setPasswordExpirationTimeout(component, value);
    }

    public void setMaximumTimeToLock(int value) {
        manager.setMaximumTimeToLock(component, value);
    }

    public void setMaximumFailedPasswordsForWipe(int value) {
        manager.setMaximumFailedPasswordsForWipe(component, value);
    }
}
