/*
 * Waits for the Knox license status broadcast and, when the status is success, runs KME_Setup with
 * the activation and secret given at construction. Every throwable in handling is logged rather
 * than thrown.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class KMELicenseReceiver extends BroadcastReceiver {

    private final String activation;
    private final String secret;
    private static final String TAG = Constants.TAG_PREFFIX + "ONKNX3";

    public KMELicenseReceiver(String activation, String secret) {
	this.activation = activation;
	this.secret = secret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	try {
	    // Only an intent without an action unregisters the receiver; any other broadcast leaves it
	    // registered.
	    if (intent.getAction() == null) {
		context.unregisterReceiver(this);
		return;
	    }
	    String action = intent.getAction();
	    AppLog.d(TAG, "action:" + action);
	    if (action
		.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
		String status = intent
		    .getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
		// A missing error code reads as 0.
		int error = intent.getIntExtra(
					       "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE",
					       0);
		AppLog.i(TAG, "V3 activationResult => status:" + status
			 + " error:" + error);
		// Only the exact lowercase status "success" starts setup; any other value is just logged.
		if (status.equals("success")) {
		    KME_Setup.run(context, activation, secret);
		}
		Intent invoke = new Intent();
		invoke.setClassName("com.test", "com.test.MainActivity");
		// Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
		invoke.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(invoke);
	    }
	} catch (Throwable t) {
	    AppLog.e(TAG, t.getMessage());
	}
    }
}
