/*
 * Checks that every EXDATE value parses as an ISO 8601 date in the handler's time zone, then calls
 * endExdate, which takes no dates.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VCalUtils;
import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class ExdatePropertyParser extends AbstractPropertyParser
{
	
	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalParserException
	{
		
		while(reader.hasPropertyValues())
		{
			String d = reader.parsePropertyValue(this.encoding).toString(this.charset);
			try
			{
				VCalUtils.parseISO8601date(d, handler.getCalendarTimeZone());
			}
			catch(Exception e)
			{
				// The first value that fails stops the loop, and the error carries that raw value.
				throw new VCalParserException("EXDATE failure to parse date", d);
			}
		}
		handler.endExdate();
	}

}
