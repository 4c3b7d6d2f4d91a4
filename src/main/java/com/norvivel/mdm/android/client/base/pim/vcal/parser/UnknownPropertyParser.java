package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

/**
 * This class implements the unknown element parser; it skips the property.
 */
public class UnknownPropertyParser extends AbstractPropertyParser {

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
        // Consumes the value so the reader is positioned at the next property.
        reader.skipProperty();
    }

}
