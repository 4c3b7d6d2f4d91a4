/*
 * Shows alert dialogs built with AlertDialog.Builder, taking titles and button labels from string
 * resources. The error dialog also writes its message to MDMLogger, while the info dialog only
 * displays its message.
 */
package com.norvivel.mdm.android.client.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;

public class MessageBox {
    public static void ShowError(Context context, String functionName, String message) {
        ShowError(context, functionName, message, null);
    }

    /**
     * The log entry is prefixed with the log_error_message string. A null listener is replaced by
     * an empty lambda; the public overload always passes null.
     */
    private static void ShowError(Context context, String functionName, String message, DialogInterface.OnClickListener listener) {
        MDMLogger.writeError(functionName, context.getString(R.string.log_error_message) + message);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.message_error))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.button_ok), listener == null ? (dialogInterface, i) -> {} : listener)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Logs nothing, and its OK button has no listener, so tapping it only dismisses the dialog.
     */
    public static void show(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.message_info))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.button_ok), null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }
}
