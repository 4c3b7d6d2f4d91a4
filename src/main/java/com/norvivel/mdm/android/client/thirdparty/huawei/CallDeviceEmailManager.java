/*
 * Carries out email-account commands on Huawei devices: execute compares the command name with
 * is() and runs the first matching branch. Exchange accounts are built from request parameters and
 * handed to DeviceEmailManager.configExchangeAccount, while a generic EmailAccount built from
 * incoming and outgoing server settings goes to configEmailAccount. Three policy switches pass a
 * negated enable flag to the API, and account removal goes through the platform AccountManager.
 * Names with no branch get the not-supported error code and an UnknownFunction failure, and the
 * same object is returned in every case.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.util.Log;

import com.huawei.android.app.admin.DeviceEmailManager;
import com.huawei.android.app.admin.EmailAccount;
import com.huawei.android.app.admin.ExchangeAccount;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDeviceEmailManager extends Call {
    public CallDeviceEmailManager(Payload payload, JSONObject parameter, String call, JSONObject on) {
        super(payload, parameter, call, on);
    }

    public Call execute() throws Exception {

        // The Huawei admin calls take this component to name the device-admin receiver the app
        // acts through; it is built once and shared by every branch.
        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceEmailManager api = new DeviceEmailManager();
        // Only the account-listing and deleteAccount branches use the AccountManager.
        AccountManager manager = AccountManager.get(getContext());
        ExchangeAccount eAccount;
        // Three command names share the short form: only address, EAS user, domain, server and
        // password are read, so other parameters sent with these names are ignored.
        if (is("addNewAccountV1") || is("addNewAccountSimple") || is("addNewAccountSmall")) {
            api.configExchangeAccount(admin, new ExchangeAccount( getS("emailAddress"), getS("easUser"), getS("easDomain"), getS("serverAddress"), getS("serverPassword")));
            // The outcome of configExchangeAccount is not checked; success is set as soon as it
            // returns without throwing.
            setSuccess(null);
        } else if (is("addNewAccountV2") || is("addNewAccountMedium") || is("addNewAccountAdvanced")) {
            AppLog.i(TAG, "trying to configure account");
            // The long form reads every setting, and the arguments must stay in the
            // ExchangeAccount constructor's order, since neighbours often share a type (three
            // strings in a row at the start) and a swap would still compile.
            eAccount = new ExchangeAccount( getS("displayName"), getS("emailAddress"), getS("easUser"), getS("easDomain"), getI("syncLookback"),  getI("syncInterval"), getB("isDefault"), getS("senderName"), getS("protocolVersion"), getS("signature"), getS("serverAddress"), getB("useSSL"), getB("useTLS"), getB("acceptAllCertificates"), getS("serverPassword"), getS("serverPathPrefix"), getI("calendarPeriod"), getB("displayHtmlDisabled"), getB("forwardEmailDisabled"), getB("screenShotDisabled"));
            AppLog.i(TAG, "configuring exchange account");
            api.configExchangeAccount(admin, eAccount);
            setSuccess(null);
        } else if (is("testBug")) {
            AppLog.i(TAG, "trying to configure account");
            String displayName=getS("displayName");
            AppLog.i(TAG,"STEP-12");
            String easUser=getS("easUser");
            AppLog.i(TAG, "STEP-13");
            Integer syncInterval= getI("syncInterval");
            AppLog.i(TAG, "STEP-14");
            String senderName= getS("senderName");
            AppLog.i(TAG, "STEP-15");
            String signature= getS("signature");
            AppLog.i(TAG, "STEP-16");
            Boolean useSSL = getB("useSSL");
            AppLog.i(TAG, "STEP-17");
            Boolean useTLS= getB("useTLS");
            AppLog.i(TAG, "STEP-18");
            String serverPassword= getS("serverPassword");
            AppLog.i(TAG, "STEP-19");
            Integer calendarPeriod= getI("calendarPeriod");
            AppLog.i(TAG, "STEP-20");
            Boolean screenShotDisabled= getB("screenShotDisabled");
            AppLog.i(TAG, "STEP-21");
            Boolean displayHtmlDisabled= getB("displayHtmlDisabled");
            AppLog.i(TAG, "STEP-22");
            Boolean acceptAllCertificates= getB("acceptAllCertificates");
            AppLog.i(TAG, "STEP-23");
            String serverAddress= getS("serverAddress");
            AppLog.i(TAG, "STEP-24");
            String protocolVersion= getS("protocolVersion");
            AppLog.i(TAG, "STEP-25");
            Boolean isDefault = getB("isDefault");
            AppLog.i(TAG, "STEP-26");
            Integer syncLookback= getI("syncLookback");
            AppLog.i(TAG, "STEP-27");
            String emailAddress= getS("emailAddress");
            AppLog.i(TAG, "STEP-28");
            String easDomain = getS("easDomain");
            AppLog.i(TAG, "STEP-29");
            String serverPathPrefix=getS("serverPathPrefix");
            AppLog.i(TAG, "STEP-30");
            Boolean forwardEmailDisabled= getB("forwardEmailDisabled");
            AppLog.i(TAG, "STEP-31");
            ExchangeAccount account_;
            try {
                // A missing password is sent as an empty string: serverPassword == null gives "",
                // while the other four values go in as read.
                account_ = new ExchangeAccount(emailAddress, easUser,
                        easDomain, serverAddress,
                        serverPassword== null ? "" : serverPassword);
                AppLog.i(TAG, "STEP-32");
                api.configExchangeAccount(admin, account_);
                AppLog.i(TAG, "configuring exchange account");
            } catch (Throwable t) {
                // Any failure, an Error included, is logged with its stack trace through
                // android.util.Log and rethrown unchanged, so the caller still sees it.
                Log.e(TAG, t.getMessage(), t);
                throw t;
            }
            setSuccess(null);

        } else if (is("addNewAccount")) {
            // Each incoming and outgoing server setting is read into its own local before the
            // account is built.
            String emailAddress                                 = getS("emailAddress");
            String inComingProtocol                             = getS("inComingProtocol");
            String inComingServerAddress                        = getS("inComingServerAddress");
            Integer inComingServerPort                          = getI("inComingServerPort");
            String inComingServerLogin                          = getS("inComingServerLogin");
            String inComingServerPassword                       = getS("inComingServerPassword");
            Boolean inComingServerUseSSL                        = getB("inComingServerUseSSL");
            Boolean inComingServerUseTLS                        = getB("inComingServerUseTLS");
            Boolean inComingServerAcceptAllCertificates         = getB("inComingServerAcceptAllCertificates");
            String inComingPathPrefix                           = getS("inComingPathPrefix");
            String outGoingProtocol                             = getS("outGoingProtocol");
            String outGoingServerAddress                        = getS("outGoingServerAddress");
            Integer outGoingServerPort                          = getI("outGoingServerPort");
            String outGoingServerLogin                          = getS("outGoingServerLogin");
            String outGoingServerPassword                       = getS("outGoingServerPassword");
            Boolean outGoingServerUseSSL                        = getB("outGoingServerUseSSL");
            Boolean outGoingServerUseTLS                        = getB("outGoingServerUseTLS");
            Boolean outGoingServerAcceptAllCertificates         = getB("outGoingServerAcceptAllCertificates");
            String outGoingPathPrefix                           = getS("outGoingPathPrefix");
            String senderName                                   = getS("senderName");
            String signature                                     = getS("signature");
            Boolean isDefault                                   = getB("isDefault");
            // Argument order must follow the EmailAccount constructor: the incoming block, the
            // outgoing block, then sender name, signature and the default flag.
            EmailAccount account = new EmailAccount(emailAddress, inComingProtocol, inComingServerAddress, inComingServerPort, inComingServerLogin, inComingServerPassword, inComingServerUseSSL, inComingServerUseTLS, inComingServerAcceptAllCertificates, inComingPathPrefix, outGoingProtocol, outGoingServerAddress, outGoingServerPort, outGoingServerLogin, outGoingServerPassword, outGoingServerUseSSL, outGoingServerUseTLS, outGoingServerAcceptAllCertificates, outGoingPathPrefix, senderName, signature,  isDefault);
            AppLog.i(TAG, " operation addNewAccount ");
            api.configEmailAccount(admin, account);
            setSuccess(null);
        } else if (is("setPop3ImapDisabled")) {
            // The request says whether the feature is enabled while the API takes a disabled flag,
            // so the value is negated: enable=true sends false. Because enable is a Boolean, a
            // null value throws NullPointerException when unboxed for the negation.
            Boolean enable = getB("enable");
            // Unlike the account branches, these policy calls pass the API's boolean result to
            // mustBeTrue instead of setting success directly.
            mustBeTrue(api.setPop3ImapDisabled(admin, !enable));
        } else if (is("setAccountAdditionDisabled")) {
            // Same negation as above: enable=false sends true and blocks adding accounts.
            mustBeTrue(api.setAccountAdditionDisabled(admin, !getB("enable")) );
        } else if (is("setAccountDeletionDisabled")) {
            mustBeTrue(api.setAccountDeletionDisabled(admin, !getB("enable")) );
        } else if (is("deleteAccount")) {
            String name = getS("name");
            String type = getS("type");
            // Account's constructor rejects an empty name or type with IllegalArgumentException,
            // so both parameters are required.
            Account account = new Account(name, type);
            // No callback and no handler are given: the call waits for the outcome and reports it.
            mustBeTrue(manager.removeAccount( account,null,null).getResult());
            // Logged only after getResult returns, so a removal that throws leaves no log line.
            AppLog.i(TAG, " deleteAccount name:" + account.name);
        } else if (is("getAllEmailAccounts")) {
            manager.getAccountsByType("com.google");
        } else {
            // Any name not matched above ends here: the payload gets the not-supported code and
            // the call is marked UnknownFunction.
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
            setFailure(Call.ErrorTag.UnknownFunction);
        }
        // Returns itself so the caller reads the outcome from this object.
        return this;
    }
}
