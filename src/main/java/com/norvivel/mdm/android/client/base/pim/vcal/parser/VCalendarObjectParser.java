package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.pim.common.VReader;

import java.io.IOException;

/**
 * This class implements the vCalendar reader.
 */
public class VCalendarObjectParser implements IAbstractParser {

    private static final String TAG = Constants.TAG_PREFFIX + "VCalendarObjectParser";

    /**
     * @see IAbstractParser
     */
    @Override
    public void parse(VReader reader, IVCalHandler handler) throws IOException {
        // Parse all elements
        while (!reader.isEnded()) {
            // Loops until the stream ends, not at END, so several calendars in one stream are all
            // read.
            String property = reader.parsePropertyName();

            // BEGIN: expected value is VCALENDAR
            IAbstractParser parser = null;
            if (property.equalsIgnoreCase("BEGIN")) {
                parser = new BeginPropertyParser("VCALENDAR");
            } else if (property.equalsIgnoreCase("VERSION")) {
                // VERSION and METHOD are skipped exactly like unrecognised properties.
                parser = new UnknownPropertyParser();
            } else if (property.equalsIgnoreCase("METHOD")) {
                parser = new UnknownPropertyParser();
            } else if (property.equalsIgnoreCase("TZ")) {
                parser = new TzPropertyParser();
            } else if (property.equalsIgnoreCase("END")) {
                // END does not stop this loop. Only the reader running out does.
                parser = new EndPropertyParser();
            } else {
                parser = new UnknownPropertyParser();
            }

            // Parse content
            try {
                // An IOException is not caught here and aborts the whole parse. Only parser and
                // handler errors are recovered from.
                parser.parse(reader, handler);
            } catch (VCalParserException e) {
                // If vCalendar parsing failed we skip to next
                skipVCalendar(reader, handler);
            } catch (VCalHandlerException e) {
                // If vCalendar parsing failed we skip to next
                skipVCalendar(reader, handler);
            }
        }
    }

    /**
     * Try parse the <i>end</i> of the <code>VCALENDAR</code> object so we can
     * continue to next element. If the current stream does not contain a valid
     * <code>END</code> property the reader state may be invalid.
     *
     * @param reader  The reader.
     * @param handler The handler.
     */
    private void skipVCalendar(VReader reader, IVCalHandler handler) {
        AppLog.e(TAG, "Unable to parse vCalendar, skipping to next");
        try {
            // Skips up to END:VCALENDAR, or to the end of the stream if there is none.
            UnknownObjectParser parser = new UnknownObjectParser("VCALENDAR");
            parser.parse(reader, handler);
        } catch (VCalParserException e) {
            AppLog.e(TAG, "Unable to skip vCalendar, ignoring...");
        } catch (Throwable t) {
            AppLog.e(TAG, "Unable to skip vCalendar, ignoring...");
        }
    }

}
