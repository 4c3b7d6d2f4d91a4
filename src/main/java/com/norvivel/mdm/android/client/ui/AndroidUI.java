/*
 * View helpers: one converts density-independent pixels to pixels, the other builds a one-field
 * text-input alert dialog. The dialog reports the entered text or a cancel to a
 * SingleInputDialogListener. It wraps the EditText in two FrameLayouts so the margins can be set
 * through layout params, and asks for the soft keyboard when the field's focus changes.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class AndroidUI {
    public static int dpToPx(float dp, Resources r) {
        // The float result is truncated toward zero; for example, 20 dp at density 1.5 gives 30
        // px, while 2.5 px would become 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static void showSingleInputDialog(Context context, String title, String hint, int inputType, String positiveLabel, String negativeLabel, SingleInputDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        FrameLayout container = new FrameLayout(context);
        final EditText input = new EditText(context);

        // Specify the type of input expected
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setHint(hint);

        // Margins
        FrameLayout baseContainer = new FrameLayout(context);
        FrameLayout.LayoutParams inputLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Margins of 20 dp left and right, 10 dp top and 4 dp bottom, converted for the current
        // screen density.
        inputLayoutParams.setMargins(dpToPx(20, context.getResources()), dpToPx(10, context.getResources()), dpToPx(20, context.getResources()), dpToPx(4, context.getResources()));
        container.setLayoutParams(inputLayoutParams);
        container.addView(input);

        // The margined container sits inside a plain outer frame, and that outer frame becomes the
        // dialog's view.
        baseContainer.addView(container);
        builder.setView(baseContainer);

        // The text is read only when the button is clicked, so the listener gets the field's
        // contents at that moment, which may be empty.
        builder.setPositiveButton(positiveLabel, (dialog, which) -> listener.positiveCallback(input.getText().toString()));
        builder.setNegativeButton(negativeLabel, (dialog, which) -> listener.negativeCallback());
        // Posting delays showSoftInput until after the focus change has been handled; the listener
        // runs on both gaining and losing focus.
        input.setOnFocusChangeListener((view, hasFocus) -> input.post(() -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }));

        AlertDialog dialog = builder.create();

        // Show soft keyboard
        input.requestFocus();

        // Focus is requested before showing, so the field is the focused view when the dialog
        // opens.
        dialog.show();
    }
}
