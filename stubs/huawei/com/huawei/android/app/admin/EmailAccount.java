// Stand-in for the Huawei MDM SDK's EmailAccount (no vendor SDK here): the POP/IMAP account
// description the app builds for DeviceEmailManager.configEmailAccount.
package com.huawei.android.app.admin;

public class EmailAccount {

    public final String emailAddress, inComingProtocol, inComingServerAddress, inComingServerLogin,
            inComingServerPassword, inComingPathPrefix, outGoingProtocol, outGoingServerAddress,
            outGoingServerLogin, outGoingServerPassword, outGoingPathPrefix, senderName, signature;
    public final int inComingServerPort, outGoingServerPort;
    public final boolean inComingServerUseSSL, inComingServerUseTLS, inComingServerAcceptAllCertificates,
            outGoingServerUseSSL, outGoingServerUseTLS, outGoingServerAcceptAllCertificates, isDefault;

    public EmailAccount(String emailAddress, String inComingProtocol, String inComingServerAddress,
                        int inComingServerPort, String inComingServerLogin, String inComingServerPassword,
                        boolean inComingServerUseSSL, boolean inComingServerUseTLS,
                        boolean inComingServerAcceptAllCertificates, String inComingPathPrefix,
                        String outGoingProtocol, String outGoingServerAddress, int outGoingServerPort,
                        String outGoingServerLogin, String outGoingServerPassword, boolean outGoingServerUseSSL,
                        boolean outGoingServerUseTLS, boolean outGoingServerAcceptAllCertificates,
                        String outGoingPathPrefix, String senderName, String signature, boolean isDefault) {
        this.emailAddress = emailAddress;
        this.inComingProtocol = inComingProtocol;
        this.inComingServerAddress = inComingServerAddress;
        this.inComingServerPort = inComingServerPort;
        this.inComingServerLogin = inComingServerLogin;
        this.inComingServerPassword = inComingServerPassword;
        this.inComingServerUseSSL = inComingServerUseSSL;
        this.inComingServerUseTLS = inComingServerUseTLS;
        this.inComingServerAcceptAllCertificates = inComingServerAcceptAllCertificates;
        this.inComingPathPrefix = inComingPathPrefix;
        this.outGoingProtocol = outGoingProtocol;
        this.outGoingServerAddress = outGoingServerAddress;
        this.outGoingServerPort = outGoingServerPort;
        this.outGoingServerLogin = outGoingServerLogin;
        this.outGoingServerPassword = outGoingServerPassword;
        this.outGoingServerUseSSL = outGoingServerUseSSL;
        this.outGoingServerUseTLS = outGoingServerUseTLS;
        this.outGoingServerAcceptAllCertificates = outGoingServerAcceptAllCertificates;
        this.outGoingPathPrefix = outGoingPathPrefix;
        this.senderName = senderName;
        this.signature = signature;
        this.isDefault = isDefault;
    }
}
