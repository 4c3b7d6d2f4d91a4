/*
 * Holds one occurrence read from an Instances cursor in the order of CalendarManager's projection:
 * begin from column 1, end from 2, all-day from 4.
 */
package com.norvivel.mdm.android.client.base.calendar;

import android.database.Cursor;

import com.norvivel.mdm.android.client.base.calendar.helper.Date;

class Instance {

    public final long begin;
    public final long end;
    public final Boolean allDay;

    public Instance(Cursor cur)    {
        cur.getLong(0);
        cur.getString(3);
        new Date(cur.getLong(1));
        begin = cur.getLong(1);
        new Date(cur.getLong(2));
        end = cur.getLong(2);
        // Any value other than "0" counts as all-day. A null column throws here.
        allDay=!cur.getString(4).equals("0");
    }

}
