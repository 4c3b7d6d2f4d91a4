// Stand-in for the Knox SDK class com.samsung.android.knox.accounts.EmailAccountPolicy (the real one exists only on
// Samsung devices): keeps the POP/IMAP accounts added through it, keyed by the id it hands out.
package com.samsung.android.knox.accounts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmailAccountPolicy {
    private final Map<Long, EmailAccount> accounts = new LinkedHashMap<>();
    private long defaultId = -1;
    private long nextId = 1;

    public synchronized long addNewAccount(EmailAccount account) {
        if (account == null || account.emailAddress == null) {
            return -1;
        }
        long id = nextId++;
        accounts.put(id, account);
        return id;
    }

    public synchronized boolean deleteAccount(long accountId) {
        return accounts.remove(accountId) != null;
    }

    public synchronized Account getAccountDetails(long accountId) {
        EmailAccount a = accounts.get(accountId);
        return a == null ? null : toAccount(accountId, a);
    }

    public synchronized long getAccountId(String loginId, String serverAddress, String protocol) {
        for (Map.Entry<Long, EmailAccount> e : accounts.entrySet()) {
            EmailAccount a = e.getValue();
            if (same(loginId, a.inComingServerLogin) && same(serverAddress, a.inComingServerAddress)
                    && protocol != null && protocol.equalsIgnoreCase(a.inComingProtocol)) {
                return e.getKey();
            }
        }
        return -1;
    }

    public synchronized Account[] getAllEmailAccounts() {
        List<Account> list = new ArrayList<>();
        for (Map.Entry<Long, EmailAccount> e : accounts.entrySet()) {
            list.add(toAccount(e.getKey(), e.getValue()));
        }
        return list.toArray(new Account[0]);
    }

    public void sendAccountsChangedBroadcast() {
        // No mail application runs on the host to be told of the change.
    }

    public synchronized boolean setAccountName(String name, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.accountName = name;
        return a != null;
    }

    public synchronized boolean setAlwaysVibrateOnEmailNotification(boolean enable, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.vibrate = enable;
        return a != null;
    }

    public synchronized boolean setAsDefaultAccount(long accountId) {
        if (!accounts.containsKey(accountId)) return false;
        defaultId = accountId;
        return true;
    }

    public synchronized boolean setInComingProtocol(String protocol, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.inComingProtocol = protocol;
        return a != null;
    }

    public synchronized boolean setInComingServerAcceptAllCertificates(boolean accept, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.incomingServerAcceptAllCertificates = accept;
        return a != null;
    }

    public synchronized long setInComingServerAddress(String address, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a == null) return -1;
        a.inComingServerAddress = address;
        return accountId;
    }

    public synchronized boolean setInComingServerPassword(String password, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.inComingServerPassword = password;
        return a != null;
    }

    public synchronized boolean setInComingServerPort(int port, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.inComingServerPort = port;
        return a != null;
    }

    public synchronized boolean setInComingServerSSL(boolean enable, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.incomingServerUseSSL = enable;
        return a != null;
    }

    public synchronized boolean setOutGoingServerAcceptAllCertificates(boolean accept, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.outgoingServerAcceptAllCertificates = accept;
        return a != null;
    }

    public synchronized long setOutGoingServerAddress(String address, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a == null) return -1;
        a.outGoingServerAddress = address;
        return accountId;
    }

    public synchronized boolean setOutGoingServerPassword(String password, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.outGoingServerPassword = password;
        return a != null;
    }

    public synchronized boolean setOutGoingServerPort(int port, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.outGoingServerPort = port;
        return a != null;
    }

    public synchronized boolean setOutGoingServerSSL(boolean enable, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.outgoingServerUseSSL = enable;
        return a != null;
    }

    public synchronized boolean setSenderName(String name, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.senderName = name;
        return a != null;
    }

    public synchronized boolean setSignature(String signature, long accountId) {
        EmailAccount a = accounts.get(accountId);
        if (a != null) a.signature = signature;
        return a != null;
    }

    private Account toAccount(long id, EmailAccount a) {
        Account r = new Account();
        r.id = id;
        r.emailAddress = a.emailAddress;
        r.displayName = a.accountName;
        r.senderName = a.senderName;
        r.signature = a.signature;
        r.isDefault = id == defaultId;
        r.emailNotificationVibrateAlways = a.vibrate;
        return r;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
