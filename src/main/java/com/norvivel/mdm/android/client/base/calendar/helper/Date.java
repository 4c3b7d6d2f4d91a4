package com.norvivel.mdm.android.client.base.calendar.helper;

/**
 * A point in time of the recurrence model (a DATE value of RFC 5545), in milliseconds since the
 * epoch like java.util.Date.
 */
public class Date extends java.util.Date {

    public Date(long time) {
        super(time);
    }
}
