package com.norvivel.mdm.android.client.base.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.MatrixCursor;

import com.norvivel.mdm.android.client.main.MDMWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The calendar export writes each event's RFC 5545 rule as a vCalendar 1.0 RRULE. */
@RunWith(RobolectricTestRunner.class)
public class VCalendarExportTest {

    @Test
    public void rulesAreExportedInVCalendarForm() throws Exception {
        MatrixCursor events = new MatrixCursor(new String[]{"_id", "title", "rrule"});
        events.addRow(new Object[]{1, "Daily", "FREQ=DAILY;COUNT=5"});
        events.addRow(new Object[]{2, "Weekly", "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE"});
        events.addRow(new Object[]{3, "Monthly", "FREQ=MONTHLY;BYMONTHDAY=15;UNTIL=20251231T000000Z"});
        events.addRow(new Object[]{4, "Once", ""});
        MatrixCursor instance = new MatrixCursor(new String[]{"event_id", "begin", "end", "title", "allDay"});
        instance.addRow(new Object[]{1, 0L, 3600000L, "Daily", "0"});
        instance.moveToFirst();
        List<Instance> one = Collections.singletonList(new Instance(instance));

        File out = File.createTempFile("calendar", ".vcs");
        VCalendarExport export = new VCalendarExport(out.getPath());
        export.openCalendar("Work");
        while (events.moveToNext()) {
            export.push(events, null, one, "Work");
        }
        export.closeCalendar();
        export.close();

        Matcher rrule = Pattern.compile("RRULE:(.*)\r\n").matcher(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        List<String> rules = new ArrayList<>();
        while (rrule.find()) {
            rules.add(rrule.group(1));
        }
        assertEquals(List.of("D1 #5", "W2 MO WE #0", "MD1 15 20251231T000000Z"), rules);
        assertEquals(4, export.getAddedEventsCount());
    }

    @Test
    public void aBackedUpReminderIsRestoredWithItsMinutes() throws Exception {
        MatrixCursor event = new MatrixCursor(new String[]{"_id", "title"});
        event.addRow(new Object[]{7, "Review"});
        event.moveToFirst();
        MatrixCursor instance = new MatrixCursor(new String[]{"event_id", "begin", "end", "title", "allDay", "minutes"});
        instance.addRow(new Object[]{7, 3600000L, 7200000L, "Review", "0", 15});
        instance.moveToFirst();
        File out = File.createTempFile("calendar", ".vcs");
        VCalendarExport export = new VCalendarExport(out.getPath());
        export.openCalendar("Work");
        export.push(event, new Reminder(instance), Collections.singletonList(new Instance(instance)), "Work");
        export.closeCalendar();
        export.close();

        assertEquals(1, new CalendarManager(MDMWrapper.getInstance()).importCalendarFromFile(out.getPath(), false));
        ContentValues reminder = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(1).getContentValues();
        assertEquals(15, (int) reminder.getAsInteger("minutes"));
    }

    @Test
    public void aBackedUpRecurringEventIsRestoredWithItsRuleAndLength() throws Exception {
        MatrixCursor event = new MatrixCursor(new String[]{"_id", "title", "rrule"});
        event.addRow(new Object[]{8, "Standup", "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10"});
        event.moveToFirst();
        MatrixCursor instance = new MatrixCursor(new String[]{"event_id", "begin", "end", "title", "allDay"});
        instance.addRow(new Object[]{8, 3600000L, 5400000L, "Standup", "0"});
        instance.moveToFirst();
        File out = File.createTempFile("calendar", ".vcs");
        VCalendarExport export = new VCalendarExport(out.getPath());
        export.openCalendar("Work");
        export.push(event, null, Collections.singletonList(new Instance(instance)), "Work");
        export.closeCalendar();
        export.close();

        assertEquals(1, new CalendarManager(MDMWrapper.getInstance()).importCalendarFromFile(out.getPath(), false));
        ContentValues restored = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("FREQ=WEEKLY;INTERVAL=2;COUNT=10;BYDAY=MO,WE;WKST=MO", restored.getAsString("rrule"));
        // A recurring event carries its length as a duration instead of an end.
        assertEquals("P1800S", restored.getAsString("duration"));
        assertFalse(restored.containsKey("dtend"));
    }
}
