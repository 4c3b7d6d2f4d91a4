/*
 * Shows a list of activity-log entries and keeps it current. onCreate inflates the layout, binds a
 * ConnectionsLogAdapter to the list view and fills it once. On each onLoop tick from LoopActivity,
 * the logs are fetched again from MDMWrapper and pushed into the same adapter. If binding the list
 * fails, only a stack trace is printed and the adapter stays null, so later refreshes do nothing;
 * any other startup failure is shown to the user in an error box.
 */
package com.norvivel.mdm.android.client.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.exceptions.ViewNotFoundException;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.ui.MessageBox;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.util.List;

public class ActivityDetails extends LoopActivity {

    /**
     * Stays null until createConnectionsLog succeeds, and updateConnectionsLog returns early while
     * it is null.
     */
    private ConnectionsLogAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            MDMLogger.writeInfo("MDMClient-Activity-Detail",  "ui started");
            setContentView(R.layout.activity_details);

            // Binding failures are caught here so the screen still starts; updateScreen then does
            // nothing because the adapter was never set.
            try {
                createConnectionsLog();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            updateScreen();
        } catch (Exception exp) {

            MessageBox.ShowError(this, "MDMClient-Activity-Detail",
                    getString(R.string.ui_default_activity_error_failed_to_start) + exp.getMessage());
        }
    }

    private void createConnectionsLog() throws Exception {
        ListView listView = (ListView) ViewNotFoundException.findViewOrFail(this,
                     R.id.activity_details_connections_log);
        adapter = new ConnectionsLogAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onLoop() {
        updateScreen();
    }

    private void updateConnectionsLog(List<JSONCursor> list) {
        if (adapter == null) {
            return;
        }
        adapter.setItems(list);
        adapter.refresh();
    }

    private void updateScreen() {
        // Fetch errors are only printed, so a failing loop tick does not end the activity.
        try {

            updateConnectionsLog(MDMWrapper.getInstance().getActivityLogs());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // Opens the preferences screen rather than letting the default back handling close this
        // activity.
        ActivityHelper.goToPreferences(this);
    }
}
