package com.norvivel.mdm.android.client.base.calendar.helper;

/**
 * A BYDAY entry of a recurrence rule: a two-letter day ("SU".."SA") with an optional position in
 * the month or year, e.g. "2TU" (second Tuesday) or "-1FR" (last Friday). Offset 0 means none.
 */
public class WeekDay {

    public static final WeekDay SU = new WeekDay("SU");
    public static final WeekDay MO = new WeekDay("MO");
    public static final WeekDay TU = new WeekDay("TU");
    public static final WeekDay WE = new WeekDay("WE");
    public static final WeekDay TH = new WeekDay("TH");
    public static final WeekDay FR = new WeekDay("FR");
    public static final WeekDay SA = new WeekDay("SA");

    private static final String DAYS = "SU,MO,TU,WE,TH,FR,SA";

    private final String day;
    private final int offset;

    public WeekDay(String value) {
        String v = value.trim().toUpperCase(java.util.Locale.US);
        if (v.length() < 2) {
            throw new IllegalArgumentException("Invalid week day: " + value);
        }
        day = v.substring(v.length() - 2);
        if (!DAYS.contains(day) || day.contains(",")) {
            throw new IllegalArgumentException("Invalid week day: " + value);
        }
        String position = v.substring(0, v.length() - 2);
        if (position.startsWith("+")) {
            position = position.substring(1);
        }
        offset = position.isEmpty() ? 0 : Integer.parseInt(position);
    }

    public WeekDay(WeekDay weekDay, int offset) {
        this.day = weekDay.getDay();
        this.offset = offset;
    }

    public String getDay() {
        return day;
    }

    public int getOffset() {
        return offset;
    }
}
