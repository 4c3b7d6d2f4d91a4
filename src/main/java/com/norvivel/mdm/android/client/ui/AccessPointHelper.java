/*
 * Logs the device's APN configuration for diagnostics and returns null on every path. On Samsung
 * devices it lists each Knox APN entry with the preferred APN, reads the network operator when the
 * SIM is ready, and on Android P and later logs the override APNs held for the device admin
 * component.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.util.Log;

import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;

import java.util.List;

public class AccessPointHelper {
	private static final String TAG = Constants.TAG_PREFFIX;

	public static String getApnName() {

		// Non-Samsung devices return before any Knox policy is requested.
		if (!KNOX.isSamsungDevice()) {
			return null;
		}
		Context context = ApplicationContext.getContext();

		ApnSettingsPolicy apnPolicy = KNOX.getEnteprisePolicy(context).getApnSettingsPolicy();

		List<ApnSettings> all = null;
		if (apnPolicy.getApnList() != null) {
			all = apnPolicy.getApnList();
		}
		if (all != null && apnPolicy != null) {
			for (ApnSettings a : all) {
				Log.w(TAG, "APN " + a.name + ":" + a.apn + " => " + apnPolicy.getPreferredApnSettings());
			}
		}

		TelephonyManager telephonyManager = ((TelephonyManager) context.
				getSystemService(Context.TELEPHONY_SERVICE));
		int simState = telephonyManager.getSimState();
		String simOperator="";
		// The operator code stays empty unless the SIM reports ready.
		if(simState==TelephonyManager.SIM_STATE_READY){
			simOperator = telephonyManager.getNetworkOperator();
		}

		
		DevicePolicyManager dpm = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);

		ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(context);
		List<ApnSetting> apnSettings = null;
		// getOverrideApns exists only from API 28, so older devices leave the list null and skip
		// the logging loop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			apnSettings=dpm.getOverrideApns(componentName);
		}
		if(apnSettings!=null){
			for(ApnSetting s : apnSettings){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					Log.w(TAG,"Override APN " + s.getApnName() + ":" + s.isEnabled());
				}
			}
		}

		// Nothing gathered above feeds the return value.
		return null;
	}

}
