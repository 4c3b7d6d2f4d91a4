/*
 * Handles the broadcast that reports the outcome of an Exchange account creation, removing itself
 * on its first delivery. It reads status, email, server and account id from the intent extras and
 * logs them. When a positive account id arrives, it stores that id in encrypted storage under an
 * MD5-based key built from the easUser, easDomain and activeSyncHost parameters given at
 * construction. It then forces a server connection and asks both the SAFE and the Knox Exchange
 * policies to broadcast that accounts changed.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONObject;

public class ExchangeAccountCreationReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX  + "EACR";

    private final JSONObject parameters;
    public ExchangeAccountCreationReceiver(JSONObject parameters) {
        this.parameters = parameters;
    }
    /**
     * Without parameters every key part reads as an empty string, so the stored key becomes the
     * hash of "k||".
     */
    public ExchangeAccountCreationReceiver() {
        this.parameters = new JSONObject();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregistering before any check makes the receiver handle only one delivery, even one
        // without an action.
        context.unregisterReceiver(this);
        if (intent.getAction() == null) {
            return;
        }
        String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.STATUS");
        String emailAddress = intent.getStringExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
        String server = intent.getStringExtra("com.samsung.android.knox.intent.extra.SERVER_ADDRESS");
        // A missing id reads as -1, and only ids above zero are stored.
        long accountId = intent.getLongExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", -1L);
        AppLog.i(TAG, "status:" + status + " email:" + emailAddress + " server:" + server + " accountId:" + accountId);
        if ( accountId > 0 ) {
            // remember the created account id under a hash of user, domain and host
            String key = "k" + parameters.optString("easUser") + "|" + parameters.optString("easDomain") + "|" + parameters.optString("activeSyncHost");
            String hashedKey = CallExchangeAccountPolicy.md5(key);
            AppLog.d(TAG, "remembering EA " + key + "=>" + hashedKey );
            ThreadSafeEncryptedNoSQLStorage.getInstance().setString("ExchangeAccount_" + hashedKey, Long.toString(accountId));
            MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnExchageCallback, false);
            // The SAFE and Knox notifications sit in separate try blocks, so a failure in one
            // still lets the other run.
            try {
                AppLog.i(TAG, "notifying clients (in SAFE)..."); 
                KNOX.getEnteprisePolicy(context).getExchangeAccountPolicy().sendAccountsChangedBroadcast();
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage());
            }
            try {
                
                AppLog.i(TAG, "notifying clients (in KNOX)..."); 
                KnoxCompatibilityLayer.getExchangePolicy().sendAccountsChangedBroadcast();
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage());
            }
        }
    }
}
