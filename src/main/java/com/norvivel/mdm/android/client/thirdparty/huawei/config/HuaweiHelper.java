/*
 * Static helpers that read Huawei device state into a JSON report and trigger device actions.
 * addDeviceConfigurations writes three sections, restrictionPolicy, exchangeAccountPolicy and
 * emailAccountPolicy, in that order. Each section catches its own Throwable and only logs it
 * through handle, so one failing section does not stop the others. reboot, enableUSB and powerOff
 * call the Huawei managers with no catch, so their exceptions reach the caller.
 * getDisallowedApplications returns a map whose values are all true.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;

import com.huawei.android.app.admin.DeviceApplicationManager;
import com.huawei.android.app.admin.DeviceControlManager;
import com.huawei.android.app.admin.DeviceRestrictionManager;
import com.huawei.android.app.admin.DeviceSettingsManager;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "HH";

    /**
     * The outer catch handles only what escapes the per-section handlers, for example a failure in
     * the debug log call.
     */
    public static void addDeviceConfigurations(JSONCursor jsonCursor) {
        try {

            AppLog.d(TAG, "Adding device configuration");

            addRestrictionPolicyConfiguration(jsonCursor);
            addExchangeAccountPolicy(jsonCursor);
            addEmailAccountPolicy(jsonCursor);
        } catch (Throwable tex) {
            handle(tex);
        }
    }

    private static void addEmailAccountPolicy(JSONCursor jsonCursor) {
        try {
            JSONObject jo = new JSONObject();
            // The email section always carries an empty accounts array; no accounts are read for
            // it.
            jo.put("accounts", new JSONArray());
            jsonCursor.put("emailAccountPolicy", jo);
        } catch (Throwable tex) {
            handle(tex);
        }
    }

    private static void addExchangeAccountPolicy(JSONCursor jsonCursor) {
        try {
            AppLog.i(TAG, "adding Huawei Exchange accounts");
            JSONArray accounts = new JSONArray();
            JSONObject jo = new JSONObject();
            AccountManager manager = AccountManager.get(ApplicationContext.getContext());
            // AccountManager.getAccounts returns accounts of every type visible to this app, so
            // the Exchange section lists all of them along with each one's type.
            Account[] list = manager.getAccounts();
            AppLog.i(TAG, list.length + " accounts");
            for (Account account : list) {
                accounts.put(HuaweiHelper.toJSON(account));
            }

            jo.put("accounts", accounts);
            jsonCursor.put("exchangeAccountPolicy", jo);
        } catch (Throwable tex) {
            handle(tex);
        }
    }

    /**
     * Zero values are left out, not written: inc(jo, "n", 0L) leaves key "n" absent, while 5L
     * stores 5.
     */
    private static void inc(JSONObject jo, String n, long v) {
        if (v == 0) {
            return;
        }
        try {
            jo.put(n, v);
        } catch (JSONException jex) {
            handle(jex);
        }
    }

    private static void inc(JSONObject jo, String n, int v) {
        if (v == 0) {
            return;
        }
        try {
            jo.put(n, v);
        } catch (JSONException jex) {
            handle(jex);
        }
    }

    /**
     * Null and empty strings are both omitted, so an account with an empty name and type yields an
     * empty JSON object.
     */
    private static void inc(JSONObject jo, String n, String v) {
        if (v == null) {
            return;
        }
        if (v.length() == 0) {
            return;
        }
        try {
            jo.put(n, v);
        } catch (JSONException jex) {
            handle(jex);
        }
    }

    private static JSONObject toJSON(Account account) {
        JSONObject jo = new JSONObject();
        // mDisplayName, type
        inc(jo, "mDisplayName", account.name);
        inc(jo, "type", account.type);
        return jo;
    }

    private static void addRestrictionPolicyConfiguration(JSONCursor jsonCursor) {
        try {
            Context context = ApplicationContext.getContext();
            ComponentName componentName = new ComponentName(context, MDMDeviceAdminReceiver.class);
            DeviceSettingsManager dsm = new DeviceSettingsManager();

            JSONObject jo = new JSONObject();
            // Stores the negation of the manager's isRestoreFactoryDisabled result under this key.
            jo.put("isFactoryResetAllowed", !dsm.isRestoreFactoryDisabled(componentName));
            jsonCursor.put("restrictionPolicy", jo);
        } catch (Throwable tex) {
            handle(tex);
        }
    }

    /**
     * Only the message is logged, with no stack trace; a Throwable with no message logs
     * "Throwable:null".
     */
    private static void handle (Throwable tex) {
        AppLog.w(TAG,"Throwable:" + tex.getMessage());
    }

    /**
     * Needs the app to be the active device admin for this component; failures from the manager
     * are not caught here.
     */
    public static void reboot(Context context) {
        ComponentName componentName = new ComponentName(context, MDMDeviceAdminReceiver.class);
        DeviceControlManager dcm = new DeviceControlManager();
        dcm.rebootDevice(componentName);
    }

    public static void enableUSB(boolean b) {
        ComponentName componentName = new ComponentName(ApplicationContext.getContext(), MDMDeviceAdminReceiver.class);
        DeviceRestrictionManager drm = new DeviceRestrictionManager();
        // The flag is inverted for the manager: enableUSB(true) calls setUSBDataDisabled with
        // false.
        drm.setUSBDataDisabled(componentName, !b);
    }

    public static void powerOff() {
        ComponentName componentName = new ComponentName(ApplicationContext.getContext(), MDMDeviceAdminReceiver.class);
        DeviceControlManager dcm = new DeviceControlManager();
        dcm.shutdownDevice(componentName);
    }

    public static HashMap<String, Boolean> getDisallowedApplications() {
        HashMap<String, Boolean> list = new HashMap<>();
        try {
            MDMDeviceInfo deviceInfo = new MDMDeviceInfo(ApplicationContext.getContext());
            // The manufacturer check is case-insensitive. A null manufacturer throws here, and
            // that is swallowed below.
            if (deviceInfo.getManufacturer().equalsIgnoreCase("huawei")) {
                ComponentName admin = new ComponentName(ApplicationContext.getContext(), MDMDeviceAdminReceiver.class);
                DeviceApplicationManager applicationManager = new DeviceApplicationManager();
                // A null list leaves the map empty; each listed package maps to true, and
                // duplicate names collapse into one key.
                List<String> disallowed = applicationManager.getDisallowedRunningApp(admin);
                if (disallowed != null) {
                    for (String app : disallowed) {
                        list.put(app, true);
                    }
                }
            }
        } catch (Throwable tex) {

        }
        // The map is empty on non-Huawei devices, for a null list, or when a Throwable is raised
        // before any entry is added.
        return list;
    }
}
