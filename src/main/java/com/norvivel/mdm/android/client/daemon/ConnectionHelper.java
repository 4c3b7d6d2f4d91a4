/*
 * Helpers the daemon uses to switch mobile data and Wi-Fi on or off and to work out when the next
 * server connection is due. enableData tries cellular data and then Wi-Fi, each guarded so that
 * one failure does not stop the other. Mobile data is toggled by calling
 * TelephonyManager.setDataEnabled through reflection. Wi-Fi goes first through the Samsung SAFE
 * route and falls back to WifiManager. calculateNext stores its result on the MDMWrapper through
 * setNextConnectionTime.
 */
package com.norvivel.mdm.android.client.daemon;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;

import java.lang.reflect.Method;

class ConnectionHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "CH";
    public static void enableData(MDMWrapper mdm) {
        try {
            AppLog.d(TAG, "Enabling cellular data...");
            ConnectionHelper.enableCellularData(mdm);
        } catch (Throwable any){
            AppLog.w(TAG, any.getMessage());
        }
        try {
            AppLog.d(TAG, "Enabling Wifi...");
            ConnectionHelper.enableWifi(mdm);
        } catch (Throwable any){
            AppLog.w(TAG, any.getMessage());
        }
    }
    public static void enableCellularData(MDMWrapper mdm) throws Exception {
        setMobileDataEnabled(mdm.getAppContext(), true);
        AppLog.d(TAG, "Mobile data was activated");
    }
    private static void enableWifi(MDMWrapper mdm) {
        // When SAFE reports success the WifiManager path is skipped entirely; otherwise Wi-Fi is
        // switched on only if it is currently off.
        if (SAFE.enableWifi(mdm.getAppContext())) {
            AppLog.d(TAG, "Enabled wifi using SAFE");
        } else {
            WifiManager wm = (WifiManager) mdm.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wm.isWifiEnabled()) {
                AppLog.d(TAG, "Activating Wifi...");
                wm.setWifiEnabled(true);
            }
        }
    }
    private static void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
        TelephonyManager telephonyService = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final Class<?> c = telephonyService.getClass();
        // getDeclaredMethod searches only the methods declared on the concrete TelephonyManager
        // class and throws NoSuchMethodException when the method is absent. The callers catch and
        // log that exception.
        final Method mtd = c.getDeclaredMethod("setDataEnabled", Boolean.TYPE);
        if (mtd != null) {
            mtd.invoke(telephonyService, enabled);
        }
    }
    /**
     * A last connection time (in ms) of 0 schedules the next connection 5 minutes (300000 ms) from
     * now. Otherwise a positive server date, given in seconds, takes precedence: a past date yields
     * now plus one hour (3600000 ms), and a future one is used as is, converted to ms. Without one,
     * the connection interval (in minutes) is added to the last connection time.
     */
    public static void calculateNext(MDMWrapper mdm, long lastConnectionTime, MDMDeviceInfo deviceInfo){
        if (lastConnectionTime==0){
            mdm.setNextConnectionTime(System.currentTimeMillis()+5*60*1000);
        } else {
            long nextTimeInSeconds = mdm.getServerConnectionDate();
            long nextTime = 0;

            if (nextTimeInSeconds > 0) {
                nextTime = System.currentTimeMillis();
                // Example: a server date of 100 s is 100,000 ms. If now is 200,000 ms, the date is
                // in the past and next becomes 200,000 + 3,600,000 = 3,800,000 ms.
                if (nextTimeInSeconds * 1000 < nextTime) {
                    AppLog.w(TAG, "Next date is in the past!!!");
                    nextTime += 1 * 60 * 60 * 1000;
                } else {
                    nextTime = nextTimeInSeconds * 1000;
                }
            } else {
                // While roaming, the roaming interval is used unless it is 0, in which case the
                // normal interval applies. For example, last = 1,000,000 ms with an interval of 15
                // min gives 1,000,000 + 900,000 = 1,900,000 ms.
                long nextInterval = mdm.getServerRoamingConnectionInterval();
                if (deviceInfo.getIsRoaming()) {
                    if (nextInterval == 0)
                        nextInterval = mdm.getServerConnectionInterval();
                    nextTime = lastConnectionTime + nextInterval * 60 * 1000;
                } else {
                    nextTime = lastConnectionTime + mdm.getServerConnectionInterval() * 60 * 1000;
                }
            }
            mdm.setNextConnectionTime(nextTime);
        }
    }
    /**
     * Unlike enableCellularData, failures here are caught and logged at error level instead of
     * being thrown to the caller.
     */
    public static void disableCellularData(MDMWrapper mdm) {
        try {
            setMobileDataEnabled(mdm.getAppContext(), false);
            AppLog.d(TAG, "Mobile data was disabled");
        } catch (Throwable any) {
            AppLog.e(TAG, any.getMessage());
        }
    }

}
