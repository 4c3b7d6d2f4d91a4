/*
 * Deletes every event of one calendar, whose id is held by ProcessVEvent, with a single provider
 * delete on the events table filtered by calendar_id.
 */
package com.norvivel.mdm.android.client.base.calendar;

import android.content.ContentResolver;
import android.net.Uri;

public class DeleteVEvents extends ProcessVEvent {

	public DeleteVEvents(ContentResolver resolver, int calendarId) {
		super(resolver, calendarId);
	}

	public void run() {
		getContentResolver().delete(Uri.parse("content://com.android.calendar/" + "events"),
				"calendar_id=?", new String[] { String.valueOf(getCalendarId()) });
	}
}
