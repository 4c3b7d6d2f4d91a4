/*
 * Fills a caller-supplied device JSON object with management state. fill always writes the
 * security patch level and, when readable, the account names. When AFWHelper.isNormalDevice is
 * false, it also reads Wi-Fi MAC addresses, camera policy and user restrictions through
 * DevicePolicyManager with this app's admin component. For COPE setups it repeats the camera and
 * restriction reads for the parent profile under "parentDevice". Most queries sit in their own try
 * block, so one failing read leaves the keys already written in place.
 */
package com.norvivel.mdm.android.client.helpers;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityManager;

import androidx.core.app.ActivityCompat;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

class AFWConfiguration {
    private static final String TAG = Constants.TAG_PREFFIX + "AFWC";
    private final Context context;

    public AFWConfiguration(Context context) {
        this.context = context;
    }

    /**
     * Only the security patch put can raise the declared JSONException; every later put sits
     * inside a catch of Throwable.
     */
    public void fill(JSONObject device) throws JSONException {
        device.put("securityPatch", Build.VERSION.SECURITY_PATCH);

        try {
            // The array is attached only after the loop finishes, so a failure omits "accounts"
            // entirely rather than writing a partial list.
            JSONArray accountsArray = new JSONArray();
            AccountManager am = AccountManager.get(ApplicationContext.getContext());
            android.accounts.Account[] accounts = am.getAccounts();
            for (android.accounts.Account account : accounts) {
                accountsArray.put(account.name);
            }
            device.put("accounts", accountsArray);
        } catch (Throwable ignored) {

        }
        // On normal devices the method stops after the patch level and accounts.
        if (!AFWHelper.isNormalDevice(context)) {
            try {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(context);
                try {
                    // A null MAC address leaves the "wifiMacAddress" key unset.
                    String macAddress = devicePolicyManager.getWifiMacAddress(componentName);
                    if (macAddress != null) {
                        device.put("wifiMacAddress", macAddress);
                    }
                } catch (Throwable ignored) {

                }
                try {
                    // Unlike the silent catches around it, failures in this Wi-Fi block are
                    // logged. Each failure still leaves the other keys unaffected.
                    ConnectivityManager connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo wifi = connection.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifi.isConnected()) {

                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // The randomized MAC is read only with fine location granted and on
                        // Android 12 (S) or newer, where getCallerConfiguredNetworks is available.
                        if (ActivityCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                List<WifiConfiguration> configuredNetworks = wifiManager.getCallerConfiguredNetworks();
                                // The SSID test looks at the current connection, not at each
                                // configured network. Every network with a randomized MAC
                                // overwrites the same key, so the last one in the list wins.
                                for (WifiConfiguration configuredNetwork : configuredNetworks) {
                                    if (wifiInfo != null && !StringUtil.isBlank(wifiInfo.getSSID())) {
                                        if (configuredNetwork.getRandomizedMacAddress() != null) {
                                            device.put("randomizedMacAddress", configuredNetwork.getRandomizedMacAddress().toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    AppLog.e(TAG, e.getMessage(), e);
                }
                try {
                    device.put("cameraDisabled", devicePolicyManager.getCameraDisabled(componentName));
                } catch (Throwable ignored) {

                }

                // Writes "userRestrictions" into the device object for the admin's own profile.
                addRestrictions(componentName, devicePolicyManager, device);
                if (AFWHelper.isCOPE()) {
                    // The parent instance makes the camera and restriction queries apply to the
                    // profile's parent user instead of the work profile.
                    DevicePolicyManager parent = devicePolicyManager.getParentProfileInstance(componentName);
                    JSONObject parentDevice = new JSONObject();
                    try {
                        parentDevice.put("cameraDisabled", parent.getCameraDisabled(componentName));
                    } catch (Throwable ignored) {

                    }
                    // parentDevice is attached before its restrictions are added. Later puts into
                    // it still appear under device, because the same object is referenced.
                    device.put("parentDevice", parentDevice);
                    addRestrictions(componentName, parent, parentDevice);
                }

            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Copies each restriction in the bundle as a string, for example true becomes "true" and a
     * null value becomes "NULL", under "userRestrictions". Any failure leaves that key absent.
     */
    private void addRestrictions(ComponentName componentName, DevicePolicyManager devicePolicyManager, JSONObject object) {
        try {
            JSONObject restrictions = new JSONObject();
            Bundle restrictionsBundle = devicePolicyManager.getUserRestrictions(componentName);
            for (String key : restrictionsBundle.keySet()) {
                // restriction values are usually booleans, so they are stringified
                String value = restrictionsBundle.get(key) != null ? String.valueOf(restrictionsBundle.get(key)) : "NULL";
                if (value == null) {
                    restrictions.put(key, "");
                } else {
                    restrictions.put(key, value);
                }
                AppLog.i(TAG, "restriction " + key + "=" + value);

            }
            object.put("userRestrictions", restrictions);
        } catch (Throwable ignored) {

        }
    }

    /**
     * Builds one entry per installed accessibility service, holding the info object as
     * "description" and the service's package name. An entry that throws is logged and skipped. A
     * null service list gives an empty array.
     */
    private JSONArray fillAccessibilityServices() {
        JSONArray accessibilityServices = new JSONArray();
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> serviceList = accessibilityManager.getInstalledAccessibilityServiceList();
        if (serviceList != null) {
            for (AccessibilityServiceInfo info : serviceList) {
                try {
                    JSONObject js = new JSONObject();
                    js.put("description", info);
                    js.put("package", info.getResolveInfo().serviceInfo.packageName);
                    accessibilityServices.put(js);
                } catch (Throwable e) {
                    AppLog.w(TAG, e.getMessage());
                }
            }
        }
        return accessibilityServices;
    }

}
