/*
 * Passes the license status broadcast's status and error code to SAFE.setELMResult. Each call is
 * logged with the method string given at construction, so log lines show which request the
 * receiver serves. An intent with no action unregisters this instance, and any Throwable is only
 * logged.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class OnSafeLicenseReceiver extends BroadcastReceiver{
	private static final String TAG = Constants.TAG_PREFFIX+"OnSafe";

    /**
     * Used only in log output; the no-argument constructor sets it to an empty string.
     */
    private final String method;

    public OnSafeLicenseReceiver(final String aMethod){
       method = aMethod;
    }

    public OnSafeLicenseReceiver(){
        method = "";
    }
    @Override
	public void onReceive(final Context aContext, Intent aIntent)
	{
		AppLog.i(TAG, "received("+method+")");
        
		try {
			if (aIntent.getAction() == null) {
				aContext.unregisterReceiver(this);
				return;
			}
			if (aIntent.getAction().equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
				String activationResult = aIntent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
				// A missing error code reads as 0; the status is passed on even when the extra is
				// absent and null.
				int errorCode = aIntent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
				AppLog.i(TAG, "V2 activationResult => status:" + activationResult + " error:" + errorCode);
				SAFE.setELMResult(aContext, activationResult, errorCode);
			}

		} catch(Throwable an_exception){
            AppLog.e(TAG, an_exception.getMessage());
		}
	}
}
