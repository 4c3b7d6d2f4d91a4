/*
 * Creates PendingIntents so that on API level S (31) and above FLAG_IMMUTABLE is added to the
 * caller's flags, because that level requires mutability to be declared; older levels get the
 * flags unchanged.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentHelper {
	public static PendingIntent getBroadcast(Context context, int requestCode,
											 Intent intent, int flags){
		// e.g. FLAG_UPDATE_CURRENT on API 31 becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, while
		// on API 30 it is passed as is.
		return PendingIntent.getBroadcast(context, requestCode, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? flags | PendingIntent.FLAG_IMMUTABLE:  flags);
	}

	public static PendingIntent getActivity(Context context, int requestCode,
											Intent intent, int flags) {
		return PendingIntent.getActivity(context, requestCode, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? flags | PendingIntent.FLAG_IMMUTABLE:  flags);
	}
}
