// Stand-in for the Knox SDK class com.samsung.android.knox.application.ApplicationPolicy (the real one exists only
// on Samsung devices). Keeps the lists and requests set through it; what it reads about installed applications comes
// from the PackageManager. The host cannot install, remove or start applications silently for another admin, so
// install and uninstall requests are recorded.
package com.samsung.android.knox.application;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    private static final int MODE_ALLOW = 1;
    public static final int ERROR_NONE = 0;
    private static final int ERROR_UNKNOWN_PACKAGE = -1;

    private final Context context;
    private final Set<String> homeShortcuts = new LinkedHashSet<>();
    private final Set<String> batteryWhiteList = new LinkedHashSet<>();
    private final Set<String> forceStopBlackList = new LinkedHashSet<>();
    private final Set<String> forceStopWhiteList = new LinkedHashSet<>();
    private final Set<String> notificationWhiteList = new LinkedHashSet<>();
    private final Set<String> widgetBlackList = new LinkedHashSet<>();
    private final Set<String> widgetWhiteList = new LinkedHashSet<>();
    private final Set<String> packageBlackList = new LinkedHashSet<>();
    private final Set<String> packageWhiteList = new LinkedHashSet<>();
    private final Set<String> permissionBlackList = new LinkedHashSet<>();
    private final Set<String> signatureBlackList = new LinkedHashSet<>();
    private final Map<String, Map<String, Integer>> runtimePermissions = new HashMap<>();
    private final List<String> installRequests = new ArrayList<>();
    private final List<String> uninstallRequests = new ArrayList<>();
    private final int installationMode = MODE_ALLOW;
    private final int notificationMode = MODE_ALLOW;
    private final int uninstallationMode = MODE_ALLOW;

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    public synchronized boolean addHomeShortcut(String packageName, String homePackage) {
        return packageName != null && homeShortcuts.add(packageName + "/" + homePackage);
    }

    public synchronized boolean deleteHomeShortcut(String packageName, String homePackage) {
        return homeShortcuts.remove(packageName + "/" + homePackage);
    }

    public synchronized int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        if (app == null || app.getPackageName() == null) {
            return ERROR_UNKNOWN_PACKAGE;
        }
        batteryWhiteList.add(app.getPackageName());
        return ERROR_NONE;
    }

    public synchronized boolean addPackagesToForceStopBlackList(List<String> packages) {
        if (packages == null) {
            return false;
        }
        forceStopBlackList.addAll(packages);
        return true;
    }

    public synchronized int applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        if (app == null || app.getPackageName() == null || permissions == null) {
            return ERROR_UNKNOWN_PACKAGE;
        }
        Map<String, Integer> states = runtimePermissions.get(app.getPackageName());
        if (states == null) {
            states = new HashMap<>();
            runtimePermissions.put(app.getPackageName(), states);
        }
        for (String permission : permissions) {
            states.put(permission, state);
        }
        return ERROR_NONE;
    }

    public synchronized List<AppControlInfo> getAppPackageNamesAllBlackLists() { return controlInfo(packageBlackList); }
    public synchronized List<AppControlInfo> getAppPackageNamesAllWhiteLists() { return controlInfo(packageWhiteList); }
    public synchronized List<AppControlInfo> getAppPermissionsAllBlackLists() { return controlInfo(permissionBlackList); }
    public synchronized List<AppControlInfo> getAppSignaturesAllBlackLists() { return controlInfo(signatureBlackList); }
    public synchronized String[] getAppPermissionsBlackList() { return array(permissionBlackList); }
    public synchronized String[] getAppSignaturesBlackList() { return array(signatureBlackList); }
    public synchronized String[] getPackagesFromForceStopBlackList() { return array(forceStopBlackList); }
    public synchronized String[] getPackagesFromForceStopWhiteList() { return array(forceStopWhiteList); }
    public synchronized String[] getPackagesFromNotificationWhiteList() { return array(notificationWhiteList); }
    public synchronized String[] getPackagesFromWidgetBlackList() { return array(widgetBlackList); }
    public synchronized String[] getPackagesFromWidgetWhiteList() { return array(widgetWhiteList); }
    public synchronized int getApplicationInstallationMode() { return installationMode; }
    public synchronized int getApplicationNotificationMode() { return notificationMode; }
    public synchronized int getApplicationUninstallationMode() { return uninstallationMode; }

    // Null when the package is not installed.
    public String getApplicationName(String packageName) {
        ApplicationInfo info = info(packageName);
        return info == null ? null : String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public String[] getApplicationStateList(boolean state) {
        List<String> names = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (info.enabled == state) {
                names.add(info.packageName);
            }
        }
        return names.toArray(new String[0]);
    }

    public long getApplicationTotalSize(String packageName) {
        ApplicationInfo info = info(packageName);
        return info == null || info.sourceDir == null ? -1 : new File(info.sourceDir).length();
    }

    public synchronized boolean installApplication(String apkPath, boolean installOnSDCard) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        installRequests.add(apkPath);
        return true;
    }

    public synchronized boolean uninstallApplication(String packageName, boolean keepData) {
        if (info(packageName) == null) {
            return false;
        }
        uninstallRequests.add(packageName);
        return true;
    }

    public boolean startApp(String packageName, String className) {
        Intent intent = className != null ? new Intent().setClassName(packageName, className)
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private ApplicationInfo info(String packageName) {
        try {
            return packageName == null ? null : context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private List<AppControlInfo> controlInfo(Collection<String> entries) {
        List<AppControlInfo> list = new ArrayList<>();
        if (!entries.isEmpty()) {
            AppControlInfo info = new AppControlInfo();
            info.adminPackageName = context.getPackageName();
            info.entries = new ArrayList<>(entries);
            list.add(info);
        }
        return list;
    }

    private static String[] array(Collection<String> values) {
        return values.toArray(new String[0]);
    }
}
