/*
 * Reads an RRULE property value, decoded with the inherited encoding and charset, and hands the
 * raw rule text to the handler's endRrule; a property with no values is ignored.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class RRulePropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
        // Ignore if no values
        if (!reader.hasPropertyValues()) {
            return;
        }

        // Parse and pass on
        String rrule = reader.parsePropertyValue(encoding).toString(charset);
        handler.endRrule(rrule);
    }

}
