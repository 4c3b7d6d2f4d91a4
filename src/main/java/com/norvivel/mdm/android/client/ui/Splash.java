/*
 * Launch entry that sets the theme, hands routing to ActivityHelper.jumpToActivity, and then
 * finishes at once, so it never stays on the back stack.
 */
package com.norvivel.mdm.android.client.ui;

import android.os.Bundle;
import android.util.Log;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class Splash extends LoopActivity {

    private static final String TAG = Constants.TAG_PREFFIX + "SPLSH";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it takes effect for this activity's window.
        setTheme(R.style.AppTheme);

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        ActivityHelper.jumpToActivity(this);

        AppLog.d(TAG,"onCreate[END]");

        finish();

    }
}
