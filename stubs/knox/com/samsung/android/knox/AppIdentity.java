// Stand-in for the Knox SDK class com.samsung.android.knox.AppIdentity (the real one exists only on Samsung
// devices): a package name with an optional signature.
package com.samsung.android.knox;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }
}
