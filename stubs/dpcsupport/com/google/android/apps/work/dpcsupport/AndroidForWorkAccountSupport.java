// Stand-in for Google's DPC support library (no served artifact). The working environment is
// ready only when the Play Store and Google Play services are installed. A managed Google Play
// account can only be issued by Google's servers, which this stand-in does not reach: adding one
// fails, and as it never adds an account, removing "all" of them has nothing to do. Callbacks
// run on the calling thread.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidForWorkAccountSupport {

    private final Context context;

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
        this.context = context;
    }

    private boolean installed(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void ensureWorkingEnvironment(WorkingEnvironmentCallback callback) {
        if (!installed("com.android.vending")) {
            callback.onFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_INSTALLED);
        } else if (!installed("com.google.android.gms")) {
            callback.onFailure(WorkingEnvironmentCallback.Error.PLAY_SERVICES_NOT_INSTALLED);
        } else {
            callback.onSuccess();
        }
    }

    public void addAndroidForWorkAccount(String token, WorkAccountAddedCallback callback) {
        callback.onFailure(token == null || token.isEmpty()
                ? WorkAccountAddedCallback.Error.EMPTY_TOKEN
                : WorkAccountAddedCallback.Error.ACCOUNT_SERVICE_UNREACHABLE);
    }

    public void removeAllAndroidForWorkAccounts(WorkAccountsRemovedCallback callback) {
        callback.onSuccess();
    }
}
