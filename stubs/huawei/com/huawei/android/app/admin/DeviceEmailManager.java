// Stand-in for the Huawei MDM SDK's DeviceEmailManager (no vendor SDK here): configured accounts
// (one per e-mail address, a later one replaces an earlier one) and the account settings are kept
// in process memory; no mail account is created on the host.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceEmailManager {

    private static final Map<String, Object> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> DISABLED = new ConcurrentHashMap<>();

    public void configEmailAccount(ComponentName admin, EmailAccount account) {
        ACCOUNTS.put(String.valueOf(account.emailAddress), account);
    }

    public void configExchangeAccount(ComponentName admin, ExchangeAccount account) {
        ACCOUNTS.put(String.valueOf(account.emailAddress), account);
    }

    public boolean setAccountAdditionDisabled(ComponentName admin, boolean disabled) {
        DISABLED.put("AccountAddition", disabled);
        return true;
    }

    public boolean setAccountDeletionDisabled(ComponentName admin, boolean disabled) {
        DISABLED.put("AccountDeletion", disabled);
        return true;
    }

    public boolean setPop3ImapDisabled(ComponentName admin, boolean disabled) {
        DISABLED.put("Pop3Imap", disabled);
        return true;
    }
}
