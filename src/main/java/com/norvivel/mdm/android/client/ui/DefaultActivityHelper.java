/*
 * Shows the activity's last-error button when the most recent connection result is a failure, and
 * hides it otherwise.
 */
package com.norvivel.mdm.android.client.ui;

import android.view.View;

import com.norvivel.mdm.android.client.base.ConnectionReturnCode;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.daemon.ConnectionStatusHelper;

class DefaultActivityHelper {

	private static final String TAG = Constants.TAG_PREFFIX + "DAHH";

	public static void processLastErrorButton(DefaultActivity defaultActivity) {
		if (defaultActivity == null) {
			AppLog.w(TAG, "invalid arguments");
			return;
		}

		ConnectionReturnCode.Code result = ConnectionStatusHelper
				.getLastConnectionResult();

		// No recorded result counts as no error, so the button stays hidden until a failing
		// connection is recorded.
		boolean error = (result != null && result != ConnectionReturnCode.Code.SUCCESS);

		if (defaultActivity.lastErrorButton == null)
			return;

		boolean visible = (defaultActivity.lastErrorButton
				.getVisibility() == View.VISIBLE);

		// Visibility is set only when it must change; hiding uses GONE, so the button also gives
		// up its layout space.
		if (error != visible) {
			defaultActivity.lastErrorButton
					.setVisibility((error == false) ? View.GONE : View.VISIBLE);
		}
	}
}
