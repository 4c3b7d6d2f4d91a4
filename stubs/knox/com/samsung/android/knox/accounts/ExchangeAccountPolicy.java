// Stand-in for the Knox SDK class com.samsung.android.knox.accounts.ExchangeAccountPolicy (the real one exists only
// on Samsung devices): keeps the Exchange accounts added through it, keyed by the id it hands out. No Exchange server
// is reached from the host, so every account stays pending.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExchangeAccountPolicy {
    private final Context context;
    private final Map<Long, ExchangeAccount> accounts = new LinkedHashMap<>();
    private long nextId = 1;

    public ExchangeAccountPolicy(Context context) {
        this.context = context;
    }

    public synchronized long addNewAccount(ExchangeAccount account) {
        if (account == null || account.emailAddress == null || account.serverAddress == null) {
            return -1;
        }
        long id = nextId++;
        accounts.put(id, account);
        return id;
    }

    public synchronized boolean deleteAccount(long accountId) {
        return accounts.remove(accountId) != null;
    }

    public synchronized long getAccountId(String easDomain, String easUser, String serverAddress) {
        for (Map.Entry<Long, ExchangeAccount> e : accounts.entrySet()) {
            ExchangeAccount a = e.getValue();
            if (same(easUser, a.easUser) && same(easDomain, a.easDomain) && same(serverAddress, a.serverAddress)) {
                return e.getKey();
            }
        }
        return -1;
    }

    public synchronized Account[] getAllEASAccounts() {
        List<Account> list = new ArrayList<>();
        for (Map.Entry<Long, ExchangeAccount> e : accounts.entrySet()) {
            ExchangeAccount a = e.getValue();
            Account r = new Account();
            r.id = e.getKey();
            r.emailAddress = a.emailAddress;
            r.displayName = a.displayName;
            r.emailNotificationVibrateAlways = a.emailNotificationVibrateAlways;
            r.isDefault = a.isDefault;
            r.peakDays = a.peakDays;
            r.protocolVersion = a.protocolVersion;
            r.senderName = a.senderName;
            r.signature = a.signature;
            r.syncCalendar = a.syncCalendar;
            r.syncContacts = a.syncContacts;
            r.syncInterval = a.syncInterval;
            r.syncLookback = a.syncLookback;
            r.syncNotes = a.syncNotes;
            r.syncTasks = a.syncTasks;
            list.add(r);
        }
        return list.toArray(new Account[0]);
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public synchronized void removePendingAccount(String emailAddress, String easUser, String easDomain,
                                                  String serverAddress) {
        Iterator<ExchangeAccount> it = accounts.values().iterator();
        while (it.hasNext()) {
            ExchangeAccount a = it.next();
            if (same(emailAddress, a.emailAddress) && same(easUser, a.easUser) && same(easDomain, a.easDomain)
                    && same(serverAddress, a.serverAddress)) {
                it.remove();
            }
        }
    }

    public void sendAccountsChangedBroadcast() {
        // No mail application runs on the host to be told of the change.
    }

    public synchronized boolean setDataSyncs(boolean syncCalendar, boolean syncContacts, boolean syncTasks,
                                             boolean syncNotes, long accountId) {
        ExchangeAccount a = accounts.get(accountId);
        if (a == null) return false;
        a.syncCalendar = syncCalendar ? 1 : 0;
        a.syncContacts = syncContacts ? 1 : 0;
        a.syncTasks = syncTasks ? 1 : 0;
        a.syncNotes = syncNotes ? 1 : 0;
        return true;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
