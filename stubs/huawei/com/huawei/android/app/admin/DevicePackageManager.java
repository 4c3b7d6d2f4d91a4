// Stand-in for the Huawei MDM SDK's DevicePackageManager (no vendor SDK here). The package lists
// are kept in process memory. Silent install and uninstall cannot be done on the host: they throw
// UnsupportedOperationException, which the app's callers catch before using their own installer.
// Clearing an app's data is only logged.
package com.huawei.android.app.admin;

import android.content.ComponentName;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DevicePackageManager {

    private static final Set<String> DISABLED_DEACTIVATE_MDM = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> DISALLOWED_UNINSTALL = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> INSTALL_WHITELIST = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> DISABLED_INSTALL_SOURCES = Collections.synchronizedSet(new LinkedHashSet<>());

    public void addDisabledDeactivateMdmPackages(ComponentName admin, List<String> packages) {
        DeviceApplicationManager.add(DISABLED_DEACTIVATE_MDM, packages);
    }

    public void removeDisabledDeactivateMdmPackages(ComponentName admin, List<String> packages) {
        DeviceApplicationManager.remove(DISABLED_DEACTIVATE_MDM, packages);
    }

    public void addDisallowedUninstallPackages(ComponentName admin, ArrayList<String> packages) {
        DeviceApplicationManager.add(DISALLOWED_UNINSTALL, packages);
    }

    public void addInstallPackageWhiteList(ComponentName admin, ArrayList<String> packages) {
        DeviceApplicationManager.add(INSTALL_WHITELIST, packages);
    }

    public void removeInstallPackageWhiteList(ComponentName admin, ArrayList<String> packages) {
        DeviceApplicationManager.remove(INSTALL_WHITELIST, packages);
    }

    public List<String> getInstallPackageWhiteList(ComponentName admin) {
        return new ArrayList<>(INSTALL_WHITELIST);
    }

    public void disableInstallSource(ComponentName admin, ArrayList<String> sources) {
        DeviceApplicationManager.add(DISABLED_INSTALL_SOURCES, sources);
    }

    public void clearPackageData(ComponentName admin, String packageName) {
        Log.w("HuaweiStandIn", "clearPackageData(" + packageName + ") requested: not done on this host");
    }

    public void installPackage(ComponentName admin, String apkPath) {
        throw new UnsupportedOperationException("no silent install on this host: " + apkPath);
    }

    public void uninstallPackage(ComponentName admin, String packageName, boolean keepData) {
        throw new UnsupportedOperationException("no silent uninstall on this host: " + packageName);
    }
}
