/*
 * One entry point shared by property and object parsers: read one item from the reader and report
 * it to the handler.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

interface IAbstractParser
{
	void parse(VReader reader, IVCalHandler handler) throws IOException, VCalHandlerException, VCalParserException;
}
