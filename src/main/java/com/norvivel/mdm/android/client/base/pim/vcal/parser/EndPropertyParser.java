package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class EndPropertyParser extends AbstractPropertyParser
{

	/*
	 * parseContent: parses END content
	 */
	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException 
	{
		// fine del parser per questo oggetto
		if (!reader.hasPropertyValues())
			return;

		// VCALENDAR?
		String objectName = reader.parsePropertyValue().toString(charset);
		// Matching ignores case, so END:vevent also closes an event; for AndroidVCalHandler that
		// close is where the collected event is stored.
		if (objectName.equalsIgnoreCase("VCALENDAR"))
		{
			handler.endVcalendar();
		}
		// VEVENT?
		else if (objectName.equalsIgnoreCase("VEVENT"))
		{
			handler.endVevent();
		}
		// VTODO?
		else if (objectName.equalsIgnoreCase("VTODO"))
		{
			handler.endTodo();
		}
	}
}
