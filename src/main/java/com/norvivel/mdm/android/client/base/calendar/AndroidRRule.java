/*
 * Collects recurrence callbacks from the vCalendar parser into a RecurringDate and renders it with
 * getRule. A set*Rule call creates the rule and must come first. Most add* calls do nothing while
 * no rule exists, but addLastDayOfMonth and addWeekDayOfMonth require one. setEndDate and
 * setDuration only store values. end copies them into the rule and sets a Monday week start, so
 * end must run before getRule.
 */
package com.norvivel.mdm.android.client.base.calendar;

import com.norvivel.mdm.android.client.base.calendar.helper.DateTime;
import com.norvivel.mdm.android.client.base.calendar.helper.RecurringDate;
import com.norvivel.mdm.android.client.base.calendar.helper.WeekDay;
import com.norvivel.mdm.android.client.base.pim.vcal.parser.IRecurrencyHandler;

import java.text.ParseException;
import java.util.ArrayList;

public class AndroidRRule implements IRecurrencyHandler {

	/**
	 * Slot 0 is empty so the parser's weekday numbers index directly: 1 is "SU" and 7 is "SA".
	 */
	private static final String[] WEEK_MAP = { "", "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
	private RecurringDate r;
	private DateTime end_date = null;
	/**
	 * -1 means no COUNT has been given. end only applies values of zero or more.
	 */
	private int _duration = -1;

	public AndroidRRule() {
		r = null;
	}

	/**
	 * Rejects values outside 1 to 7 with IllegalArgumentException, which propagates out of
	 * addWeekDay.
	 */
	private static String toWeekDays(int weekday) {
		if (weekday < 1 || weekday > 7) {
			throw new IllegalArgumentException("weekday must be [1-7]: " + weekday);
		}

		return WEEK_MAP[weekday];
	}

	@Override
	public void addDayOfMonth(int day) {

		if (r == null)
			return;

		ArrayList<Integer> day_list = r.getMonthDayList();
		day_list.add(day);

	}

	@Override
	public void addDayOfYear(int day) {
		if (r == null)
			return;
		ArrayList<Integer> day_list = r.getYearDayList();
		day_list.add(day);

	}

	@Override
	public void addLastDayOfMonth() {
		ArrayList<Integer> day_list = r.getMonthDayList();
		// -1 stands in for the last day of the month
		day_list.add(-1);

	}

	@Override
	public void addMonthOfYear(int month) {

		if (r == null)
			return;
		ArrayList<Integer> month_list = r.getMonthList();
		month_list.add(month);
	}

	@Override
	public void addWeekDay(int weekday) {

		if (r == null)
			return;

		ArrayList<WeekDay> weekDayList = r.getDayList();
		weekDayList.add(new WeekDay(toWeekDays(weekday)));
	}

	@Override
	public void addWeekDayOfMonth(int weekcount, int weekday) {
		// Uses the same 1 = Sunday numbering as WEEK_MAP. A weekday outside 1 to 7 adds nothing.
		// weekcount is passed through, so 2 with 2 means the second Monday.
		switch (weekday) {
		case 1:
			r.getDayList().add(new WeekDay(WeekDay.SU, weekcount));
			break;
		case 2:
			r.getDayList().add(new WeekDay(WeekDay.MO, weekcount));
			break;
		case 3:
			r.getDayList().add(new WeekDay(WeekDay.TU, weekcount));
			break;
		case 4:
			r.getDayList().add(new WeekDay(WeekDay.WE, weekcount));
			break;
		case 5:
			r.getDayList().add(new WeekDay(WeekDay.TH, weekcount));
			break;
		case 6:
			r.getDayList().add(new WeekDay(WeekDay.FR, weekcount));
			break;
		case 7:
			r.getDayList().add(new WeekDay(WeekDay.SA, weekcount));
			break;
		}
	}

	@Override
	public void end() {
		
		if (r == null)
			return;
		// An unparsable end date was never stored, so the rule keeps no UNTIL.
		if (end_date != null) {
			r.setUntil(end_date);
		}
		r.setWeekStartDay("MO");
		
		// A duration of 0 still sets COUNT=0, because only the -1 default is skipped.
		if (_duration >= 0)
			r.setCount(_duration);
	}

	@Override
	public void setDailyRule(int d) {

		try {
			r = new RecurringDate("FREQ=DAILY");
			// An interval of 1 is left unset. RRULE treats a missing INTERVAL as 1.
			if (d > 1) {
				r.setInterval(d);
			}
		} catch (Exception e) {
			// With r null, later add* calls are dropped and getRule returns null.
			r = null;
		}
	}

	/*
	 * Number of times the events should repeat (COUNT=)
	 */
	@Override
	public void setDuration(int duration) {
		_duration = duration;
	}

	@Override
	public void setEndDate(String until_date) {
		try {
			// On ParseException end_date keeps its earlier value, null by default.
			end_date = new DateTime(until_date);
		} catch (ParseException e) {
		}
	}

	@Override
	public void setWeeklyRule(int d) {
		try {
			r = new RecurringDate("FREQ=WEEKLY");
			if (d > 1) {
				r.setInterval(d);
			}
		} catch (Exception e) {
			r = null;

		}
	}

	@Override
	public void setYearlyRule(int d) {

		try {
			// On failure r keeps whatever rule it held before, unlike the daily and weekly
			// setters, which reset it to null.
			r = new RecurringDate("FREQ=YEARLY;");
			if (d > 1) {
				r.setInterval(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setMonthlyRule(int d) {

		try {
			r = new RecurringDate("FREQ=MONTHLY;");
			if (d > 1) {
				r.setInterval(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The rule in RFC 5545 form for the provider's rrule column, or null when no rule was set.
	 */
	public String getRule() {
		return r == null ? null : r.toString();
	}

	/**
	 * Nothing is prepared here. All state comes from the set*Rule call.
	 */
	@Override
	public void start() {

	}

}
