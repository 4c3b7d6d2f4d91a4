package com.norvivel.mdm.android.client.base.calendar.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A DATE-TIME value of RFC 5545 / vCalendar in its basic form: "yyyyMMddTHHmmssZ" (UTC),
 * "yyyyMMddTHHmmss" (local time of the default zone) or a bare date "yyyyMMdd" (midnight UTC).
 */
public class DateTime extends Date {

    public DateTime(String value) throws ParseException {
        super(toMillis(value));
    }

    private static long toMillis(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("null date", 0);
        }
        String v = value.trim();
        String pattern;
        TimeZone zone = TimeZone.getTimeZone("UTC");
        if (v.length() == 8) {
            pattern = "yyyyMMdd";
        } else if (v.length() == 16 && (v.charAt(15) == 'Z' || v.charAt(15) == 'z')) {
            pattern = "yyyyMMdd'T'HHmmss";
            v = v.substring(0, 15);
        } else if (v.length() == 15) {
            pattern = "yyyyMMdd'T'HHmmss";
            zone = TimeZone.getDefault();
        } else {
            throw new ParseException("Invalid date: " + value, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        format.setTimeZone(zone);
        return format.parse(v).getTime();
    }
}
