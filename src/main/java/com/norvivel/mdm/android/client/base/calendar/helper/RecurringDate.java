package com.norvivel.mdm.android.client.base.calendar.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An RFC 5545 recurrence rule (the value of an RRULE, e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;
 * COUNT=10"). FREQ is required; INTERVAL, COUNT, UNTIL, BYDAY, BYMONTHDAY, BYYEARDAY, BYMONTH and
 * WKST are kept, other parts are ignored. Interval and count are -1 when the rule has none.
 */
public class RecurringDate {

    private String frequency;
    private int interval = -1;
    private int count = -1;
    private Date until;
    private String weekStartDay;
    private final ArrayList<WeekDay> dayList = new ArrayList<>();
    private final ArrayList<Integer> monthDayList = new ArrayList<>();
    private final ArrayList<Integer> yearDayList = new ArrayList<>();
    private final ArrayList<Integer> monthList = new ArrayList<>();

    public RecurringDate(String rule) throws ParseException {
        for (String part : rule.split(";")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq < 1) {
                throw new IllegalArgumentException("Invalid rule part: " + part);
            }
            String name = part.substring(0, eq).trim().toUpperCase(Locale.US);
            String value = part.substring(eq + 1).trim();
            switch (name) {
                case "FREQ":
                    frequency = value.toUpperCase(Locale.US);
                    break;
                case "INTERVAL":
                    interval = Integer.parseInt(value);
                    break;
                case "COUNT":
                    count = Integer.parseInt(value);
                    break;
                case "UNTIL":
                    until = new DateTime(value);
                    break;
                case "WKST":
                    weekStartDay = value;
                    break;
                case "BYDAY":
                    for (String day : value.split(",")) {
                        dayList.add(new WeekDay(day));
                    }
                    break;
                case "BYMONTHDAY":
                    addNumbers(monthDayList, value);
                    break;
                case "BYYEARDAY":
                    addNumbers(yearDayList, value);
                    break;
                case "BYMONTH":
                    addNumbers(monthList, value);
                    break;
                default:
                    break;
            }
        }
        if (frequency == null) {
            throw new IllegalArgumentException("Invalid rule, no FREQ: " + rule);
        }
    }

    private static void addNumbers(ArrayList<Integer> list, String value) {
        for (String n : value.split(",")) {
            list.add(Integer.parseInt(n.trim()));
        }
    }

    public String getFrequency() {
        return frequency;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getUntil() {
        return until;
    }

    public void setUntil(DateTime until) {
        this.until = until;
    }

    public void setWeekStartDay(String weekStartDay) {
        this.weekStartDay = weekStartDay;
    }

    public ArrayList<WeekDay> getDayList() {
        return dayList;
    }

    public ArrayList<Integer> getMonthDayList() {
        return monthDayList;
    }

    public ArrayList<Integer> getYearDayList() {
        return yearDayList;
    }

    public ArrayList<Integer> getMonthList() {
        return monthList;
    }

    /**
     * The rule in the form the constructor reads, e.g. "FREQ=WEEKLY;INTERVAL=2;COUNT=10;BYDAY=MO,WE;
     * WKST=MO", with UNTIL in UTC. Parts the rule has none of are left out, and so is a COUNT of 0,
     * which a vCalendar "#0" (no end) gives.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("FREQ=").append(frequency);
        if (interval > 0) {
            s.append(";INTERVAL=").append(interval);
        }
        if (count > 0) {
            s.append(";COUNT=").append(count);
        }
        if (until != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            s.append(";UNTIL=").append(format.format(until));
        }
        for (int i = 0; i < dayList.size(); i++) {
            WeekDay day = dayList.get(i);
            s.append(i == 0 ? ";BYDAY=" : ",").append(day.getOffset() != 0 ? String.valueOf(day.getOffset()) : "").append(day.getDay());
        }
        appendNumbers(s, "BYMONTHDAY", monthDayList);
        appendNumbers(s, "BYYEARDAY", yearDayList);
        appendNumbers(s, "BYMONTH", monthList);
        if (weekStartDay != null) {
            s.append(";WKST=").append(weekStartDay);
        }
        return s.toString();
    }

    private static void appendNumbers(StringBuilder s, String name, ArrayList<Integer> list) {
        for (int i = 0; i < list.size(); i++) {
            s.append(i == 0 ? ";" + name + "=" : ",").append(list.get(i));
        }
    }
}
