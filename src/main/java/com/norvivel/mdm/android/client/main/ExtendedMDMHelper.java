/*
 * Decides once per process whether the Huawei device-control API applies on this device and caches
 * the answer. When it applies, getVersion adds the EMUI API version to outgoing request
 * parameters.
 */
package com.norvivel.mdm.android.client.main;

import android.content.ComponentName;
import android.content.Context;

import com.huawei.android.app.VersionInfo;
import com.huawei.android.app.admin.DeviceControlManager;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

class ExtendedMDMHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "EMH";

    /**
     * null means the check has not run yet; afterwards the field holds the cached result,
     * including false after a failure.
     */
    public static Boolean huaweiMDM = null;
    public static void getVersion(HTTPURLParameter params, Context context) {
        try {
            if (isHuaweiMDM()) {
                params.addParameter("emui_version", VersionInfo.getApiVersion());
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
        }
    }

    public static boolean isHuaweiMDM() {
        if (huaweiMDM != null) {
            return huaweiMDM.booleanValue();
        }
        boolean result = false;
        try {
            {
                MDMDeviceInfo info = new MDMDeviceInfo(ApplicationContext.getContext());
                String model = info.getManufacturer();
                // The result is true only outside a work profile, when the manufacturer equals
                // HUAWEI in any letter case, and when the isRooted call completes. An exception
                // from that call is caught and leaves the result false.
                if (!AFWHelper.isWorkProfile(ApplicationContext.getContext())
                && "HUAWEI".equalsIgnoreCase(model)) {
                    ComponentName admin = new ComponentName(ApplicationContext.getContext(), MDMDeviceAdminReceiver.class);
                    DeviceControlManager manager = new DeviceControlManager();
                    boolean rooted = manager.isRooted(admin);
                    result = true;
                }
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
        }

        // The answer is cached even when false, so a failed first check is not retried while this
        // field keeps its value.
        huaweiMDM = result;
        return result;
    }

}
