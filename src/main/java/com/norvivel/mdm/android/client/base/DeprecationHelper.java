/*
 * Groups thin wrappers over PackageManager, DevicePolicyManager and SMS PDU parsing, so that
 * callers such as MDM.enableApp reach these platform calls through one place. Each method passes
 * its argument straight through with a fixed flag or extra.
 */
package com.norvivel.mdm.android.client.base;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.SmsMessage;

import com.norvivel.mdm.android.client.base.messaging.sms.SMSMessage;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;

import java.util.List;

public class DeprecationHelper {
    /**
     * Uses the single-argument createFromPdu, which takes no PDU format, and wraps the parsed
     * platform message in the app's SMSMessage.
     */
    public static SMSMessage buildSMSMEssage(byte[] pdu) {
        return new SMSMessage(SmsMessage.createFromPdu(pdu));
    }

    /**
     * Modifies the given intent in place, setting this app's admin receiver component as the
     * provisioning admin; nothing is returned.
     */
    public static void addAfwProvision(Intent toChange, Context context) {
        toChange.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, MDMDeviceAdminReceiver.getComponentName(context));
    }

    public static List<PackageInfo> getDisabledComponents(PackageManager pm) {
        // GET_DISABLED_COMPONENTS makes the returned package info also include components that are
        // currently disabled.
        return pm.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
    }

    public static ApplicationInfo getUninstalled(String packageName, PackageManager pm) throws PackageManager.NameNotFoundException {
        // MATCH_UNINSTALLED_PACKAGES lets the lookup also find packages that were uninstalled but
        // kept their data. A name that matches nothing still throws NameNotFoundException.
        return pm.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
    }
}
