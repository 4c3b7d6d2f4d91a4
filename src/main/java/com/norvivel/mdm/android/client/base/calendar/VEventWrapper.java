/*
 * Supplies the content URI of the Android calendar provider's events table.
 */
package com.norvivel.mdm.android.client.base.calendar;

import android.net.Uri;

public class VEventWrapper {

    public VEventWrapper() {
    }

    public static Uri getContentURI() {
        return Uri.parse("content://com.android.calendar/events"); //$NON-NLS-1$
    }
}
