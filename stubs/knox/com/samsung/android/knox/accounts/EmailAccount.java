// Stand-in for the Knox SDK class com.samsung.android.knox.accounts.EmailAccount (the real one exists only on
// Samsung devices): a POP/IMAP account the caller describes and hands to EmailAccountPolicy.addNewAccount.
package com.samsung.android.knox.accounts;

public class EmailAccount {
    public boolean incomingServerAcceptAllCertificates;
    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public boolean isNotify;
    public boolean outgoingServerAcceptAllCertificates;
    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
    public String signature;

    final String emailAddress;
    String inComingProtocol;
    String inComingServerAddress;
    int inComingServerPort;
    final String inComingServerLogin;
    String inComingServerPassword;
    final String outGoingProtocol;
    String outGoingServerAddress;
    int outGoingServerPort;
    final String outGoingServerLogin;
    String outGoingServerPassword;
    String accountName;
    String senderName;
    boolean vibrate;

    public EmailAccount(String emailAddress, String inComingProtocol, String inComingServerAddress,
                        int inComingServerPort, String inComingServerLogin, String inComingServerPassword,
                        String outGoingProtocol, String outGoingServerAddress, int outGoingServerPort,
                        String outGoingServerLogin, String outGoingServerPassword) {
        this.emailAddress = emailAddress;
        this.inComingProtocol = inComingProtocol;
        this.inComingServerAddress = inComingServerAddress;
        this.inComingServerPort = inComingServerPort;
        this.inComingServerLogin = inComingServerLogin;
        this.inComingServerPassword = inComingServerPassword;
        this.outGoingProtocol = outGoingProtocol;
        this.outGoingServerAddress = outGoingServerAddress;
        this.outGoingServerPort = outGoingServerPort;
        this.outGoingServerLogin = outGoingServerLogin;
        this.outGoingServerPassword = outGoingServerPassword;
        this.accountName = emailAddress;
    }
}
