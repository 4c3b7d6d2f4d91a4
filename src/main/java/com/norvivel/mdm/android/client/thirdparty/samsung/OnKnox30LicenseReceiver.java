/*
 * Receives the Knox license status broadcast and routes the outcome. While the setup wizard is
 * enabled, the status and error code go into SetupWizard's static fields and handling stops.
 * Otherwise success marks the license valid and reports the SAFE activation operation as done.
 * Failure records the error code in the user log, in the KNOX and SAFE state and in the pending
 * async operation. After either outcome a connection is forced, and any Throwable marks the Knox
 * state as a license activation error.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.AsyncOperation;
import com.norvivel.mdm.android.client.thirdparty.AsyncOperationsHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.knox.KnoxHelper;
import com.norvivel.mdm.android.client.ui.SetupWizard;
import com.norvivel.mdm.android.client.ui.UserLog;

public class OnKnox30LicenseReceiver extends BroadcastReceiver {
	private static final String TAG = Constants.TAG_PREFFIX+"KNOX3R";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			AppLog.i(TAG, "KNOX 3.0 License");
			ApplicationContext.reinit();

			// An intent without an action unregisters this instance and ends handling; if
			// unregistering throws, the catch below sets the error state.
			if (intent.getAction() == null){
				context.unregisterReceiver(this);
				return;
			}

			final String action = intent.getAction();
			AppLog.d(TAG, "action:" + action);

			if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {

				final String activationResult = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
				// A missing error code reads as 0.
				final int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);

				// The wizard consumes the result: clearing enabled sends later broadcasts down the
				// normal path unless it is set again, and this path neither changes license state
				// nor forces a connection.
				if (SetupWizard.enabled) {
					SetupWizard.kmeKnoxLicenseStatus = activationResult;
					SetupWizard.kmeKnoxLicenseErrorCode = errorCode;
					SetupWizard.enabled = false;
					SetupWizard.kmeNoxReady = true;
					return;
				}

				AppLog.i(TAG, "V1 activationResult => status:" + activationResult + " error:" + errorCode);

				// Only the exact status "success" counts; a null status throws here and the catch
				// records an activation error.
				if (activationResult.equals("success")) {
					KnoxHelper.validLicense();

					// Success is reported under the SafeLicenseActivation type, while the failure
					// branch uses KnoxLicenseActivation.
					AsyncOperationsHelper.notifySuccess(AsyncOperation.Type.SafeLicenseActivation);
				} else {
					UserLog.append(UserLog.Type.NOTICE, "KNOX Licensing: error " + errorCode);
					KNOX.setKnoxState(KNOX.KnoxStatus.ErrorActivatingLicense, errorCode + "");
					SAFE.setLicenseState(SAFE.LicenseActivationState.KNOX_LicenseError);
					AsyncOperationsHelper.notifyError(AsyncOperation.Type.KnoxLicenseActivation, errorCode);
				}

				// Reached after both outcomes, but not on the wizard path, which returned early.
				MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnExchageCallback, false);
			}

		} catch (Throwable an_exception) {
			KNOX.setKnoxState(KNOX.KnoxStatus.ErrorActivatingLicense, "");
			AppLog.e(TAG, an_exception.getMessage());
		}
	}

	/**
	 * Reads the stored backwards-compatible key and, only when one is present, logs it and asks
	 * the Knox EnterpriseLicenseManager to activate it.
	 */
	private void activateBack(final Context aContext) {
		final String keyB = MDMWrapper.getInstance().getDB().getString(SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString(), null);
		if (keyB != null){
			final EnterpriseLicenseManager backwardsCompatibleKeyManager = EnterpriseLicenseManager.getInstance(aContext);
			AppLog.i(TAG, "backwardsCompatibleKeyManager.activateLicense(" + keyB + ")");
			backwardsCompatibleKeyManager.activateLicense(keyB);
		}
	}

	/**
	 * Records the current build identifier under KnoxActivationSuccess in the encrypted storage.
	 */
	private void storeActivationSuccess(Context aContext){
		ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.KnoxActivationSuccess.toString(), MDMWrapper.getCurrentBuildIdentifier(aContext));
	}

}
