/*
 * Shows the client-removed screen. When its continue button is tapped, it clears the stored
 * uninstall state, tries to drop the MDM rights and opens the system uninstall prompt for this
 * app's own package.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDMClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class ClientRemovedActivity extends Activity implements View.OnClickListener {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_removed);
        ((Button) findViewById(R.id.b_continue)).setOnClickListener(this);
    }

    private void removeApp() {
        MDMWrapper.getInstance().getDB().remove(Constants.Keys.UninstallState.toString());
        try {
            // A failure here is ignored, so the uninstall prompt is still shown.
            MDMClient.removeMDMRights();
        } catch(Throwable th){}
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // The package: URI names this app itself, so the user is asked to uninstall the client.
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_continue:
                removeApp();
                break;
            default:
                break;
        }
    }


}
