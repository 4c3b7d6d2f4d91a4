// Stand-in for the Knox SDK class com.samsung.android.knox.accounts.ExchangeAccount (the real one exists only on
// Samsung devices): an Exchange ActiveSync account the caller describes and hands to
// ExchangeAccountPolicy.addNewAccount.
package com.samsung.android.knox.accounts;

public class ExchangeAccount {
    public boolean acceptAllCertificates;
    public String certificateAlias;
    public byte[] certificateData;
    public String certificatePassword;
    public String displayName;
    public boolean emailNotificationVibrateAlways;
    public boolean isDefault;
    public boolean isNotify;
    public int offPeak;
    public int peakDays;
    public int peakEndTime;
    public int peakStartTime;
    public int periodCalendar;
    public String protocolVersion;
    public int retrivalSize;
    public int roamingSchedule;
    public String senderName;
    public String serverAddress;
    public String serverPassword;
    public String serverPathPrefix;
    public String signature;
    public int syncCalendar;
    public int syncContacts;
    public int syncInterval;
    public int syncLookback;
    public boolean useSSL;

    final String emailAddress;
    final String easUser;
    final String easDomain;
    int syncTasks;
    int syncNotes;

    public ExchangeAccount(String emailAddress, String easUser, String easDomain, String serverAddress,
                           String serverPassword) {
        this.emailAddress = emailAddress;
        this.easUser = easUser;
        this.easDomain = easDomain;
        this.serverAddress = serverAddress;
        this.serverPassword = serverPassword;
    }
}
