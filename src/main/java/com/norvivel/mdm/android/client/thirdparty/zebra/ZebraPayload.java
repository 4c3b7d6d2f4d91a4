/*
 * Routes third-party calls for Zebra devices: the "EMDK" package, matched without regard to case,
 * creates and runs a CallEMDK for the operation, and any other package yields null.
 */
package com.norvivel.mdm.android.client.thirdparty.zebra;

import android.content.Context;

import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class ZebraPayload extends Payload {

	public ZebraPayload(final Context context, final JSONObject data,
			MDMWrapper main) {
		super(context, data, main);
	}

	@Override
	public Call process(JSONObject data, String tpa, String operation,
			JSONObject oArgs) throws Exception {

		// Recorded before dispatch, even for packages that are not handled.
		this.setCurrentPackage(tpa);
		if (tpa.equalsIgnoreCase("EMDK")) {
			return new CallEMDK(this, data, operation, oArgs).execute();
		} else {
			return null;
		}

	}
}
