/*
 * Locks the device down by suspending apps and later restores them. disableAll, after a vibration,
 * collects launcher apps that are not hidden and appends them to the JSON list saved under
 * LockDownActiveApps. It then suspends every package in that saved list except this app and hides
 * the Play Store. enableAll unsuspends the saved list and unhides the Play Store. The saved list
 * is never cleared here, so each disableAll appends again and entries can repeat.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.DeprecationHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PackagerHelper {
    public static final String TAG = Constants.TAG_PREFFIX + "PH";
    private static final DevicePolicyManager manager;
    private static final ComponentName component;
    private static final PackageManager packageManager;
    static {
        manager = (DevicePolicyManager) ApplicationContext.getContext().
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        component = MDMDeviceAdminReceiver.
                getComponentName(ApplicationContext.getContext());
        packageManager = ApplicationContext.getContext().getPackageManager();
    }
    public static void enableAll()
    {
        Log.d(TAG, "### Enabling all application in AFW");
        vibrate();
        try
        {
            String disabledPackages = MDMWrapper.
                    getInstance().
                    getDB().
                    getString(Constants.Keys.LockDownActiveApps.toString(),"[]");

            JSONArray jsonArray = new JSONArray(disabledPackages);
            // An empty saved list skips the call entirely.
            if (jsonArray.length() > 0)
                manager.setPackagesSuspended(component, toStringList(jsonArray), false);

            // true unhides the Play Store, undoing the hide done by disableAll.
            enableApp("com.android.vending", true);
        }
        catch(Exception ex)
        {
            // Any failure, JSON parse errors included, is only logged, so the remaining steps of
            // the block are skipped silently.
            Log.d(TAG, "### Exception on Timer " + ex.getMessage());
        }
    }

    public static void disableAll()
    {
        Log.d(TAG, "### Disabling all application in AFW");
        vibrate();
        try
        {
            // Launcher apps minus those already hidden; this includes the Play Store entry that
            // findLauncherApps appends.
            ArrayList<String> packages = InventoryHelper.
                    findEnabledApps(
                            InventoryHelper.findLauncherApps(),
                            manager,
                            component);

            String disabledPackages = MDMWrapper.getInstance().getDB().getString(
                    Constants.Keys.LockDownActiveApps.toString(),
                    "[]");

            // append now for later enable
            JSONArray jsonArray = new JSONArray(disabledPackages);

            // append to the full list
            for( String p : packages)
                jsonArray.put(p);


            // save the complete list
            MDMWrapper.
                    getInstance().
                    getDB().
                    setString(
                            Constants.Keys.LockDownActiveApps.toString(),
                            jsonArray.toString());

            // and now we block all
            manager.setPackagesSuspended(component,
                    toStringList(jsonArray),
                    true);

            enableApp("com.android.vending", false);
        }
        catch(Exception ex)
        {
            Log.d(TAG, "### Exception on Timer " + ex.getMessage());
        }
    }

    /**
     * Copies the JSON strings into an array and drops any entry equal to this app's own package
     * name, ignoring case, so the agent never suspends itself. Example: ["a", own package, "b"]
     * gives {"a", "b"}.
     */
    private static String[] toStringList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            String t = jsonArray.getString(i);
            if (t.equalsIgnoreCase(ApplicationContext.getContext().getPackageName()))
                continue;
            list.add(t);
        }
        String[] arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            arr[i] = list.get(i);
        }
        return arr;
    }

    /**
     * Reads the ApplicationInfo through DeprecationHelper and branches on FLAG_INSTALLED. An
     * installed package is hidden or unhidden, with hidden = !value. An uninstalled one is
     * re-enabled as a system app and unhidden when value is true, or hidden when value is false.
     * NameNotFoundException propagates to the caller's catch.
     */
    private static void enableApp(String pack, boolean value) throws PackageManager.NameNotFoundException {
        ApplicationInfo inffo = DeprecationHelper.getUninstalled(pack, packageManager);
        boolean isInstalled = ((ApplicationInfo.FLAG_INSTALLED & inffo.flags) == ApplicationInfo.FLAG_INSTALLED);
        if (isInstalled)
        {
            manager.setApplicationHidden(component, pack, !value);
        }
        else
        {
            if (value) {
                manager.enableSystemApp(component, pack);
                manager.setApplicationHidden(component, pack, false);
            } else {
                manager.setApplicationHidden(component, pack, true);
            }
        }
    }

    private static void vibrate()
    {
        Vibrator vibe = (Vibrator) ApplicationContext.getContext().
                getSystemService(Context.VIBRATOR_SERVICE) ;
        // A fixed 500 ms pulse at the default amplitude gives feedback on each lock or unlock.
        vibe.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
