/*
 * Base class for Yes/Cancel confirmation dialogs: a subclass implements onYesClicked, which runs
 * when Yes is tapped, while Cancel only logs a warning.
 */
package com.norvivel.mdm.android.client.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;

public abstract class MessageConfirmationBox {

	/**
	 * Both listeners are created once per instance and reused by every call to show.
	 */
	private final DialogInterface.OnClickListener yesClickListener = (dialog, which) -> onYesClicked();
	private final DialogInterface.OnClickListener cancelClickListener = (dialog, which) -> Log.w(Constants.TAG_PREFFIX,"Cancel pressed");

	public void show(Context context, String message) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.message_confirmation))
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.button_yes), yesClickListener )
				.setNegativeButton(context.getString(R.string.button_cancel), cancelClickListener)
				.show();
	}
	/**
	 * Runs on the thread that delivers dialog clicks, the main thread, so long-running work here
	 * blocks the UI.
	 */
	public abstract void onYesClicked();
}
