/*
 * Parses a vCalendar recurrence rule string into a series of calls on an IRecurrencyHandler. The
 * rule is split on spaces into a stack. The first token selects the frequency and interval, and
 * one of six per-frequency methods then pops the remaining tokens. Those methods map weekdays,
 * positions, day and month numbers, a "#" duration or an end date to handler calls. Each parse
 * that gets past the empty check brackets its calls between handler.start() and handler.end(). The
 * time zone field is used only to validate end-date tokens, which are then passed on as their
 * original text.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VCalUtils;

import java.util.Calendar;
import java.util.Stack;
import java.util.TimeZone;

class RRuleParser {

    /**
     * Time zone used to check end-date tokens; it starts as the JVM default and affects only parse
     * calls made after setTimeZone.
     */
    private TimeZone tz = TimeZone.getDefault();
    public void setTimeZone(TimeZone tz) {
        this.tz = tz;
    }

    /**
     * @param rrule Value of RRULE, space separated: frequency and interval first,
     *              followed by modifiers, duration (#n) or end date.
     */
    public void parse(String rrule, IRecurrencyHandler handler) throws Exception {
        // A rule made only of spaces splits into no tokens and fails the empty check below.
        String[] vals = rrule.split(" ");
        Stack<String> arg = new Stack<String>();
        // Tokens are pushed last to first so that pop() returns them in their original order; e.g.
        // "W1 MO #5" pops W1, then MO, then #5.
        for (int i = vals.length - 1; i >= 0; i = i - 1) {
            arg.push(vals[i]);
        }
        if (arg.isEmpty()) {
            throw new Exception("Invaild rule [no frequency]: " + rrule);
        }
        // The first token carries both the frequency code and the interval, e.g. "MD2" means
        // monthly by day, every 2.
        String frequency = arg.pop();

        // start() is called before any rule call, and the finally block pairs it with end() even
        // when parsing throws.
        handler.start();
        try {
            // Daily
            if (frequency.startsWith("D")) {
                // Unlike the other frequencies, the daily interval reaches the handler only after
                // all its modifiers have been passed on.
                int interval = Integer.parseInt(frequency.substring(1));
                parseDaily(arg, handler);
                handler.setDailyRule(interval);
            }
            // Weekly
            else if (frequency.startsWith("W")) {
                int interval = Integer.parseInt(frequency.substring(1));
                handler.setWeeklyRule(interval);
                parseWeekly(arg, handler);
            }
            // Monthly by position
            else if (frequency.startsWith("MP")) {
                // MP and MD are two-letter prefixes, so the interval starts at index 2; a bare
                // "M3" matches neither and is rejected as an invalid frequency.
                int interval = Integer.parseInt(frequency.substring(2));
                handler.setMonthlyRule(interval);
                parseMonthlyByPosition(arg, handler);
            }
            // Monthly by day
            else if (frequency.startsWith("MD")) {
                int interval = Integer.parseInt(frequency.substring(2));
                handler.setMonthlyRule(interval);
                parseMonthlyByDay(arg, handler);
            }
            // Yearly by month
            else if (frequency.startsWith("YM")) {
                int interval = Integer.parseInt(frequency.substring(2));
                handler.setYearlyRule(interval);
                parseYearlyByMonth(arg, handler);
            }
            // Yearly by day
            else if (frequency.startsWith("YD")) {
                int interval = Integer.parseInt(frequency.substring(2));
                handler.setYearlyRule(interval);
                parseYearlyByDay(arg, handler);
            }
            // Undefined
            else {
                // Reached for any first token not starting with D, W, MP, MD, YM or YD; it is
                // still inside the try, so end() runs.
                throw new Exception("Invaild rule [invalid frequency]: " + rrule);
            }
        } catch (NumberFormatException e) {
            // This also catches number errors raised inside the per-frequency methods, so a bad
            // duration or day number is reported with this interval message too; other exceptions
            // propagate unchanged.
            throw new Exception("Invaild rule [invalid interval]: " + rrule);
        } finally {
            handler.end();
        }
    }

    /**
     * Daily rules take only a "#" duration or an end date; any token not starting with "#" is
     * treated as an end date.
     */
    private void parseDaily(Stack<String> arg, IRecurrencyHandler handler) throws Exception {
        while (!arg.isEmpty()) {
            String value = arg.pop();

            // Token for duration
            if (value.startsWith("#")) {
                // Every "#" is stripped, so "#10" gives a duration of 10, while "#" alone leaves
                // an empty string and a NumberFormatException.
                int duration = Integer.parseInt(StringUtility.replaceAll(value, "#", ""));
                handler.setDuration(duration);
            }
            // Token for end date
            else {
                // Exception thrown if invalid
                VCalUtils.parseISO8601date(value, tz);
                // The date is parsed only to validate it; the handler receives the token text
                // unchanged, not the parsed value.
                handler.setEndDate(value);
            }
        }
    }

    /**
     * Weekday tokens match by two-letter prefix, so "MO" and "MONDAY" both add Calendar.MONDAY;
     * e.g. "W2 MO WE FR #4" adds three weekdays and a duration of 4.
     */
    private void parseWeekly(Stack<String> arg, IRecurrencyHandler handler) throws Exception {
        while (!arg.isEmpty()) {
            String value = arg.pop();

            // Token for weekdays
            if (value.startsWith("MO")) {
                handler.addWeekDay(Calendar.MONDAY);
            } else if (value.startsWith("TU")) {
                handler.addWeekDay(Calendar.TUESDAY);
            } else if (value.startsWith("WE")) {
                handler.addWeekDay(Calendar.WEDNESDAY);
            } else if (value.startsWith("TH")) {
                handler.addWeekDay(Calendar.THURSDAY);
            } else if (value.startsWith("FR")) {
                handler.addWeekDay(Calendar.FRIDAY);
            } else if (value.startsWith("SA")) {
                handler.addWeekDay(Calendar.SATURDAY);
            } else if (value.startsWith("SU")) {
                handler.addWeekDay(Calendar.SUNDAY);
            }
            // Token for duration
            else if (value.startsWith("#")) {
                int duration = Integer.parseInt(StringUtility.replaceAll(value, "#", ""));
                handler.setDuration(duration);
            } else {
                // Exception thrown if invalid
                VCalUtils.parseISO8601date(value, tz);
                handler.setEndDate(value);
            }
        }
    }

    /**
     * A signed token such as "2+" or "1-" sets the position for every weekday token after it,
     * until the next position token; e.g. "MP1 1+ MO TU 2- FR" adds (1, MONDAY), (1, TUESDAY) and
     * (-2, FRIDAY).
     */
    private void parseMonthlyByPosition(Stack<String> arg, IRecurrencyHandler handler) throws Exception {
        // Zero means no position has been seen yet; a weekday token before any position fails
        // every weekday branch and falls through to the end-date branch.
        int position = 0;

        while (!arg.isEmpty()) {
            String value = arg.pop();

            // Position, including sign
            if (value.endsWith("+")) {
                // Every plus sign is removed, so "3+" yields 3; only the trailing sign decides
                // which branch is taken.
                position = Integer.parseInt(remove(value, '+'));
            } else if (value.endsWith("-")) {
                // A trailing minus gives a negative position, e.g. "1-" becomes -1.
                position = -Integer.parseInt(remove(value, '-'));
            }
            // Weekdays, including position
            else if (value.startsWith("MO") && position != 0) {
                handler.addWeekDayOfMonth(position, Calendar.MONDAY);
            } else if (value.startsWith("TU") && position != 0) {
                handler.addWeekDayOfMonth(position, Calendar.TUESDAY);
            } else if (value.startsWith("WE") && position != 0) {
                handler.addWeekDayOfMonth(position, Calendar.WEDNESDAY);
            } else if (value.startsWith("TH") && position != 0) {
                handler.addWeekDayOfMonth(position, Calendar.THURSDAY);
            } else if (value.startsWith("FR") && position != 0) {
                handler.addWeekDayOfMonth(position, Calendar.FRIDAY);
            } else if (value.startsWith("SA") && position != 0) {
                handler.addWeekDayOfMonth(position, Calendar.SATURDAY);
            } else if (value.startsWith("SU") && position != 0) {
                handler.addWeekDayOfMonth(position, Calendar.SUNDAY);
            }
            // Duration
            else if (value.startsWith("#")) {
                int duration = Integer.parseInt(StringUtility.replaceAll(value, "#", ""));
                handler.setDuration(duration);
            }
            // Token for end date
            else {
                // Exception thrown if invalid
                VCalUtils.parseISO8601date(value, tz);
                handler.setEndDate(value);
            }
        }
    }

    /**
     * Day tokens may be signed ("5+", or "2-" for -2), unsigned with at most two characters, or
     * "LD" for the last day; longer tokens become an end date. E.g. "MD1 1+ 15 LD #6" adds days 1
     * and 15, the last day, and a duration of 6.
     */
    private void parseMonthlyByDay(Stack<String> arg, IRecurrencyHandler handler) throws Exception {
        while (!arg.isEmpty()) {
            String value = arg.pop();

            // Day of month, including sign
            if (value.endsWith("+")) {
                int pos = Integer.parseInt(remove(value, '+'));
                handler.addDayOfMonth(pos);
            } else if (value.endsWith("-")) {
                int pos = -Integer.parseInt(remove(value, '-'));
                handler.addDayOfMonth(pos);
            } else if (value.startsWith("LD")) {
                handler.addLastDayOfMonth();
            }
            // Duration
            else if (value.startsWith("#")) {
                int duration = Integer.parseInt(remove(value, '#'));
                handler.setDuration(duration);
            }
            // Day of month
            else if (value.length() <= 2) {
                // The two-character limit separates day numbers like "31" from end-date tokens; a
                // short non-numeric token throws NumberFormatException.
                int pos = Integer.parseInt(value);
                handler.addDayOfMonth(pos);
            }
            // Token for end date
            else {
                // Exception thrown if invalid
                VCalUtils.parseISO8601date(value, tz);
                handler.setEndDate(value);
            }
        }
    }

    /**
     * Returns value with every occurrence of token dropped wherever it appears, e.g. remove("+1+",
     * '+') gives "1".
     */
    private String remove(String value, char token) {
        StringBuilder remain = new StringBuilder();
        for (int i = 0; i < value.length(); i = i + 1) {
            char item = value.charAt(i);
            if (item == token) {
                // Skip
            } else {
                remain.append(item);
            }
        }
        return remain.toString();
    }

    /**
     * Month numbers are tokens of at most two characters, passed on as written; e.g. "YM1 6 7 #10"
     * adds months 6 and 7 and a duration of 10.
     */
    private void parseYearlyByMonth(Stack<String> arg, IRecurrencyHandler handler) throws Exception {
        while (!arg.isEmpty()) {
            String value = arg.pop();

            // Duration
            if (value.startsWith("#")) {
                int duration = Integer.parseInt(StringUtility.replaceAll(value, "#", ""));
                handler.setDuration(duration);
            }
            // Month
            else if (value.length() <= 2) {
                int month = Integer.parseInt(value);
                handler.addMonthOfYear(month);
            }
            // Token for end date
            else {
                // Exception thrown if invalid
                VCalUtils.parseISO8601date(value, tz);
                handler.setEndDate(value);
            }
        }
    }

    /**
     * Works like the by-month method but allows three characters for day-of-year numbers; e.g.
     * "YD1 1 100 #5" adds days 1 and 100, and a four-character token is taken as an end date.
     */
    private void parseYearlyByDay(Stack<String> arg, IRecurrencyHandler handler) throws Exception {
        while (!arg.isEmpty()) {
            String value = arg.pop();

            // Duration
            if (value.startsWith("#")) {
                int duration = Integer.parseInt(StringUtility.replaceAll(value, "#", ""));
                handler.setDuration(duration);
            }
            // Day of year
            else if (value.length() <= 3) {
                int day = Integer.parseInt(value);
                handler.addDayOfYear(day);
            }
            // Token for end date
            else {
                // Exception thrown if invalid
                VCalUtils.parseISO8601date(value, tz);
                handler.setEndDate(value);
            }
        }
    }

}
