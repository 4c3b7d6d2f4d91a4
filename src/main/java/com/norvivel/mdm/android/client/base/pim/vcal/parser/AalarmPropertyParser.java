/*
 * Reads an AALARM property: its first value, the run time, is decoded with the attribute encoding
 * and charset, parsed as an ISO 8601 date in the handler's time zone and passed to endAalarm.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VCalUtils;
import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;
import java.util.Date;

public class AalarmPropertyParser extends AbstractPropertyParser
{
	
	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalParserException
	{
		// runTime
		if(!reader.hasPropertyValues())
			throw new VCalParserException("AALARM","runTime not found");
		String runTime = reader.parsePropertyValue(encoding).toString(charset);
		// Values after the run time are not read here; the rest of the property is skipped.
		reader.skipProperty();
		
		try {
			Date d = VCalUtils.parseISO8601date(runTime, handler.getCalendarTimeZone());
			VCalUtils.calcISO8601duration(d, "PT5M");
			handler.endAalarm(d);
		}
		catch (Exception e) {
			// Any failure while parsing or in the handler becomes one AALARM parser error carrying
			// the cause's message.
			throw new VCalParserException("AALARM", e.getMessage());
		}
	}

}
