/*
 * Reads a SUMMARY property value, decoded with the inherited encoding and charset, and passes the
 * resulting text to the handler's endSummary; a property with no values produces no call.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class SummaryPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
        // Ignore if no values
        if (!reader.hasPropertyValues()) {
            return;
        }

        // Parse and pass on
        String summary = reader.parsePropertyValue(encoding).toString(charset);
        handler.endSummary(summary);
    }

}
