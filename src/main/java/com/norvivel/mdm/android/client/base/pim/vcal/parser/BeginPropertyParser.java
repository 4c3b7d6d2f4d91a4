package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class BeginPropertyParser extends AbstractPropertyParser
{
	/**
	 * Name of the enclosing object; VEVENT and VTODO are recognised only when it is VCALENDAR.
	 */
	private final String parentElement;
	
	public BeginPropertyParser(String parentElement)
	{
		this.parentElement = parentElement;
	}

	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalHandlerException, VCalParserException
	{
		// A BEGIN with no value opens nothing and leaves the reader to the caller.
		if (!reader.hasPropertyValues())
			return;

		String objectName = reader.parsePropertyValue().toString(charset);
		IAbstractParser parser;
		if (objectName.equalsIgnoreCase("VCALENDAR"))
		{
			parser = new UnknownPropertyParser();
			handler.beginVcalendar();
		}
		else if (objectName.equalsIgnoreCase("VEVENT") && parentElement.equalsIgnoreCase("VCALENDAR"))
		{
			parser = new VEventObjectParser();
			handler.beginVevent();
		}
		else if (objectName.equalsIgnoreCase("VTODO") && parentElement.equalsIgnoreCase("VCALENDAR"))
		{
			parser = new UnknownObjectParser("VTODO");
			handler.beginTodo();
		}
		else
		{
			// when using an unknown / unsupported object or property we skip until END:unknown is reached
			parser = new UnknownObjectParser(objectName);
		}
		// Runs for every branch, so even an unsupported object is consumed up to its end.
		parser.parse(reader, handler);
	}		
}
