/*
 * Shows a three-item chooser for exporting logs. The chosen index is written to the shared static
 * AppLog.shareOption before AppLog.exportLogs is called with the same activity, so exportLogs
 * reads the option set just before it.
 */
package com.norvivel.mdm.android.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.ui.AppToast;

public class AlertUtil {

    private static final String TAG = Constants.TAG_PREFFIX + "AU";

    public static void showExportDialog(final Activity activity) {

        final CharSequence[] items = {"Share", "Store in SD Card",
                "Print on ADB..."};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Make your selection");
        // The click index is the item position, 0 to 2, and is copied into shareOption unchanged.
        // Any other index falls through the switch and does nothing.
        builder.setItems(items, (dialog, item) -> {
            Log.i(TAG,"selecting option:"+item);
            try {
                switch (item) {
                    case 0:
                        AppLog.shareOption = 0;
                        AppLog.exportLogs(activity);
                        break;
                    case 1:
                        AppLog.shareOption = 1;
                        AppLog.exportLogs(activity);
                        break;
                    case 2:
                        AppLog.shareOption = 2;
                        AppLog.exportLogs(activity);
                        break;
                }
            } catch(Throwable e) {
                // Any Throwable from the export is logged and shown in a toast rather than
                // escaping the dialog callback.
                Log.e(TAG, e.getMessage(), e);
                AppToast.makeText(35, activity, "ERROR:"+e.getMessage());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
