package com.norvivel.mdm.android.client.base.calendar;

import android.content.ContentResolver;

/**
 * Base of the jobs that work on the events of one calendar of the calendar provider.
 */
public abstract class ProcessVEvent {

    private final ContentResolver contentResolver;
    private final int calendarId;

    public ProcessVEvent(ContentResolver resolver, int calendarId) {
        this.contentResolver = resolver;
        this.calendarId = calendarId;
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    public int getCalendarId() {
        return calendarId;
    }
}
