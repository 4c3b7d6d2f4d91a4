/*
 * Carries out Exchange ActiveSync account commands on a Samsung device through the Knox
 * ExchangeAccountPolicy. execute first picks a policy object from the payload's transparency mode,
 * then branches on the function name to add, configure, look up or delete an account, writing the
 * outcome into the call result. Every add follows the same sequence: build an ExchangeAccount from
 * the parameters, call addNewAccount, broadcast an accounts-changed notice when the returned id is
 * non-negative, then check the id. Deletion hashes the account identity with md5 to find a locally
 * stored id, and falls back to a lookup by domain, user and host.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.IntentFilter;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.AppToast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class CallExchangeAccountPolicy extends Call {

    /**
     * Set true only when execute takes the Knox compatibility-layer path. It stays false on the
     * SAFE path and is read back through isContainer.
     */
    private boolean container;

    public CallExchangeAccountPolicy(final Payload oPayload, final JSONObject oResult, final String function, final JSONObject oParameters) {
        super(oPayload, oResult, function, oParameters);
    }

    /**
     * Hashes the string's default-charset bytes with MD5 and returns lowercase hex with two digits
     * per byte, so the result has 32 characters. If MD5 is unavailable, the stack trace is printed
     * and an empty string is returned.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255 before formatting. Byte -1
                // gives 255 and "ff", while byte 10 gives "a", which the loop below pads to "0a".
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public Call execute() throws Exception {
        EnterpriseDeviceManager oEDM = KNOX3.enterprise();
        ExchangeAccountPolicy exchangeAccountPolicy;
        // SAFE is tested before Knox, so when the transparency allows both, the device manager's
        // SAFE policy wins. If neither applies, the call fails with InvalidTransparency and no
        // function is run.
        if (((SafePayload) getPayload()).getTransparency().isUseSafe(this)) {
            exchangeAccountPolicy = oEDM.getExchangeAccountPolicy();
            MDMLogger.writeDebug("MDMClient", "using SAFE");
        } else if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
            exchangeAccountPolicy = KnoxCompatibilityLayer.getExchangePolicy();
            setContainer(true);
            MDMLogger.writeDebug("MDMClient", "using KNOX");
        } else {
            setFailure(ErrorTag.InvalidTransparency);
            return this;
        }
        MDMLogger.writeDebug("MDMClient", "function=" + getFunction());

        // These three names share one path, and only the five constructor fields are taken from
        // the parameters.
        if (is("addNewAccountV1") || is("addNewAccountSimple") || is("addNewAccountSmall")) {
            long ok = exchangeAccountPolicy.addNewAccount(new ExchangeAccount(
                    getS("emailAddress"),
                    getS("easUser"),
                    getS("easDomain"),
                    getS("serverAddress"),
                    getS("serverPassword")
            ));
            // The broadcast goes out only for a non-negative id and runs before the id is checked,
            // so a failed add sends nothing.
            notifyOthers(exchangeAccountPolicy, ok);
            mustBeNonNegative(ok);
        } else if (is("addNewAccountV2") || is("addNewAccountMedium")) {
            ExchangeAccount myExchangeAccount = new ExchangeAccount(
                    getS("emailAddress"),
                    getS("easUser"),
                    getS("easDomain"),
                    getS("serverAddress"),
                    getS("serverPassword")
            );
            // On top of the constructor fields, this form sets sync, sender, signature and
            // connection options.
            myExchangeAccount.syncLookback = getI("syncLookback");
            myExchangeAccount.syncInterval = getI("syncInterval");
            myExchangeAccount.isDefault = getB("isDefault");
            myExchangeAccount.senderName = getS("senderName");
            myExchangeAccount.protocolVersion = getS("protocolVersion");
            myExchangeAccount.signature = getS("signature");
            myExchangeAccount.emailNotificationVibrateAlways = getB("emailNotificationVibrateAlways");
            myExchangeAccount.serverAddress = getS("serverAddress");
            myExchangeAccount.useSSL = getB("useSSL");
            myExchangeAccount.acceptAllCertificates = getB("acceptAllCertificates");
            myExchangeAccount.serverPassword = getS("serverPassword");
            myExchangeAccount.serverPathPrefix = getS("serverPathPrefix");
            long ok = exchangeAccountPolicy.addNewAccount(myExchangeAccount);
            notifyOthers(exchangeAccountPolicy, ok);
            mustBeNonNegative(ok);

        } else if (is("addNewAccount") || is("addNewAccountAdvanced")) {
            AppLog.i(TAG, "using advanced");
            createExchangeAccountUsingSAFE(exchangeAccountPolicy, this);
        } else if (is("getDeviceId")) {
            final String deviceId = exchangeAccountPolicy.getDeviceId();
            // The toast appears only in verbose builds. Any error raised while showing it is
            // logged and swallowed, so it cannot change the result below.
            try {
                if (Release.VERBOSE) {
                    AppToast.makeText(0x29, getContext(), "device id:" + deviceId);
                }
            } catch (Throwable ex) {
                AppLog.e(TAG, ex.getMessage());
            }
            // A null id reports not found; any other value is returned as the result.
            if (deviceId == null) notFound();
            else setSuccess(deviceId);
        } else if (is("setDataSyncs")) {
            // The account is located by domain, user and ActiveSync host. Only an id greater than
            // zero counts as found, so zero or a negative id reports not found without touching
            // the sync flags.
            final long accountId = exchangeAccountPolicy.getAccountId(
                    getS("easDomain"), getS("easUser"), getS("activeSyncHost"));
            if (accountId > 0) {
                boolean ok = exchangeAccountPolicy.setDataSyncs(
                        getB("syncCalendar"),
                        getB("syncContacts"),
                        getB("syncTasks"),
                        getB("syncNotes"), accountId);
                mustBeTrue(ok);
            } else {
                notFound();
            }
        } else if (is("removePendingAccount")) {
            exchangeAccountPolicy.removePendingAccount(
                    getS("emailAddress"),
                    getS("easUser"),
                    getS("easDomain"),
                    getS("activeSyncHost")
            );
        } else if (is("deleteAccount")) {
            // The lookup key hashes "k" plus user, domain and host joined by "|". For example,
            // user "u", domain "d" and host "h" hash the string "ku|d|h", giving
            // "ExchangeAccount_" followed by 32 hex digits.
            String db_key = "ExchangeAccount_" + md5(
                    "k" + getS("easUser") + "|" +
                            getS("easDomain") + "|" +
                            getS("activeSyncHost"));
            // A stored id is tried first. If the delete succeeds, the stored entry is removed and
            // the call returns at once, skipping the lookup below.
            String localRecorded = getPayload().getWrapper().getDB().getString(db_key, null);
            if (localRecorded != null) {
                try {
                    long knoxKey = Long.parseLong(localRecorded);
                    AppLog.d(TAG, "deleting with: " + knoxKey);
                    if (exchangeAccountPolicy.deleteAccount(knoxKey)) {
                        getPayload().getWrapper().getDB().remove(db_key);
                        setSuccess(null);
                        return this;
                    }
                } catch (Exception ex) {
                    // A stored value that is not a valid long lands here. Like a delete that
                    // returns false, it falls through to the lookup by domain, user and host.
                    AppLog.w(TAG, "parsing ea account id:" + ex.getMessage());
                }
            }
            // try to delete the old fashion way
            final long accountId = exchangeAccountPolicy.getAccountId(getS("easDomain"), getS("easUser"), getS("activeSyncHost"));
            // On this path any stored entry is left in place. Only an id greater than zero is
            // deleted, and that delete must report true.
            if (accountId > 0) {
                boolean ok = exchangeAccountPolicy.deleteAccount(accountId);
                mustBeTrue(ok);
            } else {
                AppLog.d(TAG, "not found");
                if (has("useEmailFallback")) {
                    getB("useEmailFallback");
                }
                notFound();
            }

        } else {
            // Unknown function names set both the payload error code and an UnknownFunction
            // failure.
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
            setFailure(ErrorTag.UnknownFunction);
        }
        return this;
    }

    /**
     * Builds the fullest ExchangeAccount form, adding display name, peak and off-peak schedules,
     * retrieval size, calendar, contact and certificate settings to the medium form's fields. It
     * then adds the account and registers a listener for the later add result.
     */
    private void createExchangeAccountUsingSAFE(ExchangeAccountPolicy exchangeAccountPolicy, CallExchangeAccountPolicy call) {
        // When a SCEP URL is given, key storage is unlocked before a user certificate is enrolled,
        // both with this call's payload, result and parameters. An exception from either is only
        // logged, and account creation goes on.
        if (has("scepUrl")) {
            try {
                new CallSecurityPolicy(getPayload(), getResult(), "unlockKeyStorage", getParameters()).execute();
                new CallSecurityPolicy(getPayload(), getResult(), "enrollUserCertificate", getParameters()).execute();
            } catch (Exception ex) {
                AppLog.d(TAG, ex.getMessage());
            }
        }
        ExchangeAccount myExchangeAccount = new ExchangeAccount(
                getS("emailAddress"),
                getS("easUser"),
                getS("easDomain"),
                getS("serverAddress"),
                getS("serverPassword")
        );
        myExchangeAccount.syncLookback = getI("syncLookback");
        myExchangeAccount.syncInterval = getI("syncInterval");
        myExchangeAccount.isDefault = getB("isDefault");
        myExchangeAccount.senderName = getS("senderName");
        myExchangeAccount.protocolVersion = getS("protocolVersion");
        myExchangeAccount.signature = getS("signature");
        myExchangeAccount.emailNotificationVibrateAlways = getB("emailNotificationVibrateAlways");
        myExchangeAccount.serverAddress = getS("serverAddress");
        myExchangeAccount.useSSL = getB("useSSL");
        myExchangeAccount.acceptAllCertificates = getB("acceptAllCertificates");
        myExchangeAccount.serverPassword = getS("serverPassword");
        myExchangeAccount.serverPathPrefix = getS("serverPathPrefix");
        myExchangeAccount.displayName = getS("displayName");
        myExchangeAccount.peakStartTime = getI("peakStartTime");
        myExchangeAccount.peakEndTime = getI("peakEndTime");
        myExchangeAccount.peakDays = getI("peakDays");
        myExchangeAccount.offPeak = getI("offPeakSyncSchedule");
        myExchangeAccount.roamingSchedule = getI("roamingSyncSchedule");
        myExchangeAccount.retrivalSize = getI("retrivalSize");
        myExchangeAccount.periodCalendar = getI("periodCalendar");
        myExchangeAccount.isNotify = getB("isNotify");
        myExchangeAccount.syncContacts = getI("syncContacts");
        myExchangeAccount.syncCalendar = getI("syncCalendar");
        // Certificate data arrives as a string and is stored as its default-charset bytes. When
        // the parameter is absent, the field is null.
        myExchangeAccount.certificateData = (has("certificate_data") ? getS("certificate_data").getBytes() : null);
        myExchangeAccount.certificatePassword = getS("certificate_password");
        myExchangeAccount.certificateAlias = getS("certificateAlias");

        long ok = exchangeAccountPolicy.addNewAccount(myExchangeAccount);

        notifyOthers(exchangeAccountPolicy, ok);
        mustBeNonNegative(ok);

        // respond later
        IntentFilter filters = new IntentFilter(
                "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT");
        // After the add and its id check, a new receiver holding this call's parameters is
        // registered on the application context to handle the add-result broadcast.
        ApplicationContext.getContext().registerReceiver(new ExchangeAccountCreationReceiver(getParameters()), filters);
    }

    /**
     * Anything thrown by the broadcast is caught and logged as a warning, so a notification error
     * cannot escape into execute.
     */
    private void notifyOthers(ExchangeAccountPolicy exchangeAccountPolicy, long ok) {
        if (ok >= 0) {
            try {
                exchangeAccountPolicy.sendAccountsChangedBroadcast();
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
        }
    }

    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }


}
