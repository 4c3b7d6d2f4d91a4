// Stand-in for the Knox SDK class com.samsung.android.knox.datetime.DateTimePolicy (the real one exists only on
// Samsung devices): keeps the NTP settings and the time zone set through it; an unknown zone id is refused.
package com.samsung.android.knox.datetime;

import java.util.Arrays;
import java.util.TimeZone;

public class DateTimePolicy {
    private NtpInfo ntpInfo;
    private String timeZone;

    public synchronized boolean setNtpInfo(NtpInfo info) {
        if (info == null) {
            return false;
        }
        ntpInfo = info;
        return true;
    }

    public synchronized boolean setTimeZone(String timeZoneId) {
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneId)) {
            return false;
        }
        timeZone = timeZoneId;
        return true;
    }
}
