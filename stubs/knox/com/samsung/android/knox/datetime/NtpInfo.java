// Stand-in for the Knox SDK class com.samsung.android.knox.datetime.NtpInfo (the real one exists only on Samsung
// devices): the NTP settings the caller fills in and hands to DateTimePolicy.setNtpInfo.
package com.samsung.android.knox.datetime;

import android.content.Context;

public class NtpInfo {
    private String server;
    private int maxAttempts;
    private long pollingInterval;
    private long pollingIntervalShorter;
    private long timeErrorThreshold;
    private long timeout;

    public NtpInfo(Context context) {
    }

    public void setServer(String server) { this.server = server; }
    public void setMaxAttempts(int n) { maxAttempts = n; }
    public void setPollingInterval(long ms) { pollingInterval = ms; }
    public void setPollingIntervalShorter(long ms) { pollingIntervalShorter = ms; }
    public void setTimeErrorThreshold(long ms) { timeErrorThreshold = ms; }
    public void setTimeout(long ms) { timeout = ms; }
}
