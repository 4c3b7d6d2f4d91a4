/*
 * Produces lists of package names for the lockdown and inventory code. Two collectors query the
 * PackageManager, one keeping only apps with a launch intent and one keeping every installed
 * package, and both append the Play Store package at the end. Two filters then split any such list
 * by the device-policy hidden state for a given admin component, so passing the same list to both
 * yields complementary subsets in input order.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class InventoryHelper {
    public static ArrayList<String> findLauncherApps()
    {
        ArrayList<String> packages = new ArrayList<>();
        PackageManager pm = ApplicationContext.getContext().getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(256);
        // A package is kept only when getLaunchIntentForPackage returns non-null, so packages with
        // no launchable activity are dropped.
        for (ApplicationInfo packageInfo : apps) {
            Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
            if (launchIntent != null)
                packages.add(packageInfo.packageName);
        }
        // Added unconditionally after the loop, so the Play Store package appears twice when it
        // also has a launch intent.
        packages.add("com.android.vending");
        return packages;
    }

    public static ArrayList<String> findAllApps()
    {
        ArrayList<String> packages = new ArrayList<>();
        PackageManager packageManager = ApplicationContext.getContext().getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(256);
        for ( PackageInfo packageInfo : packageInfos)
        {
            packages.add(packageInfo.packageName);
        }
        packages.add("com.android.vending");
        return packages;

    }
    public static ArrayList<String> findEnabledApps(
            ArrayList<String> listApps,
            DevicePolicyManager dpm,
            ComponentName deviceAdmin)
    {
        ArrayList<String> packages = new ArrayList<>();
        for(String pack : listApps)
        {
            // One isApplicationHidden call per entry, and the result keeps the input order.
            if (!dpm.isApplicationHidden(deviceAdmin, pack))
                packages.add(pack);
        }
        return packages;
    }

    public static ArrayList<String> findHiddenApps(ArrayList<String> listApps,
                                                   DevicePolicyManager dpm,
                                                   ComponentName deviceAdmin)
    {
        ArrayList<String> packages = new ArrayList<>();
        for(String pack : listApps)
        {
            if (dpm.isApplicationHidden(deviceAdmin, pack))
                packages.add(pack);
        }
        return packages;
    }
}
