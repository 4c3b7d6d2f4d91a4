package com.norvivel.mdm.android.client.base.pim.vcal.parser;

/**
 * An exception thrown by the {@link IAbstractParser} to notify the reader to skip.
 */
public class VCalParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public VCalParserException(String field, String value) {
        // Example: field "DTSTART" with value "x" gives "Error parsing element [DTSTART] value
        // [x]".
        super("Error parsing element [" + field + "] value [" + value + "]");
    }

}
