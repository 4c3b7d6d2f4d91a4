/*
 * Lets the user replace the security code: the current code, a new code and its confirmation are
 * checked by verifySecurityCode, and on success the new code is saved through getW(),
 * securityCodeFirstTime is set to "2" and the screen closes. On a failed check the OK button is
 * disabled and CodeEntered turns it back on after about two seconds.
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

public class SecurityCodeChange extends BaseActivity implements View.OnClickListener {

    private EditText txtUrl;
    private EditText txtPwd;
    private EditText txtPwd1;
    private Button btnOk;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_code_update);
        btnOk = (Button) findViewById(R.id.b_continue);
        btnOk.setOnClickListener(this);

        txtUrl = (EditText) findViewById(R.id.edit_p1);
        txtPwd = (EditText) findViewById(R.id.edit_p2);
        txtPwd1 = (EditText) findViewById(R.id.edit_password1);

        ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
        bar.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_continue:
                String oldCode = txtUrl.getText().toString();
                String can = txtPwd.getText().toString();
                String pur = txtPwd1.getText().toString();

                if (verifySecurityCode(getW().getSecurityCode(), oldCode, can, pur)) {
                    {
                        this.getW().setSecurityCode(can);
                        this.getW().sharedStorage.putString("securityCodeFirstTime", "2");
                        btnOk.setEnabled(false);
                        super.onBackPressed();
                    }
                } else {
                    // Disabling OK before starting the task stops the user from resubmitting until
                    // CodeEntered's onPostExecute enables it again.
                    btnOk.setEnabled(false);
                    CodeEntered t = new CodeEntered(this);
                    t.execute(0);
                }
                break;
            case R.id.b_cancel:
                super.onBackPressed();
                break;
        }
    }

    private static class CodeEntered extends AsyncTask<Integer, String, Long> {
        /**
         * Held weakly so the sleeping task does not keep a finished activity alive; if the
         * activity is gone, onPostExecute does nothing.
         */
        final WeakReference<SecurityCodeChange> activityRef;

        public CodeEntered(SecurityCodeChange context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Long doInBackground(Integer... params) {
            try {
                // An interrupted sleep just ends the wait early; the button is re-enabled either
                // way.
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {

            SecurityCodeChange context = activityRef.get();
            if (context != null) {
                context.btnOk.setEnabled(true);
            }
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure, setting the error on the matching
     * field. For example, a correct current 12345 with new 1234 passes the first two checks and
     * fails the five-character length check; new 54321 with confirmation 54312 fails only the
     * last.
     */
    private Boolean verifySecurityCode(String originalCode, String oldCode, String can, String pur) {
        if (!(oldCode.equals(originalCode))) {
            txtUrl.setError(getString(R.string.invalid_current_security_code));

            return false;
        }

        if (oldCode.equals(can)) {
            txtPwd.setError(getString(R.string.current_and_new_security_code_cannot_be_the_same));

            return false;
        }

        if (can.length() != 5) {
            txtPwd.setError(getString(R.string.security_code_must_cotain_5_digits));

            return false;
        }

        if (!(can.equals(pur))) {
            txtPwd1.setError(getString(R.string.both_codes_must_be_the_same));

            return false;
        }

        return true;
    }


}
