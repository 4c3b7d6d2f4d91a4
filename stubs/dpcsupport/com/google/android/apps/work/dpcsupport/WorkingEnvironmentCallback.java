// Stand-in for the callback of Google's DPC support library (no served artifact): the answer to
// AndroidForWorkAccountSupport.ensureWorkingEnvironment.
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {

    public enum Error {
        PLAY_STORE_NOT_INSTALLED, PLAY_SERVICES_NOT_INSTALLED
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
