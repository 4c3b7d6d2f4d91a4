/*
 * Base class for the activation steps. It loads the serialized payload, routes the user back once
 * activation is cancelled, and asks for confirmation before a back press cancels.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.ui.MessageConfirmationBox;
import com.norvivel.mdm.android.client.filecommands.FileTools;
import com.norvivel.mdm.android.client.helpers.SMSHelper;

public abstract class ActivationActivity extends Activity {

  static final String TAG = Constants.TAG_PREFFIX + "AAC";
  ProgressBar progress_bar;
  ActivationPayload activationPayload;

  /**
   * SMSHelper.isEnrolled is checked first, so enrolled only matters when it reports no enrollment.
   * In that case true goes to the home screen and false goes to EnrollmentActivity.
   */
  public void goBack(boolean enrolled) {
    if (SMSHelper.isEnrolled()) {
      Intent intent = new Intent(this, DefaultActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    } else {
      if (enrolled) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      } else {
        Log.i(TAG, "go back");
        Intent intent = new Intent(this, EnrollmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    }
  }

  /**
   * The launching intent must carry a serializable "payload" extra. progressBar1 is optional, but
   * the layout must already be set.
   */
  void initialize() {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    activationPayload = (ActivationPayload) extras.getSerializable("payload");
    progress_bar = (ProgressBar) findViewById(R.id.progressBar1);
    if (progress_bar != null) {
      progress_bar.setVisibility(View.GONE);
    }
    if (Release.VERBOSE) {
      Log.d(TAG, "activation payload:" + activationPayload.getData());
    }
  }

  @Override
  public void onBackPressed() {
    // A back press asks to cancel, and confirming sends an unenrolled user to enrollment.
    tryBack(false);
  }

  void tryBack(final boolean back) {
    new MessageConfirmationBox() {

      @Override
      public void onYesClicked() {
        // Confirming deletes the saved "activation.qr" file before routing back.
        FileTools.safeDelete("activation.qr");
        goBack(back);
      }

    }.show(this, getString(R.string.please_confirm_cancel_activation));
  }

}
