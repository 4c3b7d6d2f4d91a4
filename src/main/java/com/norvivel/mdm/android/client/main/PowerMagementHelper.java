/*
 * Adds the device's power state to outgoing HTTP parameters as three 1/0 flags: power-save mode,
 * interactive screen and idle mode. PowerManager is fetched again for each flag, inside its own
 * try. A failure therefore only logs an error and leaves out that one key, while the other keys
 * are still added.
 */
package com.norvivel.mdm.android.client.main;

import android.content.Context;
import android.os.PowerManager;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;

class PowerMagementHelper {
    private static final String TAG = Constants.TAG_PREFFIX+"PMH" ;

    /**
     * The order of these calls fixes the order of the keys: pm_savemode, then pm_interactive, then
     * pm_idle.
     */
    public static void addParameters(HTTPURLParameter httpurlParameter, MDMWrapper mdmWrapper) {
        addPowerSave(httpurlParameter, mdmWrapper);
        addInteractive(httpurlParameter, mdmWrapper);
        addIdleMode(httpurlParameter, mdmWrapper);


    }
    private static void addPowerSave(HTTPURLParameter httpurlParameter, MDMWrapper mdmWrapper) {
        try {

            PowerManager pMgr = (PowerManager) mdmWrapper.getAppContext().getSystemService(Context.POWER_SERVICE);
            httpurlParameter.addParameter("pm_savemode", pMgr.isPowerSaveMode() ? "1" : "0");
        } catch (Throwable ex) {
            AppLog.e(TAG,ex.getMessage());
        }
    }
    private static void addIdleMode(HTTPURLParameter httpurlParameter, MDMWrapper mdmWrapper) {
        try {
            PowerManager pMgr = (PowerManager) mdmWrapper.getAppContext().getSystemService(Context.POWER_SERVICE);
            // isDeviceIdleMode exists only from API 23, so on older platforms this call fails, the
            // catch logs it, and pm_idle is left out.
            httpurlParameter.addParameter("pm_idle", pMgr.isDeviceIdleMode() ? "1" : "0");
        } catch (Throwable ex) {
            AppLog.e(TAG,ex.getMessage());
        }
    }
    private static void addInteractive(HTTPURLParameter httpurlParameter, MDMWrapper mdmWrapper) {
        try {
            PowerManager pMgr = (PowerManager) mdmWrapper.getAppContext().getSystemService(Context.POWER_SERVICE);
            httpurlParameter.addParameter("pm_interactive", pMgr.isInteractive() ? "1" : "0");
        } catch (Throwable ex) {
            AppLog.e(TAG,ex.getMessage());
        }
    }
}
