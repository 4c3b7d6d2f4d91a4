/*
 * Runs one named Knox email command, taken from the call's parameters, against the device's email
 * policy and email-account policy. Both policies come from KNOX3.enterprise() and, when the
 * payload's transparency settings say to use Knox, are swapped for compatibility-layer versions
 * before any branch runs. The function name selects a branch, and the policy's result goes to
 * mustBeTrue or mustBeNonNegative. For addNewAccount, an existing account found by login, server
 * and protocol is sent to upsertAccount, and otherwise buildAccount assembles a new EmailAccount.
 * execute returns this on every path and turns any thrown error into a SevereException failure.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallEmailPolicy extends Call {

    private final static String TAG = Constants.TAG_PREFFIX + "EmailPolicy";

    public CallEmailPolicy(Payload payload, JSONObject macros, String module, JSONObject call) {
        super(payload, macros, module, call);
    }

    @Override
    public Call execute() {
        try {
            EnterpriseDeviceManager edm = KNOX3.enterprise();
            EmailAccountPolicy emailAccountPolicy = edm.getEmailAccountPolicy();
            EmailPolicy emailPolicy = edm.getEmailPolicy();

            // The cast requires the payload to be a SafePayload; any other payload type throws,
            // and the outer catch reports it as a SevereException.
            if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
                // The wrapped policies replace the originals for every branch below, so no branch
                // needs to know whether the compatibility layer is active.
                emailPolicy = KnoxCompatibilityLayer.getEmailPolicy(
                        emailPolicy,
                        getContext()
                );

                emailAccountPolicy = KnoxCompatibilityLayer.getEmailAccountPolicy(
                        emailAccountPolicy,
                        getContext()
                );
            }

            // Branches are tested in order and the first matching name wins; a name that matches
            // no branch leaves the call's status untouched by this method.
            if (is("getAllowEmailForwarding")) {
                mustBeTrue(emailPolicy.getAllowEmailForwarding(
                        getS("emailAddress")
                ));
            } else if (is("setAllowEmailForwarding")) {
                mustBeTrue(emailPolicy.setAllowEmailForwarding(
                        getS("emailAddress"),
                        getB("allow")
                ));
            } else if (is("addNewAccount")) {

                // The lookup uses login, server address and protocol, not the email address. A
                // positive id counts as an existing account: 12 goes to upsertAccount(12), while 0
                // or a negative value leads to creating a new account.
                long accountId = emailAccountPolicy.getAccountId(
                        getS("inComingServerLogin"),
                        getS("inComingServerAddress"),
                        getS("inComingProtocol")
                );

                if (accountId > 0) {
                    AppLog.i(TAG, " >>> operation upsertAccount: " + accountId);

                    // None of the account settings read below are used on this path; upsertAccount
                    // only fetches the account's details and reports an error if that throws.
                    upsertAccount(accountId, emailAccountPolicy);
                } else {
                    long serverSideId;

                    AppLog.i(TAG, " operation addNewAccount ");

                    // Every parameter is read before the inner try, so an error while reading one
                    // is handled by the outer catch rather than the inner one.
                    String emailAddress = getS("emailAddress");
                    String inComingProtocol = getS("inComingProtocol");
                    String inComingServerAddress = getS("inComingServerAddress");
                    int inComingServerPort = getI("inComingServerPort");
                    String inComingServerLogin = getS("inComingServerLogin");
                    String inComingServerPassword = getS("inComingServerPassword");

                    String outGoingProtocol = getS("outGoingProtocol");
                    String outGoingServerAddress = getS("outGoingServerAddress");
                    int outGoingServerPort = getI("outGoingServerPort");
                    String outGoingServerLogin = getS("outGoingServerLogin");
                    String outGoingServerPassword = getS("outGoingServerPassword");
                    boolean outGoingServerUseSSL = getB("outGoingServerUseSSL");
                    boolean outGoingServerUseTLS = getB("outGoingServerUseTLS");
                    boolean outGoingServerAcceptAllCertificates = getB("outGoingServerAcceptAllCertificates");
                    boolean inComingServerUseSSL = getB("inComingServerUseSSL");
                    boolean inComingServerUseTLS = getB("inComingServerUseTLS");
                    boolean inComingServerAcceptAllCertificates = getB("inComingServerAcceptAllCertificates");
                    String signature = getS("signature");
                    boolean isNotify = getB("isNotify");
                    // The inner catch covers both buildAccount and addNewAccount and returns at
                    // once, which skips the id check and the log line.
                    try {
                        serverSideId = emailAccountPolicy.addNewAccount(
                                buildAccount(emailAddress, inComingProtocol,
                                inComingServerAddress, inComingServerPort,
                                inComingServerLogin, inComingServerPassword,
                                outGoingProtocol, outGoingServerAddress, outGoingServerPort,
                                outGoingServerLogin, outGoingServerPassword,
                                outGoingServerUseSSL, outGoingServerUseTLS, outGoingServerAcceptAllCertificates,
                                inComingServerUseSSL, inComingServerUseTLS, inComingServerAcceptAllCertificates, signature, isNotify)
                        );
                    } catch (Throwable localThrowable) {
                        setFailure(ErrorTag.SevereException, localThrowable.toString());
                        return this;
                    }

                    // addNewAccount gives back the new account's id, and that id must not be
                    // negative.
                    mustBeNonNegative(serverSideId);
                    AppLog.i(TAG, " addNewAccount Id:" + serverSideId);

                }
            } else if (is("deleteAccount")) {
                // An emailAddress parameter takes precedence; without one, the account is
                // identified directly by accId.
                if (contains("emailAddress")) {
                    String emailAddress = getS("emailAddress");
                    Account account = findAccount(emailAddress, emailAccountPolicy);
                    // NotFound covers both an address with no matching account and a device that
                    // returns no account list at all.
                    if (account == null) {
                        setFailure(ErrorTag.NotFound);
                    } else {
                        mustBeTrue(emailAccountPolicy.deleteAccount(account.id));
                        AppLog.i(TAG, " deleteAccount [" + emailAddress + "] - Id:" + account.id);
                    }
                } else {
                    mustBeTrue(emailAccountPolicy.deleteAccount(getL("accId")));
                    // accId is read a second time just for the log message.
                    AppLog.i(TAG, " deleteAccount Id:" + getL("accId"));
                }
            } else if (is("getAccountDetails")) {
                emailAccountPolicy.getAccountDetails(getL("accId"));
            } else if (is("getAllEmailAccounts")) {
                emailAccountPolicy.getAllEmailAccounts();
            } else if (is("getAccountId")) {
                // This check accepts an id of 0, whereas the addNewAccount branch treats 0 as "no
                // such account".
                mustBeNonNegative(emailAccountPolicy.getAccountId(
                        getS("login"),
                        getS("serverAddress"),
                        getS("protocol")
                ));
            } else if (is("sendAccountsChangedBroadcast")) {
                emailAccountPolicy.sendAccountsChangedBroadcast();
            } else if (is("setAccountName")) {
                mustBeTrue(emailAccountPolicy.setAccountName(
                        getS("accountName"),
                        getL("accId")
                ));
            } else if (is("setAlwaysVibrateOnEmailNotification")) {
                mustBeTrue(emailAccountPolicy.setAlwaysVibrateOnEmailNotification(
                        getB("enable"),
                        getL("accId")
                ));
            } else if (is("setAsDefaultAccount")) {
                mustBeTrue(emailAccountPolicy.setAsDefaultAccount(
                        getL("accId")
                ));
            } else if (is("setInComingProtocol")) {
                mustBeTrue(emailAccountPolicy.setInComingProtocol(
                        getS("protocol"),
                        getL("accId")
                ));
            } else if (is("setInComingServerAcceptAllCertificates")) {
                mustBeTrue(emailAccountPolicy.setInComingServerAcceptAllCertificates(
                        getB("acceptAllCertificates"),
                        getL("accId")
                ));
            } else if (is("setInComingServerAddress")) {
                // Unlike most setters here, the server-address setters return a number, which must
                // not be negative instead of being true.
                mustBeNonNegative(emailAccountPolicy.setInComingServerAddress(
                        getS("serverAddress"),
                        getL("accId")
                ));
            } else if (is("setInComingServerPassword")) {
                mustBeTrue(emailAccountPolicy.setInComingServerPassword(
                        getS("password"),
                        getL("accId")
                ));
            } else if (is("setInComingServerPort")) {
                mustBeTrue(emailAccountPolicy.setInComingServerPort(
                        getI("port"),
                        getL("accId")
                ));
            } else if (is("setInComingServerSSL")) {
                mustBeTrue(emailAccountPolicy.setInComingServerSSL(
                        getB("enableSSL"),
                        getL("accId")
                ));
            } else if (is("setOutGoingServerAcceptAllCertificates")) {
                mustBeTrue(emailAccountPolicy.setOutGoingServerAcceptAllCertificates(
                        getB("acceptAllCertificates"),
                        getL("accId")
                ));
            } else if (is("setOutGoingServerAddress")) {
                mustBeNonNegative(emailAccountPolicy.setOutGoingServerAddress(
                        getS("serverAddress"),
                        getL("accId")
                ));
            } else if (is("setOutGoingServerPassword")) {
                mustBeTrue(emailAccountPolicy.setOutGoingServerPassword(
                        getS("password"),
                        getL("accId")
                ));

            } else if (is("setOutGoingServerPort")) {
                mustBeTrue(emailAccountPolicy.setOutGoingServerPort(
                        getI("port"),
                        getL("accId")
                ));
            } else if (is("setOutGoingServerSSL")) {
                mustBeTrue(emailAccountPolicy.setOutGoingServerSSL(
                        getB("enableSSL"),
                        getL("accId")
                ));
            } else if (is("setSenderName")) {
                // The sender name is read from a parameter named setSenderName, the same string as
                // the function name.
                mustBeTrue(emailAccountPolicy.setSenderName(
                        getS("setSenderName"),
                        getL("accId")
                ));

            } else if (is("setSignature")) {
                mustBeTrue(emailAccountPolicy.setSignature(
                        getS("signature"),
                        getL("accId")
                ));
            } else if (is("setAutoFillSetting")) {
                // setAutoFillSetting calls no policy and simply reports success.
                setSuccess(null);
            }
        } catch (Throwable t) {
            // Any throwable from policy lookup, parameter reading or a Knox call ends here, with
            // its text as the failure message.
            setFailure(ErrorTag.SevereException, t.toString());
        }
        return this;
    }

    /**
     * The eleven addressing and credential values go through the EmailAccount constructor, and the
     * eight flag, signature and notify values are assigned as fields afterwards. Outgoing flags
     * come before incoming flags in this signature, matching the order of the call in execute, so
     * reordering either side silently swaps SSL, TLS and certificate settings between the two
     * servers.
     */
    private EmailAccount buildAccount(String emailAddress, String inComingProtocol, String inComingServerAddress, int inComingServerPort, String inComingServerLogin, String inComingServerPassword, String outGoingProtocol, String outGoingServerAddress, int outGoingServerPort, String outGoingServerLogin, String outGoingServerPassword, boolean outgoingServerUseSSL, boolean outgoingServerUseTLS, boolean outgoingServerAcceptAllCertificates, boolean incomingServerUseSSL, boolean incomingServerUseTLS, boolean incomingServerAcceptAllCertificates, String signature, boolean isNotify) {

        EmailAccount emailAccount = new EmailAccount(emailAddress, inComingProtocol,
                inComingServerAddress, inComingServerPort, inComingServerLogin,
                inComingServerPassword, outGoingProtocol, outGoingServerAddress, outGoingServerPort, outGoingServerLogin,
                outGoingServerPassword );

        emailAccount.outgoingServerUseSSL = outgoingServerUseSSL;
        emailAccount.outgoingServerUseTLS = outgoingServerUseTLS;
        emailAccount.outgoingServerAcceptAllCertificates = outgoingServerAcceptAllCertificates;
        emailAccount.incomingServerUseSSL = incomingServerUseSSL;
        emailAccount.incomingServerUseTLS = incomingServerUseTLS;
        emailAccount.incomingServerAcceptAllCertificates = incomingServerAcceptAllCertificates;
        emailAccount.signature = signature;
        emailAccount.isNotify = isNotify;

        return emailAccount;
    }

    /**
     * The fetched details are not kept. A throw is caught here and recorded as a SevereException,
     * so execute still carries on to its normal return.
     */
    private void upsertAccount(long accountId, EmailAccountPolicy emailAccountPolicy) {
        try {
            emailAccountPolicy.getAccountDetails(accountId);
        } catch (Throwable throwable) {
            setFailure(ErrorTag.SevereException, throwable.toString());
        }
    }

    /**
     * Walks the device's accounts and returns the first whose address equals the argument exactly,
     * so a search for "B@x" does not match "b@x". It returns null when the list is null or nothing
     * matches. An account with a null address makes equals throw, and execute's catch reports that
     * error.
     */
    private Account findAccount(String emailAddress, EmailAccountPolicy emailAccountPolicy) {
        Account[] knoxAccount = emailAccountPolicy.getAllEmailAccounts();
        if (knoxAccount != null) {
            for (Account account : knoxAccount) {
                if (account.emailAddress.equals(emailAddress)) {
                    return account;
                }
            }
        }
        return null;
    }
}
