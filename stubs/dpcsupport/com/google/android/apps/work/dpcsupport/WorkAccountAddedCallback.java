// Stand-in for the callback of Google's DPC support library (no served artifact): the answer to
// AndroidForWorkAccountSupport.addAndroidForWorkAccount.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {

    public enum Error {
        EMPTY_TOKEN, ACCOUNT_SERVICE_UNREACHABLE
    }

    public abstract void onAccountReady(Account account, String deviceHint);

    public abstract void onFailure(Error error);
}
