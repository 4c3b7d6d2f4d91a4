/*
 * Callback pair for a single-input dialog: one receives the entered text, the other is called with
 * no value.
 */
package com.norvivel.mdm.android.client.ui;

public interface SingleInputDialogListener {
    void positiveCallback(String value);

    void negativeCallback();
}
