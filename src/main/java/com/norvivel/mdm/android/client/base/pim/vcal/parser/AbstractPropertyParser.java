/*
 * Base for single-property parsers: parse reads the property's attributes first, keeping the last
 * CHARSET and ENCODING values in fields, and then calls the subclass's parseContent, which decodes
 * values with them. The fields are never reset, so a reused instance keeps an earlier property's
 * settings.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public abstract class AbstractPropertyParser implements IAbstractParser
{
	String encoding = "NONE";
	String charset = "ASCII";
	
	@Override
	public void parse(VReader reader, IVCalHandler handler) throws IOException, VCalHandlerException, VCalParserException
	{
		parseAttributes(reader);
		parseContent(reader, handler);
	}
	
	private void parseAttributes(VReader reader) throws IOException
	{
		while(reader.hasPropertyAttributes())
		{
			String attibute = reader.parsePropertyAttribute();
			String name = "TYPE";
			// An attribute without '=' counts as TYPE and is ignored; "CHARSET=UTF-8" splits into
			// the name CHARSET and the value UTF-8.
			int idx = attibute.indexOf('=');
			if(idx == -1)
			{
				name = "TYPE";
			}
			else {
				name = attibute.substring(0, idx);
				idx++;
				attibute = attibute.substring(idx);
			}
			
			// CHARSET matches in any letter case, ENCODING only when spelled exactly.
			if(name.equalsIgnoreCase(CHARSET))
			{
				this.setCharset(attibute);
			}
			else if(name.equals(ENCODING))
			{
				this.setEncoding(attibute);
			}
		}
	}
	
	private void setCharset(String charset)
	{
		this.charset = charset;
	}
	
	private void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	
	protected abstract void parseContent(VReader reader, IVCalHandler handler) throws IOException, VCalHandlerException, VCalParserException;
	
	private static final String CHARSET = "CHARSET";
	private static final String ENCODING = "ENCODING";
}
