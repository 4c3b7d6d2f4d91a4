// Stand-in for the callback of Google's DPC support library (no served artifact): the answer to
// AndroidForWorkAccountSupport.removeAllAndroidForWorkAccounts. The stand-in has no failure to
// report, so Error has no values.
package com.google.android.apps.work.dpcsupport;

public abstract class WorkAccountsRemovedCallback {

    public enum Error {
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
