package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import java.util.Date;
import java.util.TimeZone;

/**
 * Parser callbacks. Begin and end calls bracket objects, and each other end call delivers one
 * parsed property value.
 */
public interface IVCalHandler
{

	void beginVcalendar();
	void endVcalendar();
	
	void beginVevent();
	void endVevent();
	
	void beginTodo();
	void endTodo();

	
	/**
	 * The parsers use this zone to read every date they parse.
	 */
	TimeZone getCalendarTimeZone();
	int countProcessed();

	
	void endTz(TimeZone timeZone);
	void endUID(String text);

	
	void endDalarm(Date dalarm);
	void endAalarm(Date adate);

	
	void endLocation(String location);
	void endDescription(String text);
	void endClass(String classStr);
	void endSummary(String text);
	void endDtstart(Date dt);	
	void endDtend(Date dt);	
	
	void endRrule(String rule);
	void endExdate();
}
