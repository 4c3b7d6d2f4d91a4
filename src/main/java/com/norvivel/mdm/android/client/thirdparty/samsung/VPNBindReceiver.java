/*
 * Logs the result of a Knox VPN bind broadcast. When the intent's action matches
 * ACTION_BIND_RESULT, ignoring case, it reads the vendor, container id and status extras and
 * writes them to the log. Other actions are ignored.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class VPNBindReceiver extends BroadcastReceiver {
    private static final String TAG = Constants.TAG_PREFFIX + " VPNR";


    /**
     * The action is compared ignoring case, but the extra keys are looked up exactly, so they must
     * match the sender's keys character for character.
     */
    public static final String ACTION_BIND_RESULT = "com.samsung.android.knox.intent.action.VPN_BIND_RESULT";
    public static final String EXTRA_BIND_VENDOR = "com.samsung.android.knox.intent.extra.VPN_BIND_VENDOR";
    public static final String EXTRA_BIND_CID = "com.samsung.android.knox.intent.extra.VPN_BIND_CID";
    public static final String EXTRA_BIND_STATUS = "com.samsung.android.knox.intent.extra.VPN_BIND_STATUS";


    @Override
    public void onReceive(final Context context, final Intent data) {
        final String action = data.getAction();
        if (action.equalsIgnoreCase(ACTION_BIND_RESULT)) {
            final String vendor = data.getExtras().getString(EXTRA_BIND_VENDOR);
            // Bundle.getInt gives 0 and getBoolean gives false when the extra is absent. A missing
            // id or status therefore logs as 0 or false rather than failing.
            final int cid = data.getExtras().getInt(EXTRA_BIND_CID);
            final boolean status = data.getExtras().getBoolean(EXTRA_BIND_STATUS);
            AppLog.i(TAG, "VPN bind:" + vendor + ":" + cid + ":" + status);
        }
    }
}
