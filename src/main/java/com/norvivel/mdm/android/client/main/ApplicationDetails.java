/*
 * Measures an installed package's size in kilobytes on platforms before Android R by invoking the
 * hidden getPackageSizeInfo through reflection and waiting briefly for its asynchronous callback.
 * The constructor looks up the method once. getPackageSize starts a query and then polls the
 * volatile ready flag, which the callback or an invocation error sets back to true. On R and later
 * the result is -1. When the method was not found, no query runs and the last stored total,
 * initially 0, is returned.
 */
package com.norvivel.mdm.android.client.main;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;

import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationDetails {
	
	final private static String TAG = "ApplicationDetails";

	private volatile long totalSize = 0;
	private PackageManager pm = null;
	private Method getPackageSizeInfo = null;

	/**
	 * ready is false only while a query is outstanding; it and totalSize are the state shared with
	 * the callback thread.
	 */
	private volatile boolean ready = true;

	public ApplicationDetails(Context context) {
		this.pm = context.getPackageManager();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			try {
				getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	public long getPackageSize(String packageName) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return -1;
		}

		// A query still pending from an earlier call, such as one that timed out, makes this call
		// return -1 at once instead of starting another.
		if (!ready) {
			return (long) -1;
		}

		queryPackageSizeAsync(packageName);

		// The loop polls every 5 ms for roughly one second. On timeout it returns totalSize as it
		// stands, which is 0 from the reset in queryPackageSizeAsync unless the callback has
		// already arrived.
		long timeout = System.currentTimeMillis() + 1000; //  1 sec
		while (!ready) {
			try {
				if (System.currentTimeMillis() < timeout) {
					Thread.sleep((long) 5);
				} else {
					break;
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}

		return totalSize;
	}
	
	private void queryPackageSizeAsync(String packageName) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || getPackageSizeInfo == null) {
			return;
		}

		ready = false;
		totalSize = 0;

		try {
			getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
				@Override
				public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
					// Code, cache and data bytes are summed and divided by 1024 with integer
					// division. For example, 3,000,000 + 500,000 + 1,000,000 = 4,500,000 bytes
					// gives 4394.
					totalSize =  (pStats.codeSize + pStats.cacheSize + pStats.dataSize)/1024;
					if (Release.VERBOSE) {
						AppLog.i(TAG,
								"CodeSize: " + String.valueOf(pStats.codeSize) + ", CacheSize: " + String.valueOf(pStats.cacheSize) + ", DataSize: "
										+ String.valueOf(pStats.dataSize));
					}
					ready = true;
				}
			});

		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException iae)
		{
			iae.printStackTrace();
			// Resetting ready here stops a failed invocation from making every later call return
			// -1.
			ready = true;
		}
	}
}
