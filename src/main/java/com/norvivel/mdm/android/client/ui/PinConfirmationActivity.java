/*
 * PIN entry step of activation. The typed code is compared with the PIN in the inherited
 * activationPayload. A match marks the payload confirmed and advances it through
 * ActivationLogic.evolve. A mismatch disables the button for a growing delay run by WaitTask, and
 * after more than ten failures goBack(false) is called instead. Results for request codes 97 and
 * 96 either advance activation again or disable the Splash component.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.qr.Helper;

public class PinConfirmationActivity extends ActivationActivity implements View.OnClickListener
{
    /**
     * Static, so failures are counted across instances for the life of the process, and nothing
     * here resets the count.
     */
    private static long attempts = 0;

    /**
     * Delay state in milliseconds, kept per instance: successive failures sleep 1000, 2000, 3000,
     * 5000, 8000 ms, from 1000+0, 1000+1000, 2000+1000, 3000+2000, 5000+3000.
     */
    private long waited = 1000;
    private long previously_waited = 0;

    private Button btnOk;
    private EditText txtPin;

    @Override
    public final void onCreate(Bundle contentView) {
            super.onCreate(contentView);
            setContentView(R.layout.pin_code);
            initialize();
            btnOk = findViewById(R.id.b_continue);
            btnOk.setOnClickListener(PinConfirmationActivity.this);
            txtPin = findViewById(R.id.edit_password);
    }

    @Override
    public final void onClick(View view) {

        if (view.getId() == R.id.b_continue) {
            Helper.hideKeyboard(PinConfirmationActivity.this);
            String code = txtPin.getText().toString();
            if (Release.VERBOSE) {
                AppLog.d(TAG, "code:" + activationPayload.getPin());
            }
            if (activationPayload.getPin().equals(code)) {
                setStatus(getString(R.string.pin_valid_activating));
                activationPayload.setPinConfirmed(true);
                ActivationLogic.evolve(activationPayload,this);
            } else {
                attempts++;
                // The eleventh mismatch is the first with attempts above 10, so ten wrong codes
                // still get the wait-and-retry path.
                if (attempts > 10) {
                    goBack(false);
                } else {
                    progress_bar.setVisibility(View.VISIBLE);
                    setStatus(getString(R.string.invalid_code_please));
                    // The button stays disabled until WaitTask's onPostExecute runs, which blocks
                    // retries during the delay.
                    btnOk.setEnabled(false);
                    WaitTask task = new WaitTask();
                    task.execute(1);
                }
            }

        }
    }

    private void setStatus(String value) {
        ((TextView)findViewById(R.id.status)).setText(value);
        ((ProgressBar)findViewById(R.id.progressBar1)).setEnabled(value.length() > 0);
    }

    private class WaitTask extends AsyncTask<Integer, String, Long> {

        @Override protected Long doInBackground(Integer... params) {
            // each failed attempt waits longer, growing like a Fibonacci sequence
            try {
                // Despite its name, this value is passed to Thread.sleep and so is in
                // milliseconds.
                long secondsToWait = waited + previously_waited;
                Thread.sleep(secondsToWait);
                previously_waited = waited;
                waited = secondsToWait;
            } catch (InterruptedException e) {
                // The interrupt flag is restored; the fields are not updated on this path, so the
                // next delay repeats the same length.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            return 0L;
        }

        @Override protected void onPostExecute(Long result) {
                btnOk.setEnabled(true);
                progress_bar.setEnabled(false);
                progress_bar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"onActivityResult: " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // For 97 the activity finishes and the payload is evolved again; for 96 the Splash
            // component is disabled without killing the app, but only on RESULT_OK.
            if (requestCode == 97) {
                finish();
                ActivationLogic.evolve(activationPayload, this);
            } else if (requestCode == 96) {
                if (resultCode == RESULT_OK) {
                    ComponentName c = new ComponentName(PinConfirmationActivity.this, Splash.class);
                    getPackageManager().setComponentEnabledSetting(c, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    finish();
                }
            }
        } catch (Exception epe) {
            Log.w(TAG,epe.getMessage(),epe);
        }
    }
}
