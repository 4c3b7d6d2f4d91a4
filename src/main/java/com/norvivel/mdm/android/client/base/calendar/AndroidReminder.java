package com.norvivel.mdm.android.client.base.calendar;

/**
 * Plain holder for one reminder. The strings stay null and repeatCount stays 0 until assigned.
 */
class AndroidReminder {

	public String runTimeStr; /* time to run */
	public String snoozeTimeStr; /* snooze time */
	public int repeatCount;
	public String displayStr;
}
