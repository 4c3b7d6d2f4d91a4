/*
 * Boot broadcast receiver that logs the received action and hands the context to
 * BootAwareHelper.test. It does no other work.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.thirdparty.afw.BootAwareHelper;

public class OnBootAware extends android.content.BroadcastReceiver {

    private final static String TAG = Constants.TAG_PREFFIX + "OBW";

    public OnBootAware() {
    }

    public void onReceive(Context context, Intent intent) {
       Log.w(TAG, "On boot Aware on receive:"+intent.getAction());
       BootAwareHelper.test(context);
    }

}
