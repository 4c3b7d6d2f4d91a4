/*
 * On a license status broadcast, waits one second and then runs KME_Setup with the activation and
 * secret given at construction. The status and error code are only logged, so setup runs whatever
 * the license result. An intent with no action unregisters this instance, and any Throwable is
 * logged with its stack trace.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class OnUMCLicenseReceiver extends BroadcastReceiver{
	private static final String TAG = Constants.TAG_PREFFIX+"onUMC";

    private final String activation;
    /**
     * The no-argument constructor leaves this null, so KME_Setup then receives null.
     */
    private String secret;

    public OnUMCLicenseReceiver(final String aActivation, final String aSecret){
       activation = aActivation;
       secret = aSecret;
    }

    public OnUMCLicenseReceiver(){
        activation = "";
    }
    @Override
	public void onReceive(final Context aContext, Intent aIntent)
	{
		AppLog.i(TAG, "received("+activation +")");

		try {
			if (aIntent.getAction() == null) {
				aContext.unregisterReceiver(this);
				return;
			}
			if (aIntent.getAction().equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
				String activationResult = aIntent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
				int errorCode = aIntent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
				AppLog.i(TAG, "V4 activationResult => status:" + activationResult + " error:" + errorCode);

				// Blocks the receiving thread for one second before setup starts.
				Thread.sleep(1000L);

                KME_Setup.run(aContext, activation, secret);

			}

		} catch(Throwable an_exception){
            AppLog.e(TAG, an_exception.getMessage(), an_exception);
		}
	}
}
