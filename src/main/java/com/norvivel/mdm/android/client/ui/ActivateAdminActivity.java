/*
 * Shows the device-admin activation screen during enrollment and requests admin activation both on
 * creation and whenever the continue button is pressed. When a started activity returns and admin
 * is enabled, it closes and advances activation with the inherited activationPayload.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;

public class ActivateAdminActivity extends ActivationActivity implements
		View.OnClickListener {

	private static final String TAG1 = Constants.TAG_PREFFIX + "AAA";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG1, "activate admin activity: on create");

		setContentView(R.layout.activate_admin);
		Button continueButton = findViewById(R.id.b_continue);
		continueButton.setOnClickListener(this);

		initialize();

		MDMDeviceAdmin.forceActivation(this, getApplicationContext());

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG1, "activate admin activity: on resume");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If admin is still disabled the screen stays open, so the user can retry with the button.
		if (MDMDeviceAdmin.isEnabled(this)) {
			finish();
			ActivationLogic.evolve(activationPayload, this);
		}
	}

	@Override
	public void onClick(View v) {
		MDMDeviceAdmin.forceActivation(this, getApplicationContext());
	}
}
