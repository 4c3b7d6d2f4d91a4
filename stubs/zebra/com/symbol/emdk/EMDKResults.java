// Stand-in for Zebra's EMDK result (no vendor SDK here): a status, an extended status and a text.
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE {
        SUCCESS, FAILURE
    }

    public enum EXTENDED_STATUS_CODE {
        NONE, BAD_ARGUMENT, INVALID_PROFILE
    }

    public STATUS_CODE statusCode;
    public EXTENDED_STATUS_CODE extendedStatusCode;
    private final String statusString;

    EMDKResults(STATUS_CODE statusCode, EXTENDED_STATUS_CODE extendedStatusCode, String statusString) {
        this.statusCode = statusCode;
        this.extendedStatusCode = extendedStatusCode;
        this.statusString = statusString;
    }

    public String getStatusString() {
        return statusString;
    }
}
