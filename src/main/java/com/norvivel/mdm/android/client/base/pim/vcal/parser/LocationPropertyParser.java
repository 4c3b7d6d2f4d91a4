/*
 * Passes the LOCATION value, decoded with the attribute encoding and charset, to the handler; a
 * LOCATION with no value is ignored.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class LocationPropertyParser extends AbstractPropertyParser
{

	@Override
	public void parseContent(VReader reader, IVCalHandler handler) throws IOException
	{
		if(reader.hasPropertyValues())
			handler.endLocation(reader.parsePropertyValue(encoding).toString(charset));
	}
	
}
