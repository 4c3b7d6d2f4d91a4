/*
 * Reads a DALARM property, which must carry four values in order: run time, snooze time, repeat
 * count and display string. The run time is parsed as an ISO 8601 date in the handler's time zone
 * and passed to endDalarm.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VCalUtils;
import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;
import java.util.Date;

public class DalarmPropertyParser extends AbstractPropertyParser
{
	
	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalParserException
	{
		// runTime
		if(!reader.hasPropertyValues())
			throw new VCalParserException("DALARM","runTime not found");
		// Each missing value aborts with its own message, so a DALARM with only a run time fails
		// at the snooze time.
		String runTime = reader.parsePropertyValue(encoding).toString(charset);
		// snoozeTime, repeat, displayString
		if(!reader.hasPropertyValues())
			throw new VCalParserException("DALARM","snoozeTime not found");
		String snoozeTime = reader.parsePropertyValue(encoding).toString(charset);
		if(!reader.hasPropertyValues())
			throw new VCalParserException("DALARM","repeat count not found");
		String repeatCount = reader.parsePropertyValue(encoding).toString(charset);
		
		if(!reader.hasPropertyValues())
			throw new VCalParserException("DALARM","displayString not found");
		String displayString = reader.parsePropertyValue(encoding).toString(charset);

		try {
			// The zone comes from the handler, so a TZ property read earlier changes how the run
			// time is read.
			Date d = VCalUtils.parseISO8601date(runTime, handler.getCalendarTimeZone());
			VCalUtils.calcISO8601duration(d, snoozeTime);
			handler.endDalarm(d);
		}
		catch (Exception e) {
			// Any failure while parsing or in the handler becomes one DALARM parser error with the
			// cause's message.
			throw new VCalParserException("DALARM", e.getMessage());
		}
	}
}
