/*
 * Reads the properties of one vEvent, choosing a property parser by case-insensitive name; each
 * parser reports to the shared handler, and unlisted names are skipped. The loop stops after an
 * END property or when the reader ends. A VCalParserException makes it consume the rest of the
 * event up to END:VEVENT. A VCalHandlerException is not caught and passes to the caller.
 */
package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

/**
 * This class implements the vEvent reader.
 */
public class VEventObjectParser implements IAbstractParser {
    private static final String TAG = Constants.TAG_PREFFIX + "VEventObjectParser";

    /**
     * @see IAbstractParser#parse(VReader, IVCalHandler)
     */
    @Override
    public void parse(VReader reader, IVCalHandler handler) throws IOException, VCalHandlerException {
        // Parse all elements
        boolean found_end = false;
        // Stopping at this event's END leaves the properties after it in the reader for the
        // caller.
        while (!reader.isEnded() && !found_end) {
            String property = reader.parsePropertyName();
            AbstractPropertyParser parser = null;
            if (property.equalsIgnoreCase("LOCATION")) {
                parser = new LocationPropertyParser();
            } else if (property.equalsIgnoreCase("SUMMARY")) {
                parser = new SummaryPropertyParser();
            } else if (property.equalsIgnoreCase("DTSTART")) {
                parser = new DtstartPropertyParser();
            } else if (property.equalsIgnoreCase("DTEND")) {
                parser = new DtendPropertyParser();
            } else if (property.equalsIgnoreCase("DALARM")) {
                parser = new DalarmPropertyParser();
            } else if (property.equalsIgnoreCase("UID")) {
                parser = new UIDPropertyParser();
            } else if (property.equalsIgnoreCase("DESCRIPTION")) {
                parser = new DescriptionPropertyParser();
            } else if (property.equalsIgnoreCase("CLASS")) {
                parser = new ClassPropertyParser();
            } else if (property.equalsIgnoreCase("AALARM")) {
                parser = new AalarmPropertyParser();
            } else if (property.equalsIgnoreCase("RRULE")) {
                parser = new RRulePropertyParser();
            } else if (property.equalsIgnoreCase("EXDATE")) {
                parser = new ExdatePropertyParser();
            } else if (property.equalsIgnoreCase("END")) {
                parser = new EndPropertyParser();
                // This flag is set before the END value is parsed, so this is the last iteration
                // whatever object the END names.
                found_end = true;
            } else {
                parser = new UnknownPropertyParser();
            }
            // Parse content
            try {
                // A fresh parser is created for each property, so no parser state carries over
                // between properties.
                parser.parse(reader, handler);
            } catch (VCalParserException e) {
                // If parsing fails, skip to the end of this event
                AppLog.e(TAG, "Unable to parse vEvent, skipping to next");
                try {
                    UnknownObjectParser unknown = new UnknownObjectParser("VEVENT");
                    unknown.parse(reader, handler);
                    // The flag is set only once the skip returns normally; if skipping throws, the
                    // loop goes on with the next property.
                    found_end = true;
                } catch (Throwable te) {
                    AppLog.e(TAG, "Unable to skip vEvent, ignoring...");
                }

            }
        }
    }

}
