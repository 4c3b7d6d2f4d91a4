/*
 * Receiver for a parsed recurrence rule: set methods take the frequency kind, an end date string
 * or a count, and add methods take single days, weekdays, months and days of the year.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

public interface IRecurrencyHandler
{
	void start();
	void end();
	
	void addWeekDayOfMonth(int dw, int nthWeek);
	void addLastDayOfMonth();
	void addDayOfMonth(int day);
	
	void addDayOfYear(int day);
	void addMonthOfYear(int month);
	
	void addWeekDay(int d);
	
	void setWeeklyRule(int frequencyEx);
	void setEndDate(String until);
	void setDuration(int count);
	
	void setYearlyRule(int frequencyEx);
	void setMonthlyRule(int frequencyEx);
	void setDailyRule(int rule);
}
