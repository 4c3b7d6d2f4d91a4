/*
 * Sets the security code for the first time: the user types the code twice, and a matching
 * five-character entry is stored, "securityCodeFirstTime" is set to "2", and the screen closes.
 * Every tap of continue disables the button and starts CodeEntered, which re-enables it after two
 * seconds if the activity still exists, so repeated attempts are slowed down.
 */
package com.norvivel.mdm.android.client.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.norvivel.mdm.android.client.R;

import java.lang.ref.WeakReference;

/**
 * Lets the user set the security code for the first time.
 */

public class CreateSecurityCodeActivity extends BaseActivity implements View.OnClickListener {

    private Button btnOk;
    private EditText txtUrl;
    private EditText txtPwd;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_code_first_time);

        btnOk = (Button) findViewById(R.id.b_continue);
        btnOk.setOnClickListener(this);

        // txtUrl receives the first entry and txtPwd the repeated entry;
        // verifySecurityCodeFirstTime compares the two.
        txtUrl = (EditText) findViewById(R.id.edit_password1);
        txtPwd = (EditText) findViewById(R.id.edit_password2);

        ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progressBar1);
        progress_bar.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.b_continue) {

            // The flag is removed on every tap, before validation, whether or not the entry is
            // accepted.
            getW().removeFlag("VERIFY_PIN_FLAG");

            String p1 = txtUrl.getText().toString();
            String p2 = txtPwd.getText().toString();

            // Only the lengths of the two entries are traced, never their contents.
            getW().trace("p1.length=" + p1.length() + ",p2.length=" + p2.length());

            if (verifySecurityCodeFirstTime(p1, p2)) {
                getW().sharedStorage.putString("securityCodeFirstTime", "2");
                getW().setSecurityCode(p1);
                btnOk.setEnabled(false);
                new CodeEntered(this).execute(0);
                super.onBackPressed();
            } else {
                btnOk.setEnabled(false);
                new CodeEntered(this).execute(0);
                return;
            }
        }
    }

    /**
     * Length is tested first, so '1234' gets the five-digit error on the first field, while
     * '12345' repeated as '12346' gets the mismatch error on the second field.
     */
    private boolean verifySecurityCodeFirstTime(String p1, String p2) {
        if (p1.length() != 5) {
            txtUrl.setError(getString(R.string.security_code_must_cotain_5_digits));
            return false;
        } else if (!p1.equals(p2)) {
            txtPwd.setError(getString(R.string.both_codes_must_be_the_same));
            return false;
        }
        return true;
    }

    /**
     * Static, with a WeakReference, so the pending two-second delay does not hold on to the
     * activity; if the activity has been collected, onPostExecute does nothing.
     */
    private static class CodeEntered extends AsyncTask<Integer, String, Long> {
        final WeakReference<CreateSecurityCodeActivity> activityRef;

        public CodeEntered(CreateSecurityCodeActivity activity) {
            activityRef = new WeakReference<>(activity);

        }

        @Override
        protected Long doInBackground(Integer... arg0) {
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            CreateSecurityCodeActivity activity = activityRef.get();
            if (activity != null) {
                activity.btnOk.setEnabled(true);
            }
        }
    }
}
