/*
 * Writes calendar events read from Android Cursors into a file as vCalendar 1.0 text. Callers
 * create the exporter on a file path, then call openCalendar, push once per event, closeCalendar
 * and close, in that order, so the BEGIN and END blocks pair up. push writes one VEVENT per
 * Instance, taking the summary, description, location, UID, access class, recurrence rule and
 * alarm from the event cursor. Every property line goes through writeProperty, which folds long
 * lines using the shared colCount column counter. The reminderBase field carries the current
 * instance start from push to the alarm builder.
 */
package com.norvivel.mdm.android.client.base.calendar;

import android.database.Cursor;
import android.text.format.DateUtils;

import com.norvivel.mdm.android.client.base.calendar.helper.RecurringDate;
import com.norvivel.mdm.android.client.base.calendar.helper.WeekDay;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class VCalendarExport {

    private static final String ENC_UTF8        = "UTF-8";
    /**
     * Column limit used by writeWithFolding; the quoted-printable encoder inserts its soft breaks
     * once a line reaches this limit plus two.
     */
    private static final int FOLDING_LIMIT      = 72;

    /**
     * Days before each month in a non-leap year, indexed 1 to 12, with a padding 0 at index 0; for
     * example, index 3 holds 59 = 31 + 28.
     */
    private static final int[] month_offset = new int[] {
            0, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334
    };

    /**
     * Creates or truncates the file at path out; the stream stays open until close() is called.
     */
    public VCalendarExport(String out) throws FileNotFoundException {
        ostream = new FileOutputStream(out);
    }

    /**
     * Encodes the UTF-8 bytes of str as quoted-printable, writing each escaped byte as '=' plus
     * two uppercase hex digits, so 'é' (bytes C3 A9) becomes =C3=A9, and adds soft line breaks of
     * '=' CRLF.
     */
    private static String encodeQuotedPrintable(String str) {
        // Null check
        if (str == null) {
            return null;
        }

        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        char[] hex = "0123456789ABCDEF".toCharArray();

        int lineLength = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Checked before each byte, so a line can run a few characters past 74 when the last
            // thing written was a three-character escape.
            if (lineLength >= (FOLDING_LIMIT + 2)) {
                buffer.write('=');
                buffer.write('\r');
                buffer.write('\n');
                lineLength = 0;
            }

            byte b = bytes[i];
            // Java bytes are signed, so every byte of a multi-byte UTF-8 character is negative and
            // caught by b < 0x21; a line feed is also below 0x21 and becomes =0A.
            boolean encode = b == '=' || b < 0x21 || b > 0x7E;
            // a space is only encoded right before a line feed
            if (encode && b == ' '
                    && (i + 1 >= bytes.length || bytes[i + 1] != '\n')) {
                encode = false;
            }
            // a tab is only encoded at the end or before a line feed
            if (encode && b == '\t'
                    && i + 1 < bytes.length && bytes[i + 1] != '\n') {
                encode = false;
            }
            if (encode) {
                buffer.write('=');
                // Masking with 0xF0 before the unsigned shift keeps a negative byte's sign bits
                // out of the high-nibble index.
                buffer.write(hex[(bytes[i] & 0xF0) >>> 4]);
                buffer.write(hex[(bytes[i] & 0x0F)]);
                lineLength += 3;
            } else {
                buffer.write(b);
                lineLength += 1;
            }
        }

        return buffer.toString();
    }

    /**
     * Returns null when the cursor has no column with this name, so the exporters below can treat
     * an absent column as an absent property.
     */
    public static String getString(Cursor cur, String key) {
        int col = cur.getColumnIndex(key);
        if (col == -1) {
            return null;
        }
        return cur.getString(col);
    }

    /**
     * Formats epoch milliseconds as a UTC date-time in basic form; for example, 0 gives
     * 19700101T000000Z. Both formatters use a GMT calendar, so the device time zone does not shift
     * the result.
     */
    private static String toISO8601(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar gdate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gdate.setTime(new Date(date));
        format.setCalendar(gdate);
        String dateStr = format.format(new Date(date));
        String timeStr = null;
        format = new SimpleDateFormat("HHmmss", Locale.US);
        format.setCalendar(gdate);
        timeStr = format.format(new Date(date));
        return dateStr + "T" + timeStr + "Z";
    }

    public void close() throws IOException {
        ostream.close();
    }

    /**
     * Counts VEVENT blocks written across all push calls, one per instance.
     */
    public int getAddedEventsCount() {
        return num_events_added;
    }

    /**
     * Each VEVENT shares the event's summary, description, location, UID, class, rule and alarm
     * settings, but has its own start and end. An event whose title is missing or empty writes
     * nothing, and so does an empty instance list.
     */
    public void push(Cursor EVENT, Reminder reminder, List<Instance> instances, String calendarId) throws IOException {
        if (getSummary(EVENT) == null) {
            return;
        }

        for (Instance instance : instances) {

            writeProperty("BEGIN", "VEVENT");
            exportUID(EVENT, calendarId);
            exportSummary(EVENT);
            exportDescription(EVENT);
            exportLocation(EVENT);

            if (instance.allDay == true) {
                // An all-day instance ends one second before the next day: begin plus 86,399,000
                // ms, so a start at midnight UTC ends at 235959 on the same date.
                final long until = instance.begin + (DateUtils.DAY_IN_MILLIS - 1000L);
                writeProperty("DTSTART", toISO8601(instance.begin));
                writeProperty("DTEND", toISO8601(until));
            } else {
                writeProperty("DTSTART", toISO8601(instance.begin));
                writeProperty("DTEND", toISO8601(instance.end));
            }

            exportClass(EVENT);
            exportRrule(EVENT);
            // getReminder reads the alarm base from this field, so it must be set before
            // exportReminder for each instance.
            reminderBase = instance.begin;
            exportReminder(EVENT, reminder);
            writeProperty("END", "VEVENT");

            num_events_added++;
        }
    }

    private void exportLocation(Cursor EVENT) throws IOException {
        // Empty strings are dropped like nulls, so no empty LOCATION line is written. The value is
        // not quoted-printable, so any ';' in it is escaped by writeUtf8.
        String location = zeroToNull(getLocation(EVENT));
        if (location != null) {
            writeProperty("LOCATION", new String[] { "CHARSET=utf-8" },
                    location);
        }
    }

    private void exportRrule(Cursor EVENT) throws IOException {
        // A missing or empty rrule column gives no RRULE line. getRrule also returns null for text
        // shorter than two characters after trimming, or text it cannot convert.
        final String rrule0 = getString(EVENT, "rrule");
        if (zeroToNull(rrule0) == null) {
            return;
        }

        final String rrule = getRrule(EVENT);
        if (rrule != null) {
            writeProperty("RRULE", rrule);
        }
    }

    private void exportClass(Cursor EVENT) throws IOException {
        String cls = getClass(EVENT);
        if (cls != null) {
            writeProperty("CLASS", cls);
        }

    }

    /**
     * The DALARM value holds four ';'-separated parts: run time, snooze duration, repeat count and
     * display text, such as ...Z;PT5M;1;Meeting. A ';' inside any part is escaped by writeUtf8.
     */
    private void exportReminder(Cursor EVENT, Reminder reminder) throws IOException {
        AndroidReminder rem = getReminder(EVENT, reminder);
        if (rem == null) {
            return;
        }
        writeProperty("DALARM", new String[] { "CHARSET=utf-8" }, new String[] {
                rem.runTimeStr, rem.snoozeTimeStr, String.valueOf(rem.repeatCount),
                rem.displayStr });
    }

    private void exportSummary(Cursor EVENT) throws IOException {
        // The summary is always quoted-printable, so its line breaks come from
        // encodeQuotedPrintable rather than from writeWithFolding.
        String summary = zeroToNull(getSummary(EVENT));
        if (summary != null) {
            writeProperty("SUMMARY", new String[] {
                    "CHARSET=utf-8", "ENCODING=QUOTED-PRINTABLE"
            }, summary);
        }
    }

    private void exportDescription(Cursor EVENT) throws IOException {
        String description = zeroToNull(getDescription(EVENT));
        if (description != null) {
            writeProperty("DESCRIPTION", new String[] {
                    "CHARSET=utf-8", "ENCODING=QUOTED-PRINTABLE"
            }, description);
        }
    }

    private void exportUID(Cursor EVENT, String calendarId) throws IOException {
        // The UID joins the event _id and calendarId with '-': _id 42 in calendar 3 gives 42-3.
        // Every instance of the event gets the same UID.
        String uid = zeroToNull(getUID(EVENT, calendarId));
        if (uid != null) {
            writeProperty("UID", uid);
        }
    }

    /**
     * Must be called before the first push; appname becomes the PRODID value.
     */
    public void openCalendar(String appname) throws IOException {
        writeProperty("BEGIN", "VCALENDAR");
        writeProperty("PRODID", appname);
        writeProperty("VERSION", "1.0");
    }

    /**
     * Call after the last push and before close, so the VCALENDAR block is ended before the stream
     * shuts.
     */
    public void closeCalendar() throws IOException {
        writeProperty("END", "VCALENDAR");
    }

    /**
     * Writes one content line NAME;PARAM...:VALUES and then CRLF. Each parameter is preceded by
     * ';', and a null entry still leaves its ';'. If any parameter equals
     * ENCODING=QUOTED-PRINTABLE, ignoring case, the values are encoded together. Otherwise each
     * value is written with ';' escaped.
     */
    private void writeProperty(final String name, final String[] params, final String... values) throws IOException {
        this.writePropertyName(name);
        boolean qpEncoding = false;
        if (params != null) {
            for (String param : params) {
                this.writeWithFolding(";", false);
                if (param != null) {
                    // secure null pointer...
                    this.writePropertyParameter(param);
                    if (param.equalsIgnoreCase("ENCODING=QUOTED-PRINTABLE")) {
                        qpEncoding = true;
                    }
                }
            }
        }
        this.writeWithFolding(":", false);
        if (qpEncoding) {
            this.writePropertyValuesQP(values);
        } else {
            this.writePropertyValues(values);
        }
        this.writeCRLF();
    }

    /**
     * Shorthand for a property without parameters.
     */
    private void writeProperty(final String name, final String value) throws IOException {
        this.writeProperty(name, null, value);
    }

    private void writePropertyName(final String name) throws IOException {
        this.writeWithFolding(name, false);
    }

    private void writePropertyParameter(final String param) throws IOException {
        this.writeWithFolding(param, false);
    }

    private void writePropertyValue(final String value) throws IOException {
        this.writeWithFolding(value, true);
    }

    /**
     * Values are separated by a bare ';' while a ';' inside a value is escaped, so {"x;y", "z"} is
     * written as x\;y;z.
     */
    private void writePropertyValues(String[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            this.writePropertyValue(values[i]);
            if (i != values.length - 1) {
                this.writeWithFolding(";", false);
            }
        }
    }

    /**
     * Joins the values with no separator, escaping ';' inside each, then writes the encoded text
     * through writeUtf8 directly. colCount is not advanced, so the encoder's soft breaks alone set
     * the line length.
     */
    private void writePropertyValuesQP(String[] values) throws IOException {
        StringBuilder valuesStr = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                valuesStr.append(value.replace(";", "\\;"));
            }
        }
        writeUtf8(encodeQuotedPrintable(valuesStr.toString()), false);
    }

    /**
     * When value would push the column past 72, a continuation line (CRLF then one space) starts
     * first. A value still too long is cut into 71-character pieces, each followed by another
     * continuation. For example, 150 chars: space plus 71, then space plus 71, then space plus 8.
     * Lengths are counted in chars before escaping, while colCount grows by bytes written.
     */
    private void writeWithFolding(String value, boolean doubleQuote) throws IOException {
        if (value == null) {
            return;
        }
        if (colCount + value.length() > FOLDING_LIMIT) {
            writeCRLF();
            writeWithFolding(" ", false);

            while (colCount + value.length() > FOLDING_LIMIT) {
                final String left = value.substring(0, (FOLDING_LIMIT - 1));
                value = value.substring(FOLDING_LIMIT - 1);
                this.colCount += writeUtf8(left, doubleQuote);
                writeCRLF();
                this.writeWithFolding(" ", false);
            }
        }
        if (value.length() > 0) {
            this.colCount += this.writeUtf8(value, doubleQuote);
        }
    }

    /**
     * Resetting colCount here is what lets writeWithFolding measure each new physical line from
     * zero.
     */
    private void writeCRLF() throws IOException {
        writeUtf8("\r\n", false);
        colCount = 0;
    }

    /**
     * Returns the number of bytes written; with doubleQuote, each ';' byte is preceded by a
     * counted backslash, so x;y writes 4 bytes. Checking single bytes is enough because multi-byte
     * UTF-8 sequences never contain 0x3B.
     */
    private int writeUtf8(final String value, boolean doubleQuote) throws IOException {
        int written = 0;
        if (value == null) {
            return written;
        }
        try {
            final byte[] utf8_bytes = value.getBytes(ENC_UTF8);
            if (doubleQuote) {
                for (byte utf8_byte : utf8_bytes) {
                    if (utf8_byte == ';') {
                        ostream.write('\\');
                        written++;
                    }
                    ostream.write(utf8_byte);
                    written++;
                }
            } else {
                ostream.write(utf8_bytes);
                written += utf8_bytes.length;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding exception: " + e.getMessage());
        }
        return written;
    }

    private String getLocation(Cursor event) {
        return getString(event, "eventLocation");
    }

    /**
     * push uses the null result to skip the whole event, and getReminder uses it to fall back to
     * empty display text.
     */
    private String getSummary(Cursor event) {
        String summary = getString(event, "title");
        if (summary == null) {
            return null;
        }
        if (summary.length() == 0) {
            return null;
        }
        return summary;
    }

    private String zeroToNull(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return null;
        }
        return s;
    }

    private String getDescription(Cursor event) {
        return getString(event, "description");
    }

    private String getUID(Cursor event, String calendarId) {
        String id = getString(event, "_id");
        if (id == null) {
            return null;
        }
        return id + "-" + calendarId;
    }

    /**
     * The visibility column holds the decimal string of a CalendarContract.Events access constant.
     * ACCESS_DEFAULT or any unrecognised value gives null, so no CLASS line is written.
     */
    private String getClass(Cursor event) {
        String visibility = getString(event, "visibility");
        if (visibility == null) {
            return null;
        }
        if (visibility.equals(String.valueOf(android.provider.CalendarContract.Events.ACCESS_DEFAULT))) {
            return null;
        }
        if (visibility.equals(String.valueOf(android.provider.CalendarContract.Events.ACCESS_CONFIDENTIAL))) {
            return "CONFIDENTIAL";
        }
        if (visibility.equals(String.valueOf(android.provider.CalendarContract.Events.ACCESS_PRIVATE))) {
            return "PRIVATE";
        }
        if (visibility.equals(String.valueOf(android.provider.CalendarContract.Events.ACCESS_PUBLIC))) {
            return "PUBLIC";
        }
        return null;
    }

    /**
     * No alarm is written without a Reminder or when its minutes are negative. The run time is
     * the instance start minus the minutes, e.g. 15 min gives 900 s, so start − 900,000 ms. Errors
     * while building the alarm are caught and also give no alarm.
     */
    private AndroidReminder getReminder(Cursor event, Reminder reminder) {
        if (reminder == null) {
            return null;
        }
        int mins = reminder.minutes;
        if (mins < 0) {
            return null;
        }

        try {
            AndroidReminder rem = new AndroidReminder();
            int sec_to_alarm = reminder.minutes * 60;

            long start = reminderBase;

            long reminderTime = start - sec_to_alarm * 1000L;
            rem.runTimeStr = toISO8601(reminderTime);
            rem.displayStr = "";
            rem.displayStr = getSummary(event);
            if (rem.displayStr == null) {
                rem.displayStr = "";
            }
            // Snooze is fixed at five minutes, written as an ISO 8601 duration, with one repeat,
            // whatever the reminder row says.
            rem.snoozeTimeStr = "PT5M";
            rem.repeatCount = 1;
            return rem;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the rule text with RecurringDate and converts it through toVcal. Any exception there
     * is printed and gives null, as does text shorter than two characters after trimming.
     */
    private String getRrule(Cursor event) {
        String rrule = getString(event, "rrule");
        if (rrule == null) {
            return null;
        }
        if (rrule.trim().length() < 2) {
            return null;
        }

        try {
            RecurringDate reccurence = new RecurringDate(rrule);
            return toVcal(reccurence);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a vCalendar 1.0 rule: a frequency code with an interval of at least 1, the day, month
     * or year-day items, then the end from finishVcal. Branches are tried in order, so a MONTHLY
     * rule with weekdays uses MP even if it has month days. A rule shape matching no branch gives
     * null, and no RRULE is written.
     */
    private String toVcal(RecurringDate recurring) {
        StringBuffer vcal = new StringBuffer();
        if (recurring.getFrequency().equals("DAILY")) {
            vcal.append("D");
            vcal.append(Math.max(1, recurring.getInterval())); // default 1
            finishVcal(vcal, recurring);
        } else if (recurring.getFrequency().equals("WEEKLY")) {
            vcal.append("W");
            vcal.append(Math.max(1, recurring.getInterval())); // default 1
            for (WeekDay day : recurring.getDayList()) {
                vcal.append(" ");
                vcal.append(day.getDay());
            }
            finishVcal(vcal, recurring);
        } else if (recurring.getFrequency().equals("MONTHLY")
                && (!recurring.getDayList().isEmpty())) { // + day of week expected
            vcal.append("MP");
            vcal.append(Math.max(1, recurring.getInterval())); // default 1
            for (WeekDay day : recurring.getDayList()) {
                // Offsets become occurrence tokens before the day: +2 gives "2+", -1 gives "1-",
                // and offset 0 writes the day alone.
                if (day.getOffset() != 0) {
                    vcal.append(" ");
                    if (day.getOffset() > 0) {
                        vcal.append(day.getOffset()).append("+");
                    } else {
                        vcal.append(Math.abs(day.getOffset())).append("-");
                    }
                }
                vcal.append(" ");
                vcal.append(day.getDay());
            }
            finishVcal(vcal, recurring);
        } else if (recurring.getFrequency().equals("MONTHLY")
                && (!recurring.getMonthDayList().isEmpty())) { // + day of month expected
            vcal.append("MD");
            vcal.append(Math.max(1, recurring.getInterval())); // default 1
            for (Integer day : recurring.getMonthDayList()) {
                vcal.append(" ");
                vcal.append(day.toString());
            }
            finishVcal(vcal, recurring);
        } else if (recurring.getFrequency().equals("YEARLY")
                && (recurring.getMonthList().size() == 1)
                && (recurring.getMonthDayList().size() == 1)) {
            // A single month and month-day become a day of the year: month 3, day 5 gives 59 + 5 =
            // 64, so the rule reads YD<interval> 64.
            vcal.append("YD");
            vcal.append(Math.max(1, recurring.getInterval())); // default 1
            int month = recurring.getMonthList().get(0);
            int day = recurring.getMonthDayList().get(0);
            vcal.append(" ");
            vcal.append(getDayYear(month, day));
            finishVcal(vcal, recurring);
        } else if (recurring.getFrequency().equals("YEARLY")
                && (!recurring.getMonthList().isEmpty() && recurring.getMonthDayList().isEmpty())) {
            // Months listed without month days append each month number, for example YM1 6 12.
            vcal.append("YM");
            vcal.append(Math.max(1, recurring.getInterval())); // default 1
            for (Integer day : recurring.getMonthList()) {
                vcal.append(" ");
                vcal.append(day.toString());
            }
            finishVcal(vcal, recurring);
        } else if (recurring.getFrequency().equals("YEARLY")
                && (!recurring.getYearDayList().isEmpty())) { // + day of year expected
            vcal.append("YD");
            vcal.append(Math.max(1, recurring.getInterval())); // default 1
            for (Integer day : recurring.getYearDayList()) {
                vcal.append(" ");
                vcal.append(day.toString());
            }
            finishVcal(vcal, recurring);
        } else {
            return null;
        }
        return vcal.toString();
    }

    /**
     * A month outside 1 to 12 throws ArrayIndexOutOfBoundsException, which getRrule catches, so
     * that rule gets no RRULE.
     */
    private Object getDayYear(int month, int day) {
        // month is 1-based: 3, 5 is March 5th (non-leap year)
        return (month_offset[month] + day);
    }

    /**
     * Appends the end after a space: the until time as a UTC timestamp if set, otherwise '#' and
     * the count raised to at least 0. A rule with neither until nor a positive count therefore
     * ends in #0.
     */
    private void finishVcal(StringBuffer vcal, RecurringDate recurring) {
        vcal.append(' ');
        if (recurring.getUntil() != null) {
            vcal.append(toISO8601(recurring.getUntil().getTime()));
        } else {
            vcal.append('#');
            vcal.append(Math.max(0, recurring.getCount()));
        }
    }

    private final FileOutputStream ostream;

    private int num_events_added = 0;
    /**
     * Bytes written on the current physical line; writeWithFolding advances it and writeCRLF
     * resets it.
     */
    private int colCount = 0;
    private long reminderBase = 0;

}
