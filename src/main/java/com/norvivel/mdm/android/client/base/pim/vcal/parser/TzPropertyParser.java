/*
 * Reads a TZ property value, decoded with the inherited encoding and charset, converts it with
 * VCalUtils.parseISO8601tz and passes the result to the handler's endTz; a property with no values
 * is ignored.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VCalUtils;
import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class TzPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
        // Ignore if no values
        if (!reader.hasPropertyValues()) {
            return;
        }

        // Parse and pass on
        String value = reader.parsePropertyValue(encoding).toString(charset);
        handler.endTz(VCalUtils.parseISO8601tz(value));
    }

}
