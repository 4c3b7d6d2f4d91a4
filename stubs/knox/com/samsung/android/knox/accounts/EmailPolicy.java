// Stand-in for the Knox SDK class com.samsung.android.knox.accounts.EmailPolicy (the real one exists only on Samsung
// devices): keeps the forwarding permission per account; an account never set allows forwarding.
package com.samsung.android.knox.accounts;

import java.util.HashMap;
import java.util.Map;

public class EmailPolicy {
    private final Map<String, Boolean> forwarding = new HashMap<>();

    public synchronized boolean getAllowEmailForwarding(String accountId) {
        Boolean allow = forwarding.get(accountId);
        return allow == null || allow;
    }

    public synchronized boolean setAllowEmailForwarding(String accountId, boolean allow) {
        forwarding.put(accountId, allow);
        return true;
    }
}
