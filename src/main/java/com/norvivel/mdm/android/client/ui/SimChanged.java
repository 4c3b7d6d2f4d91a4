/*
 * Screen that asks for the security code after a SIM change. onResume triggers the periodic
 * scheduler and reloads the expected code. Each button press compares the typed PIN with that
 * code; a match clears the SIM-change wipe and opens DefaultActivity. A miss clears the field,
 * shows an error and, from the third attempt on, locks the device.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class SimChanged extends Activity implements View.OnClickListener {

    private EditText txtPin;
    private TextView textViewMessage;
    private String securityCode;
    /**
     * Counts every check over the activity's lifetime; onResume does not reset it.
     */
    private int count = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sim_changed);
        Button OKButton = (Button) findViewById(R.id.b_message_pin);
        OKButton.setOnClickListener(SimChanged.this);
        txtPin = findViewById(R.id.edit_pin);
        textViewMessage = findViewById(R.id.status);
    }

    private void checkedPin() {
        this.count++;
        // If securityCode is still null, no entry can match, because String.equals returns false
        // for null.
        if (txtPin.getText().toString().equals(securityCode)) {
            MDMWrapper.getInstance().clearSimChangeWipe();
            Intent intent = new Intent(this, DefaultActivity.class);
            startActivity(intent);
        } else {
            txtPin.setText("");
            textViewMessage.setText(this.getBaseContext().getString(R.string.sim_change_detected_explanation_error));
            // count already includes this attempt, so the first two misses only show the error,
            // and the third miss and every later one lock the device with the stored code.
            if (this.count > 2) {
                MDMWrapper.getInstance().lockDevice(securityCode, false);
            }
        }
    }

    @Override
    public final void onClick(View v) {

        if (v.getId() == R.id.b_message_pin) {
            this.checkedPin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any throwable from scheduling or reading the code is swallowed so the screen still
        // shows. securityCode may then stay unset.
        try {
            safeOnResume();
        } catch (Throwable t) {
        }
    }

    private void safeOnResume() {
        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnSimChanged);
        this.securityCode = MDMWrapper.getInstance().getSecurityCode();
    }
}
