/*
 * Walks the user through a chain of masked numeric prompts to set a new security code or change
 * the current one, then hands the confirmed code to the parent activity. launch sets the mode and
 * resets the step counter, and evolve shows the prompt for the current even step and moves it to
 * the next odd value. Each OK press stores the typed text and posts a message to the handler,
 * which runs processInput. processInput checks the entry against the odd step, then either sets
 * the next even step and posts an evolve, or posts an OK that reaches codeReady. An error dialog's
 * OK posts evolve, so the flow resumes from whatever step the check left behind.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.ui.preferences.PreferencesActivity;

public class SecurityCodeDialog {

    private static final int MESSAGE_EDIT = 1;
    private static final int MESSAGE_EVOLVE = 2;
    private static final int MESSAGE_OK = 3;

    private boolean launched = false;
    private final Activity parent;
    private Mode mode;
    private String value;
    /**
     * Odd values mean a prompt is on screen awaiting input; even values name the next prompt to
     * show. NEW_CODE moves through 0 to 3, CHANGE_CODE through 0 to 5.
     */
    private int step;
    /**
     * Holds the first entry of the new code until the confirmation prompt is compared against it.
     */
    private String first_code = "";
    private String second_code = "";
    /**
     * The dialog now on screen, kept so onPause can dismiss it; every button handler clears it.
     */
    private Dialog current_dialog = null;

    public SecurityCodeDialog(Activity parent) {
        this.parent = parent;
    }

    public boolean isLaunched() {
        return launched;
    }

    /**
     * Step 0 makes every launch start at the first prompt; launched stays true until codeReady or
     * a cancel resets it.
     */
    public void launch(Mode mode) {
        this.mode = mode;
        step = 0;
        launched = true;
        evolve();
    }

    /**
     * Any mode other than the two code modes, including DO_NOTHING or null, ends the flow by
     * clearing launched without showing anything.
     */
    private void evolve() {
        if (mode == Mode.NEW_CODE) {
            evolveNewCode();
        } else if (mode == Mode.CHANGE_CODE) {
            evolveChangeCode();
        } else {
            launched = false;
        }
    }

    /**
     * Only steps 0 and 2 show a prompt. Each one increments first, so processInput then sees 1 or
     * 3; other steps do nothing.
     */
    private void evolveNewCode() {
        switch (step) {
            case 0: {
                this.step++;
                input(parent.getString(R.string.please_enter_new_security_code));
                break;
            }
            case 2: {
                step++;
                input(parent.getString(R.string.please_confirm_security_code));
                break;
            }
        }
    }

    /**
     * Steps 0, 2 and 4 ask in turn for the current code, the new code and its confirmation.
     * processInput then sees 1, 3 and 5.
     */
    private void evolveChangeCode() {
        switch (step) {
            case 0: {
                this.step++;
                input(parent.getString(R.string.please_enter_current_security_code));
                break;
            }
            case 2: {
                step++;
                input(parent.getString(R.string.please_enter_new_security_code));
                break;
            }
            case 4: {
                step++;
                input(parent.getString(R.string.please_confirm_security_code));
                break;
            }
        }
    }

    private void evolveConfirmRestore() {
        switch (step) {
            case 0:
            case 2: {
                step++;
                input(parent.getString(R.string.confirm_with_security_code));
            }
        }
    }

    /**
     * Builds a dialog around a digits-only, masked text field. Cancel is offered only in
     * CHANGE_CODE; in NEW_CODE the dialog cannot be dismissed by back or outside taps, so the user
     * must go through.
     */
    private void input(String text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
        alertDialog.setTitle(parent.getString(R.string.app_name));
        alertDialog.setMessage(text);
        // Set an EditText view to get user input 
        final EditText input = new EditText(parent);
        input.setKeyListener(DigitsKeyListener.getInstance());
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout l = new LinearLayout(parent.getApplicationContext());
        l.setOrientation(LinearLayout.VERTICAL);
        l.addView(input);
        alertDialog.setView(l);
        boolean show_cancel = mode == Mode.CHANGE_CODE;
        alertDialog.setPositiveButton("OK", (dialog, which) -> {
            current_dialog = null;
            value = input.getText().toString();
            // Input is handled by posting to the handler, not inside the click callback; the
            // handler waits 100 ms before calling processInput.
            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_EDIT));
        });
        if (show_cancel) {
            alertDialog.setNegativeButton(parent.getString(R.string.cancel), (dialog, which) -> {
                current_dialog = null;
                processCancel();
            });
        } else {
            alertDialog.setCancelable(false);
        }
        current_dialog = alertDialog.create();
        current_dialog.show();
    }

    /**
     * Returns to idle, so isLaunched reports false and a later launch starts fresh.
     */
    private void processCancel() {
        launched = false;
        mode = Mode.DO_NOTHING;
        step = 0;
    }

    private void processInput(String code) {
        switch (mode) {
            // At step 1 the literal restricted code and any entry not exactly five characters long
            // are rejected. Either rejection sets step to 0, so the error's OK restarts at the
            // first prompt. For example, typing 1234 sets step 0 and shows the error; OK posts
            // evolve, which asks for a new code again with step back at 1.
            case NEW_CODE: {
                switch (step) {
                    case 1: {
                        if (code.equals("12345")) {
                            step = 0;
                            showError("This code is restricted. Please enter a different one");
                        } else if (code.length() != 5) {
                            step = 0;
                            showError("Please enter 5 digits");
                        } else {
                            first_code = code;
                            step = 2;
                            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_EVOLVE));
                        }

                        break;
                    }
                    // A confirmation that differs from first_code resets step to 0, so both
                    // entries must be typed again.
                    case 3: {
                        if (code.equals(first_code)) {
                            second_code = first_code;
                            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_OK));
                        } else {
                            step = 0;
                            showError(parent.getString(R.string.codes_not_match));
                        }
                        break;
                    }
                }


                break;
            }
            case CHANGE_CODE: {
                switch (step) {
                    case 1: {
                        // The parent must be a PreferencesActivity here or the cast throws. A
                        // wrong current code sets mode to DO_NOTHING, so the evolve posted by the
                        // error dialog ends the flow with launched false.
                        if (((PreferencesActivity) parent).matchesSecurityCode(code)) {
                            step = 2;
                            mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_EVOLVE));
                        } else {
                            showError(parent.getString(R.string.invalid_security_code));
                            mode = Mode.DO_NOTHING;
                        }

                    }
                }
                // This is tested after the inner switch. A successful step 1 has already moved
                // step to 2, so neither branch runs for that same input.
                if (step == 3) {
                    // 5 digits
                    if (code.equals("12345")) {
                        step = 0;
                        showError(parent.getString(R.string.restricted_code));
                    } else if (code.length() != 5) {
                        step = 0;
                        showError(parent.getString(R.string.invalid_format_security_code));
                    } else {
                        first_code = code;
                        step = 4;
                        mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_EVOLVE));
                    }
                } else if (step == 5) {
                    // A mismatch sets step to 0, which in this mode restarts at the prompt for the
                    // current code, not the new one.
                    if (!code.equals(first_code)) {
                        step = 0;
                        showError(parent.getString(R.string.codes_do_not_match));
                    } else {
                        second_code = code;
                        mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_OK));
                    }
                }
                break;
            }
        }
    }

    /**
     * Passes second_code to DefaultActivity or PreferencesActivity according to mode, so the
     * parent must be of the matching type. The flow then returns to idle.
     */
    private void codeReady() {
        if (mode == Mode.NEW_CODE) {
            ((DefaultActivity) parent).newCodeEntered(second_code);
        } else if (mode == Mode.CHANGE_CODE) {
            ((PreferencesActivity) parent).changeSecurityCode(second_code);
        }
        step = 0;
        mode = Mode.DO_NOTHING;
        launched = false;
    }

    /**
     * OK posts an evolve, so the next prompt shown depends on the step processInput set before
     * calling this.
     */
    private void showError(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
        alertDialog.setTitle(parent.getString(R.string.app_description));
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog1, which1) -> {
            current_dialog = null;
            if (step == -1) {
                processCancel();
            } else {
                mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_EVOLVE));
            }
        });
        current_dialog = alertDialog.create();
        current_dialog.show();
    }

    /**
     * Built without an explicit Looper, so it binds to the looper of the thread that constructs
     * this object. Any exception while handling a message is swallowed, and each message is
     * reported as handled.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MESSAGE_EDIT:
                        Thread.sleep(100);
                        processInput(value);
                        break;
                    case MESSAGE_EVOLVE:
                        Thread.sleep(100);
                        evolve();
                        break;
                    case MESSAGE_OK:
                        codeReady();
                        break;
                }
            } catch (Exception e) {
            }
            return true;
        }
    });

    /**
     * Only dismisses the open dialog. Mode and step are kept and launched stays true, and nothing
     * in this class shows the prompt again.
     */
    public void onPause() {
        if (launched && current_dialog != null) {
            current_dialog.dismiss();
        }
        current_dialog = null;
    }

    public enum Mode {
        NEW_CODE, DO_NOTHING, CHANGE_CODE
    }
}
