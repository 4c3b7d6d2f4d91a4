/*
 * Screen where the user enters a phone number to confirm ownership. On Continue, a number that
 * PhoneNumberUtils accepts as global goes to one of three confirmation services. The choice
 * depends on the stored server version or the Play Store build flag, and the Notifications entry
 * for notificationId is removed first. An invalid number only shows a status message. Resume and
 * pause toggle a static visibility flag that other code can read, and Back asks for confirmation
 * before leaving to the default screen.
 */
package com.norvivel.mdm.android.client.ui;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.qr.Helper;
import com.norvivel.mdm.android.client.base.tools.PhoneConfirmationService;
import com.norvivel.mdm.android.client.base.tools.SmsApiConfirmationService;
import com.norvivel.mdm.android.client.base.tools.WaitForPhoneConfirmation;
import com.norvivel.mdm.android.client.base.ui.MessageConfirmationBox;
import com.norvivel.mdm.android.client.main.FCM;
import com.norvivel.mdm.android.client.util.CountryCodes;

public class PhoneNumberConfirmationActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = Constants.TAG_PREFFIX + "PNCA";
    /**
     * Id of the Notifications entry that clearPolicy deletes; it is static and nothing in this
     * class assigns it, so it holds whatever value was last stored, 0 by default.
     */
    public static long notificationId;
    /**
     * Static, so it reflects whichever instance last resumed or paused; it is true only between
     * onResume and onPause.
     */
    private static boolean activityVisible = false;
    private EditText txtPin;
    private ProgressBar progress_bar;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    private static void setActivityVisible(boolean visible) {
        activityVisible = visible;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivityVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActivityVisible(false);
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.phone_number_confirmation_activity);
        Button b = findViewById(R.id.b_continue);
        b.setOnClickListener(PhoneNumberConfirmationActivity.this);
        txtPin = findViewById(R.id.edit_phone);
        // The field is pre-filled with a suggestion from CountryCodes, and the cursor is placed at
        // its end so typing continues after it.
        txtPin.setText(CountryCodes.suggest(PhoneNumberConfirmationActivity.this));
        txtPin.setSelection(txtPin.getText().length());
        progress_bar = findViewById(R.id.progressBar1);
        progress_bar.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.b_continue) {
            Helper.hideKeyboard(PhoneNumberConfirmationActivity.this);
            String phone = txtPin.getText().toString();
            if (PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                // A missing server version defaults to "0", which is below both thresholds, so
                // without the Play Store flag the WaitForPhoneConfirmation path is used.
                String serverVersion = getDB().getString(Constants.Keys.ServerVersion.toString(), "0");
                AppLog.d(TAG, "using server version:" + serverVersion);
                // Versions are compared numerically, component by component.
                if (Release.PLAYSTORE ||
                        (FCM.compareVersions(serverVersion, "5.38.00") >= 0)) {
                    // Example: server "5.20.00" fails the 5.38.00 test but passes 5.15.00, so
                    // PhoneConfirmationService is used; each branch clears the stored notification
                    // before launching its service.
                    clearPolicy();
                    SmsApiConfirmationService service = new SmsApiConfirmationService(PhoneNumberConfirmationActivity.this, phone);
                    service.launch();
                    // The SMS Retriever is started after the service launch; its success and
                    // failure callbacks are empty, so its outcome is not acted on here.
                    SmsRetrieverClient client = SmsRetriever.getClient(PhoneNumberConfirmationActivity.this);
                    Task<Void> task = client.startSmsRetriever();
                    task.addOnSuccessListener((v) -> {
                    });
                    task.addOnFailureListener(e -> {
                    });
                } else if (FCM.compareVersions(serverVersion, "5.15.00") >= 0) {
                    clearPolicy();
                    PhoneConfirmationService phoneConfirmationService = new PhoneConfirmationService(PhoneNumberConfirmationActivity.this, phone);
                    phoneConfirmationService.launch();
                } else {
                    clearPolicy();
                    WaitForPhoneConfirmation phoneConfirmation = new WaitForPhoneConfirmation(PhoneNumberConfirmationActivity.this, phone);
                    phoneConfirmation.launch();
                }
            } else {
                // Only the status text changes; the entered number stays in the field for
                // correction.
                setStatus(getString(R.string.invalid_code_please));
                progress_bar.setVisibility(View.GONE);
            }
        }
    }

    private void clearPolicy() {
        MDM.DB().removeById("Notifications", notificationId);
    }

    /**
     * Sets the status text, and enables the progress bar only when that text is non-empty.
     */
    private void setStatus(String value) {
        ((TextView)findViewById(R.id.status)).setText(value);
        ((ProgressBar)findViewById(R.id.progressBar1)).setEnabled(value.length() > 0);
    }

    @Override
    public void onBackPressed() {
        tryBack();
    }

    /**
     * Back never leaves directly: only Yes in the confirmation box goes to the default screen, and
     * otherwise the activity stays.
     */
    private void tryBack() {
        String message = getString(R.string.ownership_please_confirm_cancel);
        MessageConfirmationBox messageBoxConfirmation = new MessageConfirmationBox(){
            public void onYesClicked() {
                ActivityHelper.goToDefault(PhoneNumberConfirmationActivity.this);
            }
        };
        messageBoxConfirmation.show(PhoneNumberConfirmationActivity.this, message);
    }
}
