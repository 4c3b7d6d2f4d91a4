/*
 * Handles two license status broadcasts, the Knox one and the older license one, and treats each
 * as success or failure by its error code alone. Success moves Knox to LicenseAccepted and marks
 * the license validated. It then sets SAFE to wait for its own activation, starts the ELM
 * activation, records the build identifier and reports success. Failure records the code in the
 * user log, in both state holders and in the async operation, and then forces a connection.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.AsyncOperation;
import com.norvivel.mdm.android.client.thirdparty.AsyncOperationsHelper;
import com.norvivel.mdm.android.client.ui.UserLog;

public class OnKnoxLicenseReceiver extends BroadcastReceiver {
	private static final String TAG = Constants.TAG_PREFFIX+"KNOX3_LEG";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null){
			return;
		}

		String result_action = intent.getAction();

		if (result_action == null){
			return;
		}

		if (result_action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
			// A missing error code defaults to -1, so it counts as a failure; only 0 is success.
			int result_error_code = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);

			if (result_error_code == 0){
				onSuccessNowBackwards(context);
			} else {
				onFailure(context, result_error_code);
			}
		} else if (result_action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
			int result_error_code = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", -1);

			if (result_error_code == 0){
				onSuccess(context);
			} else {
				onFailure(context, result_error_code);
			}
		}
	}

	/**
	 * Delegates to onSuccess, so both actions share one success path.
	 */
	private void onSuccessNowBackwards(final Context context) {
		onSuccess(context);
	}

	private void onFailure(final Context context, int result_error_code) {
		UserLog.append(UserLog.Type.NOTICE, "KNOX Licensing: error " + result_error_code);
		KNOX.setKnoxState(KNOX.KnoxStatus.ErrorActivatingLicense, result_error_code + "");
		SAFE.setLicenseState(SAFE.LicenseActivationState.KNOX_LicenseError);

		AsyncOperationsHelper.notifyError(AsyncOperation.Type.KnoxLicenseActivation, result_error_code);
		// Only the failure path forces a connection in this receiver.
		MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnExchageCallback, false);
	}

	private void onSuccess(Context context) {
		UserLog.append(UserLog.Type.NOTICE, "KNOX Licensing: successful (B)");
		KNOX.setKnoxState(KNOX.KnoxStatus.LicenseAccepted, "");
		KNOX.licenseValidated();
		SAFE.setLicenseState(SAFE.LicenseActivationState.WaitForSafeActivation);
		// Knox state and validation are recorded before SAFE activation starts, and success is
		// reported to the async operation last.
		SAFE.activateELM(context);
		storeActivationSuccess(context);
		AsyncOperationsHelper.notifySuccess(AsyncOperation.Type.KnoxLicenseActivation);
	}


	private void storeActivationSuccess(Context aContext){
		ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.KnoxActivationSuccess.toString(), MDMWrapper.getCurrentBuildIdentifier(aContext));
	}

}
