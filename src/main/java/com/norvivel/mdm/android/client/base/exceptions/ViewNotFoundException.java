/*
 * Checked exception for a view lookup by resource ID that returns null; the private constructor
 * means findViewOrFail, which performs the lookup, is the only way to create one.
 */
package com.norvivel.mdm.android.client.base.exceptions;

import android.app.Activity;
import android.view.View;

public class ViewNotFoundException extends Exception {
	private static final long serialVersionUID = 3110847980984739502L;

	private ViewNotFoundException(int id) {
        super("View with resource ID " + id + " wasn't found!");
    }

    public static View findViewOrFail(Activity activity, int id) throws ViewNotFoundException {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new ViewNotFoundException(id);
        }

        return view;
    }
}
