/*
 * Wraps one calendar reminder row read through a Cursor, keeping only its minutes, and gives the
 * content URI for reminder rows.
 */
package com.norvivel.mdm.android.client.base.calendar;

import android.database.Cursor;
import android.net.Uri;

public class Reminder {
	private static final String MINUTES = "minutes"; //$NON-NLS-1$
	private static final String METHOD = "method"; //$NON-NLS-1$

	public Reminder(Cursor cur) {
		minutes = getInt(cur, MINUTES, -1);
		int method = getInt(cur, METHOD, -1);
	}
	
	public static Uri getContentURI() {
		return Uri.parse("content://com.android.calendar/reminders"); //$NON-NLS-1$
	}

	/**
	 * Reads the column as a string and parses it, so a missing column, a null cell or non-numeric
	 * text each yield defaultVal.
	 */
	private int getInt(Cursor cursor, String key, int defaultVal) {
		int colIndex = cursor.getColumnIndex(key);
		if (colIndex == -1) {
			return defaultVal;
		}
		String val = cursor.getString(colIndex);
		if (val == null) {
			return defaultVal;
		}
		try {
			return Integer.parseInt(val);
		} catch (Exception ex) {
			return defaultVal;
		}
	}
	

	final int minutes;
}
