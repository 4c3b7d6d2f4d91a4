/*
 * Reads a UID property value, turns it into text with the inherited charset and passes it to the
 * handler's endUID; a property with no values is ignored.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

public class UIDPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
        // Ignore if no values
        if (!reader.hasPropertyValues()) {
            return;
        }

        // Parse and pass on
        String uid = reader.parsePropertyValue().toString(charset);
        handler.endUID(uid);
    }

}
