/*
 * Turns the device into a single-app kiosk through Android device-owner policies, and can undo it.
 * apply reads its inputs from a Kiosk's params and writes each step's outcome into that same
 * Kiosk's results object, so the caller sees them through getResults. A failed step is recorded as
 * an "error:..." string instead of true, and the next step still runs. The steps run in a fixed
 * order: optional install, status bar, preferred home activity, lock-task packages, stay-awake
 * setting, then a launch of the home screen. remove works on its own and builds and returns a
 * fresh results object.
 */
package com.norvivel.mdm.android.client.thirdparty.norvivel;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.KioskHelper;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.filecommands.AppInstallationHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.LockTaskHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class COSU {

    private final static String TAG = Constants.TAG_PREFFIX + "COS";

    /**
     * andInstall asks for the APK at apkFilename to be installed first, and Release.VERBOSE forces
     * that install too. JSONException from writing results and InterruptedException from the
     * sleeps are not caught and reach the caller.
     */
    public static void apply(Kiosk kiosk, boolean andInstall, String apkFilename)
            throws JSONException, InterruptedException {
        AppLog.i(TAG, "COSU [begin]");
        JSONObject params = kiosk.getParams();
        JSONObject results = kiosk.getResults();

        Context context = ApplicationContext.getContext();
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminComponentName = MDMDeviceAdminReceiver.
                getComponentName(ApplicationContext.getContext());

        if (andInstall || Release.VERBOSE) {
            AppInstallationHelper.installAppUsingAFW(ApplicationContext.getContext(), apkFilename);
        }

        // Waits five seconds before changing any policy, whether or not an install happened.
        Thread.sleep(5000L);
        if (params.has("hideStatusBar")) {
            try {
                boolean result = mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName,
                        params.getBoolean("hideStatusBar"));
                results.put("hideStatusBar", result);
            } catch(Throwable e) {
                results.put("hideStatusBar", "error:" +e.getMessage());
            }
        }

        // The lock-task allowlist built here holds a single entry, the admin component's own
        // package; the loop below copies it into the array LockTaskHelper takes.
        ArrayList<String> list = new ArrayList<>();
        list.add(mAdminComponentName.getPackageName());

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The home activity defaults to kioskPackage plus ".MainActivity": with kioskPackage
        // "com.example.kiosk" and no kioskActivity, the component is
        // com.example.kiosk/com.example.kiosk.MainActivity. A missing kioskPackage becomes the
        // empty string.
        String kioskPackage = params.optString("kioskPackage");
        String kioskId =
                kioskPackage + ".MainActivity";
        AppLog.i(TAG, kioskPackage + " " + kioskId);
        ComponentName activity = new ComponentName(kioskPackage,
                params.optString("kioskActivity", kioskId));
        try {
            // Registers the kiosk activity as the persistent handler for MAIN/HOME/DEFAULT
            // intents, which the home launch at the end of apply resolves to.
            mDevicePolicyManager.addPersistentPreferredActivity(mAdminComponentName, filter, activity);
            results.put("addPersistentPreferredActivity", true);
        } catch (Throwable ee) {
            results.put("addPersistentPreferredActivity", "error:" + ee.getMessage());
        }

        String[] lockTasts = new String[list.size()];
        for(int i = 0; i< list.size(); i++) {
            lockTasts[i] = list.get(i);
        }

        try {
            LockTaskHelper.apply(mDevicePolicyManager, mAdminComponentName, lockTasts);
            results.put("lockTask", true);
        } catch(Throwable e) {
            results.put("lockTask", "error:" +e.getMessage());
            AppLog.w(TAG, e.getMessage(), e);
        }
        AppLog.i(TAG, "User restriction");

        // The value is the OR of the three plug types, 1 | 2 | 4 = 7, written as the string "7",
        // so the screen stays on while charging over AC, USB or wireless.
        if (params.optBoolean("alwaysOn")) {
            try {
                mDevicePolicyManager.setGlobalSetting(mAdminComponentName,
                        Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                        "" + (BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB
                                | BatteryManager.BATTERY_PLUGGED_WIRELESS)
                );
                results.put("alwaysOn", true);
            } catch (Throwable e) {
                results.put("alwaysOn", "error:" + e.getMessage());
            }
        }

        Log.i(TAG, "Always on");
        AppLog.i(TAG, "COSU [end]");
        // When nothing was installed, the kiosk app already on the device is sent an
        // updateConfiguration command instead.
        if (!andInstall) {
            JSONObject o = new JSONObject();
            o.put("command", "updateConfiguration");
            KioskHelper.notifyKioskApp(o);
        }
        // After a two-second pause this starts the HOME intent; FLAG_ACTIVITY_NEW_TASK is required
        // because the start comes from the application context rather than an activity. Failures
        // here are only logged.
        try {
            Thread.sleep(2000);
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationContext.getContext().startActivity(i);
        } catch(Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }


    /**
     * Any Throwable in the main steps becomes status "error" with its text in message; otherwise
     * status is "success". Steps in their own try blocks (the Samsung kiosk and preferred
     * activities) do not stop the rest.
     */
    public static JSONObject remove(String kioskId) {
        // this can be called even if there is no active kiosk
        JSONObject results = new JSONObject();
        try {
            // Deletes the stored v2 kiosk payload first, the same key Kiosk.executeV2 writes.
            MDMWrapper.getInstance().getDB().remove(
                    "kioskv2::" + Constants.Keys.RemotePayload.toString());

            AppLog.i(TAG, "Kiosk removal  [BEGIN]");
            try {
                // also remove samsung's kiosk
                if (KNOX.isSamsungDevice()) {
                    KNOX3.getKiosk().disableKioskMode();
                    SAFE.restorePreviousKiosk(ApplicationContext.getContext());
                }
            } catch(Throwable ee) {
                Log.e(TAG, ee.getMessage(), ee);
            }

            // An empty kioskId falls back to a fixed package name. kioskId is used as a package
            // name both for clearing preferred activities and for the uninstall.
            if (StringHelper.isEmpty(kioskId)) {
                kioskId = "com.norvivel.android.mdm.kiosk";
            }
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager)
                    ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mAdminComponentName = MDMDeviceAdminReceiver.
                    getComponentName(ApplicationContext.getContext());
            mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName, false);
            // Re-applies the lock-task package list currently registered for the admin component.
            LockTaskHelper.apply(mDevicePolicyManager, mAdminComponentName, mDevicePolicyManager.getLockTaskPackages(mAdminComponentName));
            try {
                mDevicePolicyManager.clearPackagePersistentPreferredActivities(mAdminComponentName, kioskId);
            } catch(Throwable ee) {
                try {
                    results.put("clearPackagePersistentPreferredActivities", "error:" + ee.getMessage());
                } catch(JSONException eee) {eee.printStackTrace();}
            }
            // These restrictions, and DISALLOW_SYSTEM_ERROR_DIALOGS below, are cleared whether or
            // not they were ever set.
            String[] restrictions = new String[]{
                    UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
                    UserManager.DISALLOW_ADJUST_VOLUME,
                    UserManager.DISALLOW_ADD_USER
            };

            for(String restriction: restrictions) {
                mDevicePolicyManager.clearUserRestriction(mAdminComponentName, restriction);
            }
            mDevicePolicyManager.clearUserRestriction(mAdminComponentName, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS);
            Log.i(TAG, "User restriction");

            // Uninstalls the kiosk package last, after the status bar, preferred activities and
            // restrictions have been released.
            AppInstallationHelper.uninstallAppUsingAFW(ApplicationContext.getContext(), kioskId);
            results.put("status", "success");
        } catch(Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
            UserLog.append(UserLog.Type.INFO, "Kiosk activation was not applied 2: " + e);

            try {
                results.put("status", "error");
                results.put("message", e.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            AppLog.i(TAG, "Kiosk activation v2 [ERROR]:" + e.getMessage());
        }
        return results;
    }
}
