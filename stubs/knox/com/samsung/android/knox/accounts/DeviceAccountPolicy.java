// Stand-in for the Knox SDK class com.samsung.android.knox.accounts.DeviceAccountPolicy (the real one exists only on
// Samsung devices): removes the device accounts of a type through the AccountManager.
package com.samsung.android.knox.accounts;

import android.accounts.AccountManager;
import android.content.Context;

public class DeviceAccountPolicy {
    private final Context context;

    public DeviceAccountPolicy(Context context) {
        this.context = context;
    }

    public boolean removeAccountsByType(String type) {
        AccountManager manager = AccountManager.get(context);
        boolean all = true;
        for (android.accounts.Account account : manager.getAccountsByType(type)) {
            all &= manager.removeAccountExplicitly(account);
        }
        return all;
    }
}
