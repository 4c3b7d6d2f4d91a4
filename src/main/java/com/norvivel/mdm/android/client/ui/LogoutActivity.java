package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.os.Bundle;

import com.norvivel.mdm.android.client.base.receivers.LogoutReceiver;

/**
 * Logs the current secondary user out (debug menu): tells the server and then ends the user
 * session, as LogoutReceiver does. It shows nothing and closes at once.
 */
public class LogoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogoutReceiver.process(this, getIntent(), LogoutReceiver.Source.Logout);
        finish();
    }
}
