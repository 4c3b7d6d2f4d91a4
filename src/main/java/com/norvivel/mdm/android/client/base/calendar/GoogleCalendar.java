package com.norvivel.mdm.android.client.base.calendar;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * One row of the calendar provider's calendars table: its id, name and display name.
 */
public class GoogleCalendar {

    private final int id;
    private final String name;
    private final String displayName;

    private GoogleCalendar(int id, String name, String displayName) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
    }

    public static Uri getContentURI() {
        return CalendarContract.Calendars.CONTENT_URI;
    }

    /**
     * Reads the current row; a column the cursor lacks gives null (id 0).
     */
    public static GoogleCalendar retrieve(Cursor cursor) {
        int idColumn = cursor.getColumnIndex(CalendarContract.Calendars._ID);
        return new GoogleCalendar(idColumn < 0 ? 0 : cursor.getInt(idColumn),
                getString(cursor, CalendarContract.Calendars.NAME),
                getString(cursor, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
