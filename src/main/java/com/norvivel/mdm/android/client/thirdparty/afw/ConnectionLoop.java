/*
 * Defers enabling a Wi-Fi network until a loop ends. beforeConnectionLoop clears a shared static
 * list, enableNetworkAfterLoop records network ids, and afterConnectionLoop enables only the last
 * id recorded, so callers must make the three calls in that order.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.util.ArrayList;

public class ConnectionLoop {

    public static final String TAG = Constants.TAG_PREFFIX + "CLOP";

    static ArrayList<Integer> networks = new ArrayList<Integer>();

    public static void enableNetworkAfterLoop(int networkId) {
        AppLog.i(TAG, "enableNetworkAfterLoop(" + networkId + ")");
        networks.add(networkId);
    }

    public static void beforeConnectionLoop() {
        AppLog.i(TAG, "beforeConnectionLoop");
        networks.clear();
    }

    public static void afterConnectionLoop() {
        try {
            AppLog.i(TAG, "afterConnectionLoop");
            if (networks.size() > 0) {
                // Only the most recently added id is used; with ids 3, 7 and 5 recorded, network 5
                // is enabled and the others are not touched here.
                int lastNetworkId = networks.get(networks.size() - 1);
                WifiManager wifiManager = (WifiManager) ApplicationContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Passing true asks the system to connect to this network; the boolean result is
                // only logged.
                boolean hasWorked = wifiManager.enableNetwork(lastNetworkId, true);
                AppLog.i(TAG, "Enabling last network " + lastNetworkId + " with result:" + hasWorked);
            }
        }catch(Throwable e){
            // Any failure, including a missing Wi-Fi service, is logged and not rethrown.
            AppLog.e(TAG,e.getMessage(),e);
        }
    }
}
