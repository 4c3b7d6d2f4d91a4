/*
 * Consumes properties until it reaches an END whose value matches the name given at construction,
 * ignoring case, or until the reader ends. Every other property is skipped without being parsed.
 * The values of END properties that name other objects are read and discarded, and the loop then
 * continues.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

/**
 * Skips an unknown object up to the <code>END</code> property with its name.
 */
public class UnknownObjectParser extends AbstractPropertyParser {

    private final String objectName;

    public UnknownObjectParser(String objectName) {
        this.objectName = objectName;
    }

    @Override
    public void parseContent(VReader reader, IVCalHandler handler) throws IOException {
        // Skip all properties until the matching END
        while (!reader.isEnded()) {
            String name = reader.parsePropertyName();
            System.out.println("============>" + name);
            if (!name.equalsIgnoreCase("END"))
                reader.skipProperty();
            else {
                String objectName = reader.parsePropertyValue().toString(charset);
                System.out.println("===222=========>" + objectName);
                if (objectName.equalsIgnoreCase(this.objectName))
                    break;
            }
        }
    }

}
