/*
 * Parses the DTSTART value as an ISO 8601 date in the handler's time zone and passes it to
 * endDtstart; with no value nothing is reported.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VCalUtils;
import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class DtstartPropertyParser extends AbstractPropertyParser
{
	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalParserException
	{
		if(reader.hasPropertyValues())
		{
			String abcrap = reader.parsePropertyValue(this.encoding).toString(this.charset);
			try
			{
				handler.endDtstart(VCalUtils.parseISO8601date(abcrap, handler.getCalendarTimeZone()));
			} catch (Exception e)
			{
				// The error carries the raw date text, not the cause's message.
				throw new VCalParserException("DTSTART", abcrap);
			}
		}
	}

}
