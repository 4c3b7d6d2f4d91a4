// Stand-in for the Huawei MDM SDK's ExchangeAccount (no vendor SDK here): the Exchange (EAS)
// account description the app builds for DeviceEmailManager.configExchangeAccount. Settings the
// short constructor does not take stay at their Java defaults.
package com.huawei.android.app.admin;

public class ExchangeAccount {

    public final String displayName, emailAddress, easUser, easDomain, senderName, protocolVersion, signature,
            serverAddress, serverPassword, serverPathPrefix;
    public final int syncLookback, syncInterval, calendarPeriod;
    public final boolean isDefault, useSSL, useTLS, acceptAllCertificates, displayHtmlDisabled,
            forwardEmailDisabled, screenShotDisabled;

    public ExchangeAccount(String emailAddress, String easUser, String easDomain, String serverAddress,
                           String serverPassword) {
        this(null, emailAddress, easUser, easDomain, 0, 0, false, null, null, null, serverAddress, false, false,
                false, serverPassword, null, 0, false, false, false);
    }

    public ExchangeAccount(String displayName, String emailAddress, String easUser, String easDomain,
                           int syncLookback, int syncInterval, boolean isDefault, String senderName,
                           String protocolVersion, String signature, String serverAddress, boolean useSSL,
                           boolean useTLS, boolean acceptAllCertificates, String serverPassword,
                           String serverPathPrefix, int calendarPeriod, boolean displayHtmlDisabled,
                           boolean forwardEmailDisabled, boolean screenShotDisabled) {
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.easUser = easUser;
        this.easDomain = easDomain;
        this.syncLookback = syncLookback;
        this.syncInterval = syncInterval;
        this.isDefault = isDefault;
        this.senderName = senderName;
        this.protocolVersion = protocolVersion;
        this.signature = signature;
        this.serverAddress = serverAddress;
        this.useSSL = useSSL;
        this.useTLS = useTLS;
        this.acceptAllCertificates = acceptAllCertificates;
        this.serverPassword = serverPassword;
        this.serverPathPrefix = serverPathPrefix;
        this.calendarPeriod = calendarPeriod;
        this.displayHtmlDisabled = displayHtmlDisabled;
        this.forwardEmailDisabled = forwardEmailDisabled;
        this.screenShotDisabled = screenShotDisabled;
    }
}
