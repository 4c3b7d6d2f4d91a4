/*
 * Makes sure the app may modify system settings before activation goes on. Without that permission
 * it opens the system write-settings page for this package. Once the permission is granted, it
 * finishes and passes the payload to ActivationLogic.evolve.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;

public class ActivateWriteSettingsActivity extends ActivationActivity implements
		android.view.View.OnClickListener {

	/**
	 * Set once the settings page has been opened. After that, onResume continues only once the
	 * permission is granted, and the Continue button opens the page again.
	 */
	private boolean writeSettingsRequested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activate_write_settings);

		// initialize button

		Button contButton = (Button) findViewById(R.id.b_continue);

		contButton.setOnClickListener(this);

    // Reads the payload from the intent, so it has to run after setContentView.
    initialize();

	}

  @Override
  protected void onResume() {
    super.onResume();
    try {
      // Opens the settings screen only on the first resume; returning from the settings screen
      // continues on its own once permission is granted.
      if (!writeSettingsRequested || Settings.System.canWrite(this)) {
        execute();
      }
    } catch (Exception e) {
      MDMLogger.writeException(this, "MDMClient",
              "Failed to resume main screen = ", e);
    } catch (Throwable e) {
      MDMLogger
              .writeWarning("MDMClient", "Throwable catched at onResume:"
                      + e.getMessage());
    }
  }

  /**
   * The permission check and the settings page require API 23 or later.
   */
  private void execute() {
    if (!Settings.System.canWrite(this)) {
      Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
              Uri.parse("package:" + getPackageName()));
      writeSettingsRequested = true;
      startActivity(writeSettingsIntent);
    } else {
      // The activity finishes before evolve runs, so the next step does not return here.
      finish();
      ActivationLogic.evolve(activationPayload, this);
    }
  }

  @Override
	public void onClick(View v) {
    execute();
	}



}
