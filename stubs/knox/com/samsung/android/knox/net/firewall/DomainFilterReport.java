// Stand-in for the Knox SDK class com.samsung.android.knox.net.firewall.DomainFilterReport (the real one exists only
// on Samsung devices): one domain an application was kept from reaching.
package com.samsung.android.knox.net.firewall;

public class DomainFilterReport {
    private final String packageName;
    private final String domainUrl;
    private final long timeStamp;

    DomainFilterReport(String packageName, String domainUrl, long timeStamp) {
        this.packageName = packageName;
        this.domainUrl = domainUrl;
        this.timeStamp = timeStamp;
    }

    public String getPackageName() { return packageName; }
    public String getDomainUrl() { return domainUrl; }
    public long getTimeStamp() { return timeStamp; }
}
