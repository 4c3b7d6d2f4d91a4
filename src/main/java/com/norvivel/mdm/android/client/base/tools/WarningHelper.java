/*
 * Logs throwables: forTheRecord through AppLog every time, doNotDisplay straight to the platform
 * log at most once per ten seconds, dropping the rest.
 */
package com.norvivel.mdm.android.client.base.tools;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class WarningHelper 
{
	private static long lastTime = 0;
	private final static String TAG = Constants.TAG_PREFFIX + "WH";

    public static void forTheRecord(Throwable some)
    {
        AppLog.e(TAG, some.getMessage(), some);
    }

	public static void doNotDisplay(Throwable some)
	{
		long now = System.currentTimeMillis();
		// lastTime is shared by all callers, so the 10000 ms window is global, not per error.
		if ((now - lastTime) > 1000*10)
		{
			lastTime = now;
			Log.e(TAG, "generic error:" + some.getMessage(), some);	
		}
	}
}
