/*
 * Screen shown while the server is flagged untrusted. On each onLoop call from the LoopActivity
 * base it reads that flag and opens DefaultActivity once the value is below zero. The continue
 * button forces a connection and shows a toast, and back leaves to the home screen.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class ServerUntrustedActivity extends LoopActivity implements View.OnClickListener {

    @Override
    protected void onLoop() {
        // just go!
        if (MDMWrapper.getFlag(this, Constants.Flags.ServerUnstrusted.toString())<0) {
            // This activity is not finished here, so onLoop can start DefaultActivity again on a
            // later call while the flag stays below zero.
            Intent intent = new Intent(this, DefaultActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.exitHome(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_untrusted);
        Button back = findViewById(R.id.b_continue);
        back.setOnClickListener(this);
    }

    @Override
    public final void onClick(final View v) {
        if (v.getId() == R.id.b_continue) {
            MainActionHelper.forceConnection(this, PeriodicScheduler.Source.OnUntrustedActivity);
            AppToast.UI_makeText(33, this, this.getString(R.string.message_forced_connection));
        }
    }
}
