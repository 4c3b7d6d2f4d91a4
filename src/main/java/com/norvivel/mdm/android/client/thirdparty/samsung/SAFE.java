package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.data.ApnSetting;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.deviceinfo.SimChangeInfo;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.ActivationInfo;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiControlInfo;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.UpdateHelper;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.AppManager;
import com.norvivel.mdm.android.client.base.tools.InstallWaitTimeoutException;
import com.norvivel.mdm.android.client.base.tools.InvalidPackageException;
import com.norvivel.mdm.android.client.base.tools.NonMarketAppException;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.filecommands.InstallationPayload;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.AsyncOperation;
import com.norvivel.mdm.android.client.thirdparty.AsyncOperationsHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.UserCertificateHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.huawei.config.HuaweiHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.AppPermissionControlInfo;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.MiscPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points that read and change device policy through the Knox enterprise API. Almost
 * every method catches and logs its own errors, so callers get a missing value, null or false
 * instead of an exception, unless a throws clause says otherwise.
 */
public class SAFE {
    private static final String TAG = Constants.TAG_PREFFIX + "SAFE";

    /**
     * Handles pending power-off and reboot requests stored as flags. Only a flag value above zero
     * triggers an action. Power-off is checked first, so when both flags are set the reboot only
     * runs if powering off returned without switching the device off.
     */
    public static void verify(Context context) {
        if (MDMWrapper.getFlag(context, "POWER_OFF_FLAG") > 0) {
            // The flag is cleared before acting. Once the device goes down, no code after the call
            // runs, so clearing it afterwards would repeat the action on the next verify.
            MDMWrapper.removeFlag("POWER_OFF_FLAG", context);
            AppLog.d(TAG, "==============> POWERING OFF");
            powerOff(context);
        }
        if (MDMWrapper.getFlag(context, "REBOOT_FLAG") > 0) {
            // Cleared before rebooting for the same reason as the power-off flag.
            MDMWrapper.removeFlag("REBOOT_FLAG", context);
            AppLog.d(TAG, "==============> REBOOTING");
            reboot(context);
        }
    }

    /**
     * Chooses the power-off call by manufacturer string. The "samsung" match is case-sensitive and
     * the "huawei" match is not. Any other manufacturer does nothing, yet the success line is
     * still logged. A null manufacturer throws on equals and is swallowed by the catch.
     */
    private static void powerOff(Context context) {
        try {
            MDMDeviceInfo info = new MDMDeviceInfo(context);
            String manufacturer = info.getManufacturer();
            if (manufacturer.equals("samsung")) {
                KNOX3.powerOffDevice();
            }
            else if (manufacturer.equalsIgnoreCase("huawei")) {
                HuaweiHelper.powerOff();
            }
            AppLog.d(TAG, "==============> POWERING OFF OK");
        } catch (Throwable ex) {
           ex.printStackTrace();
        }
    }

    /**
     * Reboots through the Knox password policy, passing "MDM" as the reason. Failures are only
     * logged, so a caller cannot tell whether the reboot was requested.
     */
    public static void reboot(Context context) {
        try {
            KNOX.getEnteprisePolicy(context).getPasswordPolicy().reboot("MDM");
            AppLog.i(TAG, "==============> Rebooted OK ");
        }
        catch(Exception e)
        {
            AppLog.e(TAG, e.getMessage(), e);
        }
        catch(Throwable e)
        {
            AppLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Unlike most methods here, this one lets exceptions from the policy lookup or the install
     * escape. It returns whatever installApplication reports.
     */
    public static boolean installApplication(Context context, String localFile, boolean update) {
        AppLog.w(TAG, "installApplication: localFile:"+localFile);
        return KNOX.getEnteprisePolicy(context).getApplicationPolicy().installApplication(localFile, update);
     }

    /**
     * License errors are logged as warnings and never reach the caller.
     */
    public static void activateLicense(Context context, String licenseKey)
    {
        try
        {
            SafeCompatibilityLayer.activateLicense(context, licenseKey);
        }
        catch(Exception e)
        {
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * Appends one JSON section per policy area to retVal. Each add* method catches its own errors,
     * so a failing area leaves out only its own key. The outer catch covers failures that happen
     * before any section is built, such as getting the manager.
     */
    public static void addDeviceConfigurations(JSONCursor retVal, Context context)
    {
        try
        {
            AppLog.d(TAG, "Adding device configuration [BEGIN]");
            // The manager comes from the application context, while the user, kiosk, password and
            // security sections use the context that was passed in.
            EnterpriseDeviceManager edm = KNOX.getEnteprisePolicy(ApplicationContext.getContext());
            addLocationPolicy(retVal, edm);
            addBrowserPolicy(retVal, edm);
            addMiscPolicy(retVal, edm);
            addUserPolicy(retVal, context);
            addApplicationPermissionControlPolicyConfiguration(retVal, edm);
            addApplicationPolicy(retVal, edm);
            // A missing FirstConnection value reads as -1. Until a value of zero or more is
            // stored, only the six sections above are reported and everything below is skipped.
            if (MDMWrapper.getInstance().sharedStorage.getLong(Constants.Keys.FirstConnection.toString(), -1) >= 0) {
                addExchangeAccountPolicy(retVal, edm);
                addEmailAccountPolicy(retVal, edm);
                addKioskConfiguration(retVal, context);
                addPasswordPolicyConfiguration(retVal, edm, context);
                addPhoneRestrictionPolicyConfiguration(retVal, edm);
                addRestrictionPolicyConfiguration(retVal, edm);
                addRoamingPolicyConfiguration(retVal, edm);
                addSecurityPolicyConfiguration(retVal, edm, context);
                addVpnPolicy(retVal, edm);
                addWifiPolicy(retVal, edm);
                addLogManager(retVal);
                addLSO(retVal);
                addLicense(retVal);
            } else {
                AppLog.i(TAG, "Skipping device configuration the first time...");
            }
        }
        catch(SecurityException se)
        {
            AppLog.w(TAG, "Exception not controlled (1)");
            handle(se);
        }
        catch(Throwable ex)
        {
            AppLog.w(TAG, "Exception not controlled (2)");
            handle(ex);
        }
        finally
        {
            AppLog.d(TAG, "Adding device configuration [END]");
        }
    }

    /**
     * Each getter has its own try, so one throwing leaves the other fields in place. Only the last
     * getter logs its failure. The userPolicy object is added even if every getter failed and it
     * is empty.
     */
    private static void addUserPolicy(JSONCursor retVal, Context context) {
        try
        {
            MultiUserManager userManager = KNOX3.getMultiUser();
            JSONObject userPolicy = new JSONObject();
            try {
                userPolicy.put("isUserCreationAllowed", userManager.isUserCreationAllowed());
            } catch (Throwable e) {
            }
            try {
                userPolicy.put("isUserRemovalAllowed", userManager.isUserRemovalAllowed());
            } catch (Throwable e) {
            }
            try {
                userPolicy.put("multipleUsersAllowed", userManager.multipleUsersAllowed());

            } catch (Throwable e) {
            }
            try {
                userPolicy.put("multipleUsersSupported", userManager.multipleUsersSupported());

            } catch (Throwable e) {
                AppLog.w(TAG, "warn:multipleUsersSupported=>"+e.getMessage());
            }
            retVal.put("userPolicy", userPolicy);
        }
        catch(SecurityException se)
        {
            handle(se);
        }
        catch(Throwable ex)
        {
            handle(ex);
        }
    }

    /**
     * All getters share one try, so any single failure drops the whole browserPolicy section.
     */
    private static void addBrowserPolicy(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            BrowserPolicy browserPolicy = edm.getBrowserPolicy();
            JSONObject browserPolicyJSON = new JSONObject();
            browserPolicyJSON.put("autoFillSetting", browserPolicy.getAutoFillSetting());
            browserPolicyJSON.put("cookiesSetting", browserPolicy.getCookiesSetting());
            browserPolicyJSON.put("httpProxy", browserPolicy.getHttpProxy());
            browserPolicyJSON.put("javaScriptSetting", browserPolicy.getJavaScriptSetting());
            browserPolicyJSON.put("popupsSetting", browserPolicy.getPopupsSetting());
            browserPolicyJSON.put("forceFraudWarning", browserPolicy.getForceFraudWarningSetting());
            retVal.put("browserPolicy", browserPolicyJSON);
        }
        catch(SecurityException se)
        {
            handle(se);
        }
        catch(Throwable ex)
        {
            handle(ex);
        }
    }

    /**
     * Reports the last SIM change and the lock screen string. The simChangeInfo key is only
     * present when a change is recorded, and each SIM side is only present when its info is
     * non-null.
     */
    private static void addMiscPolicy(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            MiscPolicy miscPolicy = KNOX3.getMiscPolicy();
            JSONObject miscPolicyJSON = new JSONObject();
            SimChangeInfo simChangeInfo = miscPolicy.getLastSimChangeInfo();
            if (simChangeInfo != null) {
                JSONObject data = new JSONObject();
                // JSONObject.put keeps a reference, so the fields filled into data after this line
                // still appear in the output.
                miscPolicyJSON.put("simChangeInfo", data);
                data.put("changeTime", simChangeInfo.changeTime);
                if (simChangeInfo.previousSimInfo != null) {
                    JSONObject prev = new JSONObject();
                    prev.put("countryIso", simChangeInfo.previousSimInfo.countryIso);
                    prev.put("operator", simChangeInfo.previousSimInfo.operator);
                    prev.put("operatorName", simChangeInfo.previousSimInfo.operatorName);
                    prev.put("phoneNumber", simChangeInfo.previousSimInfo.phoneNumber);
                    prev.put("serialNumber", simChangeInfo.previousSimInfo.serialNumber);
                    data.put("previousSim", prev);
                }
                if (simChangeInfo.currentSimInfo != null) {
                    JSONObject prev = new JSONObject();
                    // Attached before it is filled; this works because the reference is stored, as
                    // with data above.
                    data.put("currentSim", prev);
                    prev.put("countryIso", simChangeInfo.currentSimInfo.countryIso);
                    prev.put("operator", simChangeInfo.currentSimInfo.operator);
                    prev.put("operatorName", simChangeInfo.currentSimInfo.operatorName);
                    prev.put("phoneNumber", simChangeInfo.currentSimInfo.phoneNumber);
                    prev.put("serialNumber", simChangeInfo.currentSimInfo.serialNumber);
                }
            }
            miscPolicyJSON.put("currentLockScreenString", miscPolicy.getCurrentLockScreenString());
            retVal.put("miscPolicy", miscPolicyJSON);
        }
        catch(SecurityException se)
        {
            handle(se);
        }
        catch(Throwable ex)
        {
            handle(ex);
        }
    }

    /**
     * Lists device email accounts and then appends container accounts to the same array. A null
     * account list gives an empty array rather than a missing key.
     */
    private static void addEmailAccountPolicy(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            EmailAccountPolicy emailAccountPolicy = edm.getEmailAccountPolicy();
            JSONObject poJSON = new JSONObject();
            JSONArray accJSON = new JSONArray();
            Account[] accounts = emailAccountPolicy.getAllEmailAccounts();
            if (accounts != null) {
                for (Account account : accounts) {
                    accJSON.put(toJSON(account));
                }
            }
            // The array is already attached here, and the container accounts added below still
            // show up because the JSON holds a reference to it.
            poJSON.put("accounts", accJSON);
            // Runs in its own try, so a container failure keeps the device accounts in the report.
            try {
                if (KNOX3.hasKnoxContainer()) {
                    KnoxCompatibilityLayer.addEmailAccounts(accJSON);
                }
            } catch (Throwable ex) {
                handle(ex);
            }
            retVal.put("emailAccountPolicy", poJSON);
        } catch(SecurityException se) {
            handle(se);
        } catch(Throwable ex) {
            handle(ex);
        }
    }

    /**
     * Each provider state is stored as a string through the "" + concatenation. A null provider
     * list gives an empty providers array.
     */
    private static void addLocationPolicy(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            LocationPolicy locationPolicy = edm.getLocationPolicy();
            JSONObject locationPolicyJSON = new JSONObject();
            JSONArray locationProviders = new JSONArray();
            List<String> allProviders = locationPolicy.getAllLocationProviders();
            if (allProviders != null) {
                for (String s : allProviders) {
                    JSONObject providerInfo = new JSONObject();
                    providerInfo.put("provider", s);
                    providerInfo.put("state", "" + locationPolicy.getLocationProviderState(s));
                    locationProviders.put(providerInfo);
                }
            }
            locationPolicyJSON.put("providers", locationProviders);
            locationPolicyJSON.put("gpsStateChangeAllowed", locationPolicy.isGPSStateChangeAllowed());
            retVal.put("locationPolicy", locationPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * The device-level lookup has its own try, so container accounts can still be reported when it
     * fails. In that case deviceId is left out and the array holds only container accounts.
     */
    private static void addExchangeAccountPolicy(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            JSONArray out = new JSONArray();
            JSONObject accounts = new JSONObject();
            try {
                ExchangeAccountPolicy exchangeAccountPolicy = edm.getExchangeAccountPolicy();
                final String id = exchangeAccountPolicy.getDeviceId();
                AppLog.d(TAG, "Adding SAFE exchange accounts:"+id);
                accounts.put("deviceId", id);
                Account[] accList = exchangeAccountPolicy.getAllEASAccounts();
                if (accList != null) {
                    for (Account acc : accList) {
                        JSONObject accJSON = toJSON(acc);
                        out.put(accJSON);
                    }
                }
            } catch (Throwable e) {
                handle(e);
            }
            // Container accounts are only added on a normal device, and only when a container
            // exists.
            if (AFWHelper.isNormalDevice(ApplicationContext.getContext())) {
                try {
                    if (KNOX3.hasKnoxContainer()) {
                        AppLog.d(TAG, "Adding KNOX exchange accounts");
                        KnoxCompatibilityLayer.addExchangeAccounts(out);
                    }
                } catch (Throwable ex) {
                    handle(ex);
                }
            }
            accounts.put("accounts", out);
            retVal.put("exchangeAccountPolicy", accounts);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * Every getter is isolated, so a failure drops only its own key. At the end, only the last
     * caught exception is logged. It is prefixed with currentStep, which ends up equal to the
     * number of failed getters. For example, if the first and third getters fail, the log reads "2
     * " followed by the third message.
     */
    private static void addApplicationPolicy(JSONCursor retVal, EnterpriseDeviceManager edm) {
        Throwable ex = null;
        int currentStep = 0;
        try {
            ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();

            JSONObject applicationPolicyJSON = new JSONObject();
            // Set to 1 in advance and reset to 0 only when the first getter succeeds. If the first
            // getter fails, it already counts as one failure.
            currentStep++;
            try {
                applicationPolicyJSON.put("applicationInstallationMode", applicationPolicy.getApplicationInstallationMode());
                currentStep = 0;
            } catch (Throwable e) {
                ex = e;
            }
            try {
                applicationPolicyJSON.put("applicationNotificationMode", applicationPolicy.getApplicationNotificationMode());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                applicationPolicyJSON.put("applicationUninstallationMode", applicationPolicy.getApplicationUninstallationMode());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                addApps(applicationPolicyJSON, "getAppPackageNamesAllBlackLists", applicationPolicy.getAppPackageNamesAllBlackLists());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }

            try {
                addApps(applicationPolicyJSON, "getAppPackageNamesAllWhiteLists", applicationPolicy.getAppPackageNamesAllWhiteLists());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                addApps(applicationPolicyJSON, "getAppPermissionsAllBlackLists", applicationPolicy.getAppPermissionsAllBlackLists());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                addApps(applicationPolicyJSON, "getAppSignaturesAllBlackLists", applicationPolicy.getAppSignaturesAllBlackLists());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "appPermissionsBlackList", applicationPolicy.getAppPermissionsBlackList());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "applicationStateList", applicationPolicy.getApplicationStateList(false));

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "appSignaturesBlackList", applicationPolicy.getAppSignaturesBlackList());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "packagesFromForceStopBlackList", applicationPolicy.getPackagesFromForceStopBlackList());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "packagesFromForceStopWhiteList", applicationPolicy.getPackagesFromForceStopWhiteList());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "packagesFromForceStopWhiteList", applicationPolicy.getPackagesFromForceStopWhiteList());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "packagesFromNotificationWhiteList", applicationPolicy.getPackagesFromNotificationWhiteList());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "packagesFromWidgetBlackList", applicationPolicy.getPackagesFromWidgetBlackList());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                add(applicationPolicyJSON, "packagesFromWidgetWhiteList", applicationPolicy.getPackagesFromWidgetWhiteList());

            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
            try {
                retVal.put("applicationPolicy", applicationPolicyJSON);
            } catch (Throwable e) {
                currentStep++;
                ex = e;
            }
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable loc) {
            handle(loc);
        } finally {
            if (ex != null) {
                AppLog.w(TAG, currentStep + " " + ex.getMessage());
            }
        }
    }

    /**
     * Adds the list under name only when it has entries. A null or empty list leaves the key out
     * entirely, not as an empty array, so readers must treat a missing key as empty.
     */
    private static void addApps(JSONObject obj, String name, List<AppControlInfo> appControlInfoList) {
        if (appControlInfoList == null) return;
        try {
            if (appControlInfoList.size() == 0) {
                return;
            }
            JSONArray ret = new JSONArray();
            for (AppControlInfo info : appControlInfoList) {
                ret.put(toJSON(info));
            }
            obj.put(name, ret);
        } catch (Exception ex) {
            handle(ex);
        }
    }

    /**
     * Same rule as addApps: a null or empty array leaves the key out.
     */
    private static void add(JSONObject obj, String name, String[] list) {

        if (list == null) return;
        try {
            if (list.length == 0) {
                return;
            }
            JSONArray ret = new JSONArray();
            for (String s : list) {
                ret.put(s);
            }

            obj.put(name, ret);
        } catch (Exception ex) {
            handle(ex);
        }
    }

    /**
     * List variant of the array overload, with the same omission rule for null or empty input.
     */
    private static void add(JSONObject obj, String name, List<String> list) {
        if (list == null) return;
        try {
            if (list.size() == 0) {
                return;
            }
            JSONArray ret = new JSONArray();
            for (String s : list) {
                ret.put(s);
            }
            obj.put(name, ret);
        } catch (Exception ex) {
            handle(ex);
        }

    }

    /**
     * Public catch-all logger. The stack trace is included only when Release.VERBOSE is set.
     */
    public static void handle(Throwable ex) {
        if (Release.VERBOSE) {
            AppLog.w(TAG, "Throwable:" + ex.getMessage(), ex);
        } else {
            AppLog.w(TAG, "Throwable:" + ex.getMessage());
        }
    }

    /**
     * A more specific overload. Java picks it at compile time whenever the argument is declared as
     * SecurityException, which is why every policy method catches that type separately.
     */
    private static void handle(SecurityException ex) {
        if (Release.VERBOSE) {
            AppLog.w(TAG, "SecurityException:" + ex.getMessage());
        } else {
            AppLog.w(TAG, "SecurityException:" + ex.getMessage());
        }
    }

    /**
     * In a work profile, blockedNetworks is still written, but as an empty array. The SSID profile
     * list, SSID restriction and access point setting are only read when MDM.WP() is false.
     */
    private static void addWifiPolicy(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            WifiPolicy wifiPolicy = edm.getWifiPolicy();
            JSONObject wifiPolicyJSON = new JSONObject();

            wifiPolicyJSON.put("allowUserPolicyChanges", wifiPolicy.getAllowUserPolicyChanges());
            wifiPolicyJSON.put("allowUserProfiles", wifiPolicy.getAllowUserProfiles(false));
            JSONArray networks = new JSONArray();
            if (!AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                for (String s : wifiPolicy.getBlockedNetworks()) {
                    networks.put(s);
                }
            }
            wifiPolicyJSON.put("blockedNetworks", networks);
            wifiPolicyJSON.put("minimumRequiredSecurity", wifiPolicy.getMinimumRequiredSecurity());
            if (!MDM.WP()) {
                JSONArray nets = new JSONArray();
                for (String s : wifiPolicy.getNetworkSSIDList()) {
                    try {
                        // Each SSID profile is read in its own try, so one unreadable profile is
                        // skipped without losing the rest of the list.
                        WifiAdminProfile wifiData = wifiPolicy.getWifiProfile(s);
                        if (wifiData != null) {
                            nets.put(toJSON(wifiData));
                        }
                    } catch (Exception e) {
                    }
                }
                wifiPolicyJSON.put("networkSSIDList", nets);
            }
            wifiPolicyJSON.put("passwordHidden", wifiPolicy.getPasswordHidden());
            wifiPolicyJSON.put("promptCredentialsEnabled", wifiPolicy.getPromptCredentialsEnabled());
            wifiPolicyJSON.put("isWifiApSettingUserModificationAllowed", wifiPolicy.isWifiApSettingUserModificationAllowed());
            wifiPolicyJSON.put("isWifiStateChangeAllowed", wifiPolicy.isWifiStateChangeAllowed());
            if (!MDM.WP()) {
                wifiPolicyJSON.put("isWifiSsidRestrictionActive", wifiPolicy.isWifiSsidRestrictionActive());
                wifiPolicyJSON.put("ApSetting", toJSON(wifiPolicy.getWifiApSetting()));
                {
                    JSONArray ip2 = new JSONArray();
                    // A null black or white list gives an empty array under its key.
                    if (wifiPolicy.getWifiSsidsFromBlackLists() != null) {
                        for (WifiControlInfo wi : wifiPolicy.getWifiSsidsFromBlackLists()) {
                            ip2.put(toJSON(wi));
                        }
                    }
                    wifiPolicyJSON.put("wifiSsidsFromBlackLists", ip2);
                    ip2 = new JSONArray();
                    if (wifiPolicy.getWifiSsidsFromWhiteLists() != null) {
                        for (WifiControlInfo wi : wifiPolicy.getWifiSsidsFromWhiteLists()) {
                            ip2.put(toJSON(wi));
                        }
                    }
                    wifiPolicyJSON.put("wifiSsidsFromWhiteLists", ip2);
                }
            }
            retVal.put("wifiPolicy", wifiPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * The section content comes entirely from LogManagerHelper. Any throw leaves out the logPolicy
     * key.
     */
    private static void addLogManager(JSONCursor retVal) {
        try {
            JSONObject logPolicyJSON = LogManagerHelper.addDeviceConfiguration();
            retVal.put("logPolicy", logPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * Same pattern as addLogManager, stored under "lso".
     */
    private static void addLSO(JSONCursor retVal) {
        try {
            JSONObject logPolicyJSON = ScreenOverlayhelper.addDeviceConfiguration();
            retVal.put("lso", logPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }


    /**
     * Adds licenseInfo only when activation info exists. Inside it, each field is present only
     * when non-null.
     */
    private static void addLicense(JSONCursor retVal) {
        try {
            ActivationInfo activationInfo = KnoxEnterpriseLicenseManager.getInstance(ApplicationContext.getContext()).getLicenseActivationInfo();
            final JSONObject logPolicyJSON = new JSONObject();
            if (activationInfo != null) {
                if (activationInfo.getActivationDate() != null) {
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    // Minute precision in UTC, so seconds are dropped. The quoted T and Z are
                    // literal letters, and the Z is accurate only because the zone is set to UTC
                    // on the next line.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
                    df.setTimeZone(tz);
                    logPolicyJSON.put("activationDate", df.format(activationInfo.getActivationDate()));
                }
                if (activationInfo.getPackageName() != null) {
                    logPolicyJSON.put("packageName", activationInfo.getPackageName());
                }
                if (activationInfo.getState() != null) {
                    logPolicyJSON.put("state", activationInfo.getState());
                }
                if (activationInfo.getMaskedLicenseKey() != null) {
                    logPolicyJSON.put("maskedLicenseKey", activationInfo.getMaskedLicenseKey());
                }
                retVal.put("licenseInfo", logPolicyJSON);
            }
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }


    /**
     * In a work profile the vpnPolicy key is omitted entirely. This differs from wifi, where an
     * empty array is still written.
     */
    private static void addVpnPolicy(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                return;
            }
            VpnPolicy vpnPolicy = edm.getVpnPolicy();
            JSONObject vpnPolicyJSON = new JSONObject();
            JSONArray settings = new JSONArray();
            if (vpnPolicy.getVpnList() != null) {
                for (String vpn : vpnPolicy.getVpnList()) {
                    settings.put(toJSON(vpn, vpnPolicy));
                }
            }
            vpnPolicyJSON.put("settings", settings);
            retVal.put("vpnPolicy", vpnPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * All getters share one try, so any single failure drops the whole restrictionPolicy section.
     */
    private static void addRestrictionPolicyConfiguration(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            RestrictionPolicy rp = edm.getRestrictionPolicy();
            JSONObject restrictionPolicyJSON = new JSONObject();
            restrictionPolicyJSON.put("isBackupAllowed", rp.isBackupAllowed(false));
            restrictionPolicyJSON.put("isBluetoothEnabled", rp.isBluetoothEnabled(false));
            restrictionPolicyJSON.put("isBluetoothTetheringEnabled", rp.isBluetoothTetheringEnabled());
            restrictionPolicyJSON.put("isCameraEnabled", rp.isCameraEnabled(false));
            restrictionPolicyJSON.put("isCellularDataAllowed", rp.isCellularDataAllowed());
            restrictionPolicyJSON.put("isClipboardAllowed", rp.isClipboardAllowed(false));
            restrictionPolicyJSON.put("isFactoryResetAllowed", rp.isFactoryResetAllowed());
            restrictionPolicyJSON.put("isGoogleCrashReportAllowed", rp.isGoogleCrashReportAllowed());
            restrictionPolicyJSON.put("isHomeKeyEnabled", rp.isHomeKeyEnabled());
            restrictionPolicyJSON.put("isMicrophoneEnabled", rp.isMicrophoneEnabled(false));
            restrictionPolicyJSON.put("isMockLocationEnabled", rp.isMockLocationEnabled());
            restrictionPolicyJSON.put("isNonMarketAppAllowed", rp.isNonMarketAppAllowed());
            restrictionPolicyJSON.put("isOTAUpgradeAllowed", rp.isOTAUpgradeAllowed());
            restrictionPolicyJSON.put("isPowerOffAllowed", rp.isPowerOffAllowed());
            restrictionPolicyJSON.put("isScreenCaptureEnabled", rp.isScreenCaptureEnabled(false));
            restrictionPolicyJSON.put("isSdCardEnabled", rp.isSdCardEnabled());
            restrictionPolicyJSON.put("isSDCardWriteAllowed", rp.isSDCardWriteAllowed());
            restrictionPolicyJSON.put("isSettingsChangesAllowed", rp.isSettingsChangesAllowed(false));
            restrictionPolicyJSON.put("isStatusBarExpansionAllowed", rp.isStatusBarExpansionAllowed());
            restrictionPolicyJSON.put("isTetheringEnabled", rp.isTetheringEnabled());
            restrictionPolicyJSON.put("isUsbDebuggingEnabled", rp.isUsbDebuggingEnabled());
            restrictionPolicyJSON.put("isUsbMediaPlayerAvailable", rp.isUsbMediaPlayerAvailable(false));
            restrictionPolicyJSON.put("isUsbTetheringEnabled", rp.isUsbTetheringEnabled());
            restrictionPolicyJSON.put("isVpnAllowed", rp.isVpnAllowed());
            restrictionPolicyJSON.put("isWallpaperChangeAllowed", rp.isWallpaperChangeAllowed());
            restrictionPolicyJSON.put("isWiFiEnabled", rp.isWiFiEnabled(false));
            restrictionPolicyJSON.put("isWifiTetheringEnabled", rp.isWifiTetheringEnabled());
            retVal.put("restrictionPolicy", restrictionPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * Each getter or getter group has its own try. Within a group, a throw keeps the keys already
     * written and skips the rest of that group.
     */
    private static void addPhoneRestrictionPolicyConfiguration(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            PhoneRestrictionPolicy phone = edm.getPhoneRestrictionPolicy();
            JSONObject phoneRestrictionPolicyJSON = new JSONObject();
            try {
                phoneRestrictionPolicyJSON.put("getDataCallLimitEnabled", phone.getDataCallLimitEnabled());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getDisclaimerText", phone.getDisclaimerText());
            } catch (Throwable e) {
            }
            try {
                // Both calls share one try, so if the second one throws, the first key remains.
                phoneRestrictionPolicyJSON.put("getEmergencyCallOnly", phone.getEmergencyCallOnly(false));
                phoneRestrictionPolicyJSON.put("getEmergencyCallOnlyAllAdmins", phone.getEmergencyCallOnly(true));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getIncomingCallExceptionPatterns", phone.getIncomingCallExceptionPatterns());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getIncomingCallRestriction", phone.getIncomingCallRestriction(false));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getIncomingSmsExceptionPatterns", phone.getIncomingSmsExceptionPatterns());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getIncomingSmsRestriction", phone.getIncomingSmsRestriction(false));
            } catch (Throwable e) {
            }
            // period argument: 0 = day, 1 = week, 2 = month
            try {
                phoneRestrictionPolicyJSON.put("getLimitOfDataCallsByDay", phone.getLimitOfDataCalls(0));
                phoneRestrictionPolicyJSON.put("getLimitOfDataCallsByWeek", phone.getLimitOfDataCalls(1));
                phoneRestrictionPolicyJSON.put("getLimitOfDataCallsByMonth ", phone.getLimitOfDataCalls(2));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getLimitOfIncomingCallsByDay", phone.getLimitOfIncomingCalls(0));
                phoneRestrictionPolicyJSON.put("getLimitOfIncomingCallsByWeek", phone.getLimitOfIncomingCalls(1));
                phoneRestrictionPolicyJSON.put("getLimitOfIncomingCallsByMonth ", phone.getLimitOfIncomingCalls(2));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getLimitOfIncomingSmsByDay", phone.getLimitOfIncomingSms(0));
                phoneRestrictionPolicyJSON.put("getLimitOfIncomingSmsByWeek", phone.getLimitOfIncomingSms(1));
                phoneRestrictionPolicyJSON.put("getLimitOfIncomingSmsByMonth ", phone.getLimitOfIncomingSms(2));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getLimitOfOutgoingCallsByDay", phone.getLimitOfOutgoingCalls(0));
                phoneRestrictionPolicyJSON.put("getLimitOfOutgoingCallsByWeek", phone.getLimitOfOutgoingCalls(1));
                phoneRestrictionPolicyJSON.put("getLimitOfOutgoingCallsByMonth ", phone.getLimitOfOutgoingCalls(2));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getLimitOfOutgoingSmsByDay", phone.getLimitOfOutgoingSms(0));
                phoneRestrictionPolicyJSON.put("getLimitOfOutgoingSmsByWeek", phone.getLimitOfOutgoingSms(1));
                phoneRestrictionPolicyJSON.put("getLimitOfOutgoingSmsByMonth ", phone.getLimitOfOutgoingSms(2));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getOutgoingCallExceptionPatterns", phone.getOutgoingCallExceptionPatterns());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getLimitOfOutgoingSms", phone.getOutgoingCallRestriction(false));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getOutgoingSmsExceptionPatterns", phone.getOutgoingSmsExceptionPatterns());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("getOutgoingSmsRestriction", phone.getOutgoingSmsRestriction(false));
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isBlockMmsWithStorageEnabled", phone.isBlockMmsWithStorageEnabled());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isBlockSmsWithStorageEnabled", phone.isBlockSmsWithStorageEnabled());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isCallerIDDisplayAllowed", phone.isCallerIDDisplayAllowed());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isCopyContactToSimAllowed", phone.isCopyContactToSimAllowed());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isIncomingMmsAllowed", phone.isIncomingMmsAllowed());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isIncomingSmsAllowed", phone.isIncomingSmsAllowed());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isLimitNumberOfCallsEnabled", phone.isLimitNumberOfCallsEnabled());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isLimitNumberOfSmsEnabled", phone.isLimitNumberOfSmsEnabled());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isOutgoingMmsAllowed", phone.isOutgoingMmsAllowed());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isOutgoingSmsAllowed", phone.isOutgoingSmsAllowed());
            } catch (Throwable e) {
            }
            try {
                phoneRestrictionPolicyJSON.put("isWapPushAllowed", phone.isWapPushAllowed());
            } catch (Throwable e) {
            }
            retVal.put("phoneRestrictionPolicy", phoneRestrictionPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * The securityPolicy object is attached to retVal first, so whatever is filled in before a
     * failure is still reported. Failures here are logged at error level and never passed to
     * handle.
     */
    private static void addSecurityPolicyConfiguration(JSONCursor retVal, EnterpriseDeviceManager edm, Context context) {
        try {
            SecurityPolicy sp = KNOX3.getSecurityPolicy();
            JSONObject securityPolicyJSON = new JSONObject();
            retVal.put("securityPolicy", securityPolicyJSON);
            try {
                securityPolicyJSON.put("credentialStorageStatus", sp.getCredentialStorageStatus());
            } catch (Throwable e) {
                AppLog.w(TAG, "Invalid security policy:" + e);
            }
            // Certificate data and the container security policy are only collected on a normal
            // device.
            if (AFWHelper.isNormalDevice(context)) {
                try {
                    JSONArray allInstalledCertificate = new JSONArray();
                    List<CertificateInfo> allList = sp.getInstalledCertificates();
                    for (CertificateInfo it : allList) {
                        X509Certificate certificate = (X509Certificate) it.getCertificate();
                        try {
                            // Preloaded certificates are left out. A certificate that fails to
                            // convert is logged and skipped, while the others are kept.
                            if (!SafeCompatibilityLayer.isCertPreloaded(it)) {
                                allInstalledCertificate.put(CertificateHelper.toJson(sp, it, certificate, false));
                            }
                        } catch (Exception ex) {
                            AppLog.w(TAG, ex.getMessage());
                        }
                    }
                    // The assembled array is replaced by whatever UserCertificateHelper.preprocess
                    // returns.
                    allInstalledCertificate = UserCertificateHelper.preprocess(allInstalledCertificate);
                    securityPolicyJSON.put("installedCertificates", allInstalledCertificate);
                } catch (Throwable e) {
                    AppLog.w(TAG, "Invalid security policy:" + e);
                }
                JSONArray caCertificates = new JSONArray();
                try {
                    // Certificates are listed by name prefix: "CACERT_" here and "USRCERT_" below.
                    // If the call fails, an empty array is still written.
                    String[] caCerts = sp.getInstalledCertificateNames("CACERT_");
                    for (String s : caCerts) {
                        caCertificates.put(s);
                    }
                } catch (Throwable e) {
                    AppLog.w(TAG, "Invalid security policy:" + e);
                }
                securityPolicyJSON.put("caCertificates", caCertificates);
                JSONArray userCertificates = new JSONArray();
                try {
                    for (String s : sp.getInstalledCertificateNames("USRCERT_")) {
                        userCertificates.put(s);
                    }
                } catch (Throwable e) {
                    AppLog.w(TAG, "Invalid security policy:" + e);
                }
                securityPolicyJSON.put("userCertificates", userCertificates);
                if (KNOX3.hasKnoxContainer()) {
                    retVal.put("knoxSecurityPolicy", KnoxDeviceConfiguration.buildSecurityPolicy());
                }
            }
            ComponentName deviceAdmin = new ComponentName(context, MDMDeviceAdminReceiver.class);
            // Encryption requirements and status are not reported inside a work profile.
            if (!AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                securityPolicyJSON.put("requireDeviceEncryption", sp.getRequireDeviceEncryption(deviceAdmin));
                securityPolicyJSON.put("requireStorageCardEncryption", sp.getRequireStorageCardEncryption(deviceAdmin));
                securityPolicyJSON.put("isExternalStorageEncrypted", sp.isExternalStorageEncrypted());
                securityPolicyJSON.put("isInternalStorageEncrypted", sp.isInternalStorageEncrypted());
            }
        } catch (Throwable ex) {
            AppLog.e(TAG, "Invalid security policy:" + ex);
        }
    }

    /**
     * Reports kiosk state. Any failure, including a null blocked-key list, drops the whole
     * kioskMode section.
     */
    private static void addKioskConfiguration(JSONCursor retVal, Context context) {
        try {
            KioskMode kiosk = KNOX3.getKiosk();
            JSONObject kioskJSON = new JSONObject();
            JSONArray hwKeys = new JSONArray();
            List<Integer> allCodes = kiosk.getAllBlockedHardwareKeys();

            for (Integer code : allCodes) {
                hwKeys.put(code);
            }
            kioskJSON.put("blockedHardwareKeys", hwKeys);
            kioskJSON.put("kioskHomePackage", kiosk.getKioskHomePackage());
            kioskJSON.put("isKioskModeEnabled", kiosk.isKioskModeEnabled());
            kioskJSON.put("isSystemBarHidden", kiosk.isSystemBarHidden());
            kioskJSON.put("isTaskManagerAllowed", kiosk.isTaskManagerAllowed());
            // Maps the stored admin status to a number: "ActivatedByAdmin" gives 1 and
            // "DeactivatedByAdmin" gives 2. Any other value, or null, leaves
            // kioskModeStatusByAdmin out.
            String status = MDMWrapper.getInstance().getKioskStatus();
            if (status != null) {
                if (status.equals("ActivatedByAdmin")) {
                    kioskJSON.put("kioskModeStatusByAdmin", 1);
                } else if (status.equals("DeactivatedByAdmin")) {
                    kioskJSON.put("kioskModeStatusByAdmin", 2);
                }
            }
            retVal.put("kioskMode", kioskJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * All four getters share one try, so one failure drops the roamingPolicy section.
     */
    private static void addRoamingPolicyConfiguration(JSONCursor retVal, EnterpriseDeviceManager edm) {
        try {
            JSONObject roamingPolicyJSON = new JSONObject();
            RoamingPolicy roaming = edm.getRoamingPolicy();

            roamingPolicyJSON.put("isRoamingDataEnabled", roaming.isRoamingDataEnabled());
            roamingPolicyJSON.put("isRoamingSyncEnabled", roaming.isRoamingSyncEnabled());
            roamingPolicyJSON.put("isRoamingPushEnabled", roaming.isRoamingPushEnabled());
            roamingPolicyJSON.put("isRoamingVoiceCallsEnabled", roaming.isRoamingVoiceCallsEnabled());
            retVal.put("roamingPolicy", roamingPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * Any failing getter drops the whole passwordPolicy section. A null forbidden list gives an
     * empty array.
     */
    private static void addPasswordPolicyConfiguration(JSONCursor retVal, EnterpriseDeviceManager edm, Context context) {
        try {
            JSONObject passwordPolicyJSON = new JSONObject();
            PasswordPolicy passwordPolicy = edm.getPasswordPolicy();
            ComponentName deviceAdmin = new ComponentName(context, MDMDeviceAdminReceiver.class);

            JSONArray forbiddenStrings = new JSONArray();
            List<String> ss = passwordPolicy.getForbiddenStrings(true);
            if (ss != null) {
                for (String s : ss) {
                    forbiddenStrings.put(s);
                }
            }
            passwordPolicyJSON.put("forbiddenStrings", forbiddenStrings);
            passwordPolicyJSON.put("maximumCharacterOccurences", passwordPolicy.getMaximumCharacterOccurences());
            passwordPolicyJSON.put("maximumFailedPasswordsForDeviceDisable", passwordPolicy.getMaximumFailedPasswordsForDeviceDisable());
            passwordPolicyJSON.put("maximumNumericSequenceLength", passwordPolicy.getMaximumNumericSequenceLength());
            passwordPolicyJSON.put("minPasswordComplexChars", passwordPolicy.getMinPasswordComplexChars(deviceAdmin));
            passwordPolicyJSON.put("passwordChangeTimeout", passwordPolicy.getPasswordChangeTimeout());
            passwordPolicyJSON.put("passwordExpires", passwordPolicy.getPasswordExpires(deviceAdmin));
            passwordPolicyJSON.put("passwordHistory", passwordPolicy.getPasswordHistory(deviceAdmin));
            passwordPolicyJSON.put("passwordLockDelay", passwordPolicy.getPasswordLockDelay());
            passwordPolicyJSON.put("requiredPwdPatternRestrictions", passwordPolicy.getRequiredPwdPatternRestrictions(true));
            passwordPolicyJSON.put("isScreenLockPatternVisibilityEnabled", passwordPolicy.isScreenLockPatternVisibilityEnabled());
            retVal.put("passwordPolicy", passwordPolicyJSON);
        } catch (SecurityException se) {
            handle(se);
        } catch (Throwable ex) {
            handle(ex);
        }
    }

    /**
     * Short form that carries the name only. It is left empty when the name is null or empty.
     */
    public static JSONObject toJSON(ApnSettings settings) {
        JSONObject retVal = new JSONObject();
        inc(retVal, "name", settings.name);
        return retVal;
    }

    /**
     * Every field goes through inc, so null or empty strings and zero numbers are left out. An APN
     * whose id is 0 therefore has no id key.
     */
    public static JSONObject getCompleteJson(ApnSettings settings) {
        JSONObject retVal = new JSONObject();
        inc(retVal, "name", settings.name);
        inc(retVal, "apn", settings.apn);
        inc(retVal, "authType", settings.authType);
        inc(retVal, "id", settings.id);
        inc(retVal, "mcc", settings.mcc);
        inc(retVal, "mmsPort", settings.mmsPort);
        inc(retVal, "mmsProxy", settings.mmsProxy);
        inc(retVal, "mmsc", settings.mmsc);
        inc(retVal, "mnc", settings.mnc);
        inc(retVal, "password", settings.password);
        inc(retVal, "port", settings.port);
        inc(retVal, "proxy", settings.proxy);
        inc(retVal, "server", settings.server);
        inc(retVal, "type", settings.type);
        inc(retVal, "user", settings.user);
        inc(retVal, "protocol", settings.protocol);
        inc(retVal, "roamingProtocol", settings.roamingProtocol);
        return retVal;
    }

    /**
     * ApnSetting exists only from API 28, so on earlier releases this returns an empty object.
     */
    public static JSONObject toJSON(ApnSetting setting) {
        JSONObject ret = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            inc(ret, "id", setting.getId());
            inc(ret, "name", setting.getEntryName());
            inc(ret, "enabled", setting.isEnabled());
            inc(ret, "operatorNumeric", setting.getOperatorNumeric());
        }
        return ret;
    }

    /**
     * Each field is read in its own try, so a getter that throws drops only its key. Below API 28
     * the result is empty.
     */
    public static JSONObject toJSONFull(ApnSetting setting) {
        JSONObject ret = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                inc(ret, "name", setting.getEntryName());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "enabled", setting.isEnabled());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "apn", setting.getApnName());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "authType", setting.getAuthType());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "id", setting.getId());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                // Splits the operator numeric into mcc, which is the first three digits, and mnc,
                // which is the rest. For example, "12345" gives mcc "123" and mnc "45", and a
                // three-digit value gives only mcc. A null value throws and is logged.
                String numeric = setting.getOperatorNumeric();
                if (numeric.length() >= 3) {
                    inc(ret, "mcc", numeric.substring(0, 3));
                }
                if (numeric.length() >= 4) {
                    inc(ret, "mnc", numeric.substring(3));
                }
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "numericId", setting.getOperatorNumeric());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "mmsPort", setting.getMmsProxyPort());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "mmsProxy", setting.getMmsProxyPort());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                // A null MMSC throws on toString, which is caught, so the key is left out.
                inc(ret, "mmsc", setting.getMmsc().toString());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "password", setting.getPassword());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "type", setting.getApnTypeBitmask());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                inc(ret, "user", setting.getUser());
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
        }
        return ret;
    }


    /**
     * Zero is treated as "not set" and never written. The int overload below follows the same
     * rule.
     */
    private static void inc(JSONObject obj, String s, long l) {
        if (l == 0) {
            return;
        }
        try {
            obj.put(s, l);
        } catch (JSONException e) {
            handle(e);
        }
    }

    private static void inc(JSONObject obj, String s, int l) {
        if (l == 0) {
            return;
        }
        try {
            obj.put(s, l);
        } catch (JSONException e) {
            handle(e);
        }
    }


    /**
     * Null and empty strings are never written, so readers must treat a missing key as empty.
     */
    private static void inc(JSONObject obj, String s, String l) {
        if (l == null) {
            return;
        }
        if (l.length() == 0) {
            return;
        }
        try {
            obj.put(s, l);
        } catch (JSONException e) {
            handle(e);
        }
    }

    /**
     * Each map entry becomes a key and value pair, with the set joined by ";". For example,
     * {"a","b"} becomes "a;b", in set iteration order. The entries key is present only when the
     * map has at least one entry.
     */
    private static JSONObject toJSON(AppPermissionControlInfo info) throws JSONException {
        JSONObject out = new JSONObject();
        if (info.mapEntries != null) {
            if (info.mapEntries.size() > 0) {
                JSONArray entries = new JSONArray();
                for (Map.Entry<String, Set<String>> e : info.mapEntries.entrySet()) {
                    JSONObject item = new JSONObject();
                    item.put("key", e.getKey());
                    item.put("value", toString(e.getValue()));
                    entries.put(item);
                }
                out.put("entries",entries);
            }
        }
        out.put("adminPackageName", info.adminPackageName);
        return out;
    }

    /**
     * Joins with ";" and never adds a leading separator. A null set throws.
     */
    private static String toString(Set<String> value) {
        StringBuilder out = new StringBuilder();
        for (String s : value) {
            if (out.length() > 0) {
                out.append(";");
            }
            out.append(s);
        }
        return out.toString();
    }

    /**
     * Returns "" for null. A separator is only added once the output is non-empty, so leading
     * empty strings vanish: {"", "a"} gives "a". Null elements are appended as the text "null".
     */
    private static String toString(String[] value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (String s : value) {
            if (out.length() > 0) {
                out.append(";");
            }
            out.append(s);
        }
        return out.toString();
    }

    /**
     * Every field is copied in its own try, so one field failing drops only that key. Null and
     * empty strings are left out through inc.
     */
    private static Object toJSON(WifiAdminProfile s) {
        JSONObject obj = new JSONObject();
        try {
            inc(obj, "anonymousIdentity", s.anonymousIdentity);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "caCertificate", s.caCertificate);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "clientCertification", s.clientCertification);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "password", s.password);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "phase2", s.phase2);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "psk", s.psk);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "security", s.security);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "ssid", s.ssid);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "userIdentity", s.userIdentity);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "wepKey1", s.wepKey1);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "wepKey2", s.wepKey2);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "wepKey3", s.wepKey3);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "wepKey4", s.wepKey4);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "wepKeyId", s.wepKeyId);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "wepKeyId", s.anonymousIdentity);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "staticGateway", s.staticGateway);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "staticIp", s.staticIp);
        } catch (Throwable ex) {
        }
        try {
            // Turned into the text "true" or "false", so this key is always present.
            inc(obj, "staticIpEnabled", "" + s.staticIpEnabled);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "staticPrimaryDns", s.staticPrimaryDns);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "staticSecondaryDns", s.staticSecondaryDns);
        } catch (Throwable ex) {
        }

        try {
            inc(obj, "staticSubnetMask", s.staticSubnetMask);
        } catch (Throwable ex) {
        }
        try {
            inc(obj, "phase1", s.phase1);
        } catch (Throwable ex) {
        }
        return obj;
    }

    private static JSONObject toJSON(WifiControlInfo info) throws JSONException {
        JSONObject controlJSON = new JSONObject();
        controlJSON.put("adminPackageName", info.adminPackageName);
        return controlJSON;
    }

    /**
     * hiddenSSID is always written because booleans are never skipped. networkId, priority, status
     * and wepTxKeyIndex are left out when they are 0. A null wifiApSetting throws to the caller.
     */
    private static JSONObject toJSON(WifiConfiguration wifiApSetting) {
        JSONObject controlJSON = new JSONObject();
        inc(controlJSON, "BSSID", wifiApSetting.BSSID);
        inc(controlJSON, "SSID", wifiApSetting.SSID);
        inc(controlJSON, "allowedAuthAlgorithms", wifiApSetting.allowedAuthAlgorithms);
        inc(controlJSON, "allowedGroupCiphers", wifiApSetting.allowedGroupCiphers);
        inc(controlJSON, "allowedKeyManagement", wifiApSetting.allowedKeyManagement);
        inc(controlJSON, "allowedPairwiseCiphers", wifiApSetting.allowedPairwiseCiphers);
        inc(controlJSON, "allowedProtocols", wifiApSetting.allowedProtocols);
        inc(controlJSON, "hiddenSSID", wifiApSetting.hiddenSSID);
        inc(controlJSON, "networkId", wifiApSetting.networkId);
        inc(controlJSON, "preSharedKey", wifiApSetting.preSharedKey);
        inc(controlJSON, "priority", wifiApSetting.priority);
        inc(controlJSON, "status", wifiApSetting.status);
        // The key array is joined with ";", so unset slots appear as "null". For example, four
        // unset keys give "null;null;null;null".
        inc(controlJSON, "wepKeys", wifiApSetting.wepKeys);
        inc(controlJSON, "wepTxKeyIndex", wifiApSetting.wepTxKeyIndex);
        return controlJSON;
    }

    /**
     * A null array is skipped, but an empty array is written as "".
     */
    private static void inc(JSONObject controlJSON, String s, String[] anonymousIdentity) {
        if (anonymousIdentity == null) return;
        try {
            controlJSON.put(s, toString(anonymousIdentity));
        } catch (JSONException e) {
            handle(e);
        }
    }

    /**
     * Booleans are always written, including false, unlike the numeric overloads, which skip zero.
     */
    private static void inc(JSONObject controlJSON, String s, boolean anonymousIdentity) {
        try {
            controlJSON.put(s, anonymousIdentity);
        } catch (JSONException e) {
            handle(e);
        }
    }

    /**
     * Written as BitSet.toString, so bits 0 and 2 set gives "{0, 2}". An empty set gives "{}".
     */
    private static void inc(JSONObject controlJSON, String s, BitSet allowedAuthAlgorithms) {
        if (allowedAuthAlgorithms == null) {
            return;
        }
        try {
            controlJSON.put(s, allowedAuthAlgorithms.toString());
        } catch (JSONException e) {
            handle(e);
        }
    }

    /**
     * The entries key is present only when the list is non-null. An empty list gives an empty
     * array.
     */
    private static JSONObject toJSON(AppControlInfo info) throws JSONException {
        JSONObject controlJSON = new JSONObject();
        controlJSON.put("adminPackageName", info.adminPackageName);
        if (info.entries != null) {
            JSONArray entires = new JSONArray();
            if (info.entries.size() > 0) {
                for (String entry : info.entries) {
                    entires.put(entry);
                }
            }
            controlJSON.put("entries", entires);
        }
        return controlJSON;
    }

    /**
     * Builds one VPN profile by name. The overload of inc is chosen by each getter's return type,
     * so zero numbers and null or empty strings are left out.
     */
    private static JSONObject toJSON(String s, VpnPolicy vpnPolicy) {
        JSONObject obj = new JSONObject();
        inc(obj, "name", s);
        inc(obj, "IPSecCaCertificate", vpnPolicy.getIPSecCaCertificate(s));
        inc(obj, "IPSecPreSharedKey", vpnPolicy.getIPSecPreSharedKey(s));
        inc(obj, "IPSecUserCertificate", vpnPolicy.getIPSecUserCertificate(s));
        inc(obj, "id", vpnPolicy.getId(s));
        inc(obj, "IPSecIdentifier", vpnPolicy.getIpSecIdentifier(s));
        inc(obj, "L2TPSecret", vpnPolicy.getL2TPSecret(s));
        inc(obj, "serverName", vpnPolicy.getServerName(s));
        inc(obj, "state", vpnPolicy.getState(s));
        inc(obj, "type", vpnPolicy.getType(s));
        inc(obj, "userName", vpnPolicy.getUserName(s));
        return obj;
    }

    /**
     * Package-visible, unlike the other converters. Zero numbers and null or empty strings are
     * left out, while booleans always appear.
     */
    static JSONObject toJSON(Account account) {
        JSONObject result = new JSONObject();
        inc(result, "mCompatibilityUuid", account.compatibilityUuid);
        inc(result, "mDisplayName", account.displayName);
        inc(result, "mEmailAddress", account.emailAddress);
        inc(result, "mEmailNotificationVibrateAlways", account.emailNotificationVibrateAlways);
        inc(result, "mFlags", account.flags);
        inc(result, "mHostAuthKeyRecv", account.hostAuthKeyRecv);
        inc(result, "mHostAuthKeySend", account.hostAuthKeySend);
        inc(result, "mId", account.id);
        inc(result, "mIsDefault", account.isDefault);
        inc(result, "mNewMessageCount", account.newMessageCount);
        inc(result, "mOffPeakSyncSchedule", account.offPeakSyncSchedule);
        inc(result, "mPeakDays", account.peakDays);
        inc(result, "mPeakEndMinute", account.peakEndMinute);
        inc(result, "mPeakStartMinute", account.peakStartMinute);
        inc(result, "mPeakSyncSchedule", account.peakSyncSchedule);
        inc(result, "mProtocolVersion", account.protocolVersion);
        inc(result, "mRingtoneUri", account.ringtoneUri);
        inc(result, "mRoamingSyncSchedule", account.roamingSyncSchedule);
        inc(result, "mSecurityFlags", account.securityFlags);
        inc(result, "mSecuritySyncKey", account.securitySyncKey);
        inc(result, "mSenderName", account.senderName);
        inc(result, "mSignature", account.signature);
        inc(result, "mSyncCalendar", account.syncCalendar);
        inc(result, "mSyncContacts", account.syncContacts);
        inc(result, "mSyncInterval", account.syncInterval);
        inc(result, "mSyncKey", account.syncKey);
        inc(result, "mSyncLookback", account.syncLookback);
        inc(result, "mSyncNotes", account.syncNotes);
        inc(result, "mSyncTasks", account.syncTasks);
        return result;
    }

    /**
     * Failures are logged at debug level only, so the caller cannot see them.
     */
    public static void setPasswordLockDelay(int lockDelay, Context context) {
        try {
            PasswordPolicy passwordPolicy = KNOX.getEnteprisePolicy(context).getPasswordPolicy();
            passwordPolicy.setPasswordLockDelay(lockDelay);
        } catch (Exception e) {
            AppLog.d(TAG, "setPasswordLockDelay Exception:" + e.getMessage());
        } catch (Throwable e) {
            AppLog.d(TAG, "setPasswordLockDelay Throwable:" + e.getMessage());
        }
    }

    /**
     * Two independent blocks. If resetting the base quality fails, the Knox restrictions are still
     * deleted and biometrics still re-enabled, and the reverse also holds.
     */
    public static void removePasswordPolicies(Context context) {
        try {
            ComponentName deviceAdminName =
                    new ComponentName(ApplicationContext.getContext(), MDMDeviceAdminReceiver.class);
            KNOX3.getBasePasswordPolicy().setPasswordQuality(deviceAdminName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            KNOX3.getBasePasswordPolicy().setPasswordMinimumSymbols(deviceAdminName, 0);
        } catch (Exception e) {
            AppLog.d(TAG, "removePasswordPolicies Exception:" + e.getMessage());
        } catch (Throwable e) {
            AppLog.d(TAG, "removePasswordPolicies Throwable:" + e.getMessage());
        }
        try {
            PasswordPolicy passwordPolicy = KNOX.getEnteprisePolicy(context).getPasswordPolicy();
            passwordPolicy.deleteAllRestrictions();
            passwordPolicy.setScreenLockPatternVisibilityEnabled(true);
            passwordPolicy.setBiometricAuthenticationEnabled(1, true);
            passwordPolicy.setBiometricAuthenticationEnabled(2, true);
        } catch (Exception e) {
            AppLog.d(TAG, "removePasswordPolicies Exception:" + e.getMessage());
        } catch (Throwable e) {
            AppLog.d(TAG, "removePasswordPolicies Throwable:" + e.getMessage());
        }
    }

    /**
     * Returns null on any failure, so callers must check for null.
     */
    public static String getSerialNumber(Context context) {
        try {
            return KNOX.getEnteprisePolicy(context).getDeviceInventory().getSerialNumber();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Boxed so that null can signal failure. It is never zero because of an error.
     */
    public static Long getAppSize(Context context, String packageName) {
        try {
            return KNOX.getEnteprisePolicy(context).getApplicationPolicy().getApplicationTotalSize(packageName);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Null means the value could not be read, not that no delay is set.
     */
    public static Integer getPasswordLockDelay(Context context) {
        try {
            PasswordPolicy passwordPolicy = KNOX.getEnteprisePolicy(context).getPasswordPolicy();
            return passwordPolicy.getPasswordLockDelay();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Skips installing when the source is the same package, and runs the auto-update hook first
     * when it is an auto-update. Then it tries the Knox installer, falling back to AppManager only
     * when that call throws. The declared checked exceptions come from the fallback path.
     */
    public static  void installWithFallback(boolean reinstall, MDMWrapper wrapper, InstallationPayload payload)
            throws FileNotFoundException, Settings.SettingNotFoundException, SecurityException,
            InstallWaitTimeoutException, NonMarketAppException, SafeInstallationFailedException,
            InvalidPackageException {
        if (UpdateHelper.isTheSamePackage(payload.getSource(), wrapper.getAppContext())) {
            return;
        }
        if (UpdateHelper.isAutoUpdate(payload.getSource(), wrapper.getAppContext())) {
            executeBeforeAutoUpdate(wrapper.getAppContext());
        }
        try {
            boolean bRetVal = KNOX.getEnteprisePolicy(wrapper.getAppContext()).getApplicationPolicy().installApplication(payload.getSource(), reinstall);
            AppLog.i(TAG, "installing app: " + payload.getSource() + " returned " + bRetVal);
            if (bRetVal) {
                // The downloaded file is deleted only after a Knox install succeeds. On the
                // fallback path the file is left to AppManager.
                deleteFileWithoutExceptions(payload.getSource());
            } else {
                // A false result is thrown as SafeInstallationFailedException. The catch below
                // rethrows that type before the Throwable catch, so a false result never triggers
                // the fallback install.
                throw new SafeInstallationFailedException();
            }
        } catch (SafeInstallationFailedException activationException) {
            throw activationException;
        } catch (Throwable ex) {
            AppLog.w(TAG, "Can't install with SAFE: " + ex.getMessage());
            AppLog.d(TAG, "Non-SAFE install [START]");
            AppManager.installApplication(wrapper.getAppContext(), payload);
            AppLog.d(TAG, "Non-SAFE install [END]");
        }
    }

    private static void deleteFileWithoutExceptions(String source) {
        try {
            FileHelper.delete(new File(source));
        } catch (Throwable ex) {
            AppLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Applies each kiosk option found in parameters independently. Each one records its return
     * value, or "error:" plus the message, under its own key in result. Options that are absent
     * are not touched.
     */
    public static void setExtraKioskParameters(JSONObject result, JSONObject parameters, Context context, String packageToEnable) throws JSONException {
        KioskMode kioskMode = KNOX3.getKiosk();
        if (parameters.has("allowTaskManager")) {
            try {
                boolean allow = parameters.getBoolean("allowTaskManager");
                boolean bRetVal = kioskMode.allowTaskManager(allow);
                // Blocking the task manager also disables the named launcher package. Allowing it
                // does not re-enable that package here.
                if (!allow) {
                    MDM.enableApp(context, "com.sec.android.app.launcher", false);
                }
                result.put("allowTaskManager", bRetVal);
            } catch (Throwable ex) {
                result.put("allowTaskManager", "error:" + ex.getMessage());
            }
        }
        // A wipe that succeeds writes nothing to result. Only a failure leaves a key.
        if (parameters.has("wipeRecentTasks")) {
            try {
                boolean wipe = parameters.getBoolean("wipeRecentTasks");
                if (wipe) {
                    kioskMode.wipeRecentTasks();
                }
            } catch (Throwable ex) {
                result.put("wipeRecentTasks", "error:" + ex.getMessage());
            }
        }

        if (parameters.has("allowMultiWindowMode")) {
            try {
                boolean allow = kioskMode.allowMultiWindowMode(parameters.getBoolean("allowMultiWindowMode"));
                result.put("allowMultiWindowMode", allow);
            } catch (Throwable ex) {
                result.put("allowMultiWindowMode", "error:" + ex.getMessage());
            }
        }

        if (parameters.has("kioskModeOnly")) {
            try {
                // False is ignored: kiosk mode is never disabled here, and no key is written.
                if (parameters.getBoolean("kioskModeOnly")) {
                    kioskMode.enableKioskMode();
                    result.put("kioskModeOnly", "true");
                }
            } catch (Throwable ex) {
                result.put("kioskModeOnly", "error:" + ex.getMessage());
            }
        }

        if (parameters.has("hideSystemBar")) {
            try {
                boolean bRetVal = kioskMode.hideSystemBar(parameters.getBoolean("hideSystemBar"));
                result.put("hideSystemBar", bRetVal);
            } catch (Throwable ex) {
                result.put("hideSystemBar", "error:" + ex.getMessage());
            }
        }

        if (parameters.has("hideNavigationBar")) {
            try {
                boolean allow = SafeCompatibilityLayer.hideNavigationBar(kioskMode, parameters.getBoolean("hideNavigationBar"));
                result.put("hideNavigationBar", allow);
            } catch (Throwable ex) {
                result.put("hideNavigationBar", "error:" + ex.getMessage());
            }
        }
        if (parameters.has("hideStatusBar")) {
            try {
                boolean allow = SafeCompatibilityLayer.hideStatusBar(kioskMode, parameters.getBoolean("hideStatusBar"));
                result.put("hideStatusBar", allow);
            } catch (Throwable ex) {
                result.put("hideStatusBar", "error:" + ex.getMessage());
            }
        }
        // Every blocked key is unblocked before the requested set is applied. A request therefore
        // replaces the earlier block list instead of adding to it, and this also runs when no
        // allowHardwareKeys option is given.
        try {
            List<Integer> list = kioskMode.getAllBlockedHardwareKeys();
            if (list != null) {
                // unblock all hw Keys
                kioskMode.allowHardwareKeys(list, true);
            }
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage());
        }
        if (parameters.has("allowHardwareKeys")) {
            try {
                JSONObject hwKeys = parameters.getJSONObject("allowHardwareKeys");
                // hwKeyId is a comma-separated list of integer codes. Entries that do not parse
                // are logged and skipped, so "3,x,4" gives [3, 4]. An input like "," splits to no
                // elements and changes nothing.
                String[] sHwKeys = hwKeys.getString("hwKeyId").split(",");
                if (sHwKeys.length > 0) {
                    List<Integer> allowedOrBlockedCodes = new ArrayList<Integer>();
                    for (String key : sHwKeys) {
                        try {
                            allowedOrBlockedCodes.add(Integer.parseInt(key));
                        } catch (Exception ex) {
                            AppLog.w(TAG, "invalid code:" + key + " => " + ex.getMessage());
                        }
                    }
                    List<Integer> bRetVal =
                            kioskMode.allowHardwareKeys(allowedOrBlockedCodes, hwKeys.getBoolean("allow"));
                    // Reported as true when the policy call returns a non-empty list.
                    result.put("allowHardwareKeys", bRetVal.size() > 0);
                }
            } catch (Throwable ex) {
                result.put("allowHardwareKeys", "error:" + ex.getMessage());
            }
        }

        // These permissions are requested for packageToEnable on every call, whatever parameters
        // contain. The manager lookup is outside any try, so its failure reaches the caller.
        List<String> requiredPermissions = new ArrayList<>();
        requiredPermissions.add("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE");
        requiredPermissions.add("android.permission.BROADCAST_PACKAGE_ADDED");
        requiredPermissions.add("android.permission.BROADCAST_PACKAGE_REMOVED");

        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();

        try {
            int bRetVal = applicationPolicy.applyRuntimePermissions(new AppIdentity(packageToEnable, null), requiredPermissions, 1);
            // Any result of zero or more is treated as granted.
            if (bRetVal >= 0) {
                AppLog.w(TAG, "Granted runtime permissions " + requiredPermissions + " to package " + packageToEnable + " successfully");
            } else {
                AppLog.d(TAG, "Failed to grant runtime permissions " + requiredPermissions + " to package " + packageToEnable);
            }
        } catch (Throwable e) {
            AppLog.w(TAG, "SecurityException: " + e);
        }
    }

    /**
     * Undoes a kiosk set up earlier. First it re-enables the launcher and lifts task manager, bar,
     * multi-window and hardware-key limits, each in its own try so one failure does not stop the
     * rest. Then it restores the home package saved by storeCurrentKiosk, uninstalls the saved new
     * kiosk, and finally makes the launcher the kiosk home.
     */
    public static void restorePreviousKiosk(Context context) {
        try {
            ThreadSafeEncryptedNoSQLStorage noSql = ThreadSafeEncryptedNoSQLStorage.getInstance();
            KioskMode kiosk = KNOX3.getKiosk();
            AppLog.i(TAG, "Current kiosk name: " + kiosk.getKioskHomePackage());
            MDM.enableApp(context, "com.sec.android.app.launcher", true);
            try {
                kiosk.allowTaskManager(true);
            } catch (Exception ex) {
                singleFunctionException("allowTaskManager");
            }
            try {
                SafeCompatibilityLayer.hideNavigationBar(kiosk, false);
            } catch (Exception ex) {
                singleFunctionException("hideNavigationBar");
            }
            // Allow Multi window?
            try {
                SafeCompatibilityLayer.allowMultiWindowMode(kiosk, true);
            } catch (Exception ex) {
                singleFunctionException("allowMultiWindowMode");
            }
            // Status bar ?
            try {
                SafeCompatibilityLayer.hideStatusBar(kiosk, false);
            } catch (Exception ex) {
                singleFunctionException("hideStatusBar");
            }
            try {
                kiosk.hideSystemBar(false);
            } catch (Exception ex) {
                singleFunctionException("hideSystemBar");
            }
            try {
                List<Integer> list = kiosk.getAllBlockedHardwareKeys();
                if (list != null) {
                    // unblock all hw Keys
                    kiosk.allowHardwareKeys(list, true);
                }
            } catch (Exception ex) {
                singleFunctionException("hideSystemBar");
            }
            AppLog.i(TAG, "Reverting old kiosk...");
            String oldKiosk = noSql.getString("OLD_KIOSK", "");
            String newKiosk = noSql.getString("NEW_KIOSK", "");
            AppLog.i(TAG, "Old kiosk =" + oldKiosk);
            AppLog.i(TAG, "New kiosk =" + newKiosk);
            // A saved package name containing "kiosk" in any case means the previous state is
            // restored by disabling kiosk mode instead of re-enabling that package.
            if (oldKiosk != null) {
                if (oldKiosk.toLowerCase().contains("kiosk")) {
                    kiosk.disableKioskMode();
                } else {
                    kiosk.enableKioskMode(oldKiosk);
                }
            } else {
                kiosk.disableKioskMode();
                try {
                    kiosk.enableKioskMode(null);
                } catch (Throwable t) {
                    AppLog.e(TAG, "enabling null:" + t.getMessage());
                }
            }
            AppLog.i(TAG, "Uninstalling...");
            try {
                // Removes the package recorded as NEW_KIOSK. Failure is logged so the final step
                // below still runs.
                KNOX.getEnteprisePolicy(context).getApplicationPolicy().uninstallApplication(newKiosk, false);
            } catch (Throwable t) {
                AppLog.e(TAG, "uninstalling:" + t.getMessage());
            }
            // Runs after every branch above, so it decides the final kiosk home.
            kiosk.enableKioskMode("com.sec.android.app.launcher");
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }
    }

    private static void singleFunctionException(String function) {
        AppLog.w(TAG, "Failed to [" + function + "]");
    }

    /**
     * Saves the kiosk packages that restorePreviousKiosk reads back. NEW_KIOSK is always
     * overwritten, and a null name is stored as the text "null".
     */
    public static void storeCurrentKiosk(Context context, String newKioskPackageName) {
        try {
            ThreadSafeEncryptedNoSQLStorage noSql = ThreadSafeEncryptedNoSQLStorage.getInstance();
            String currentSelectedKiosk = KNOX3.getKiosk().getKioskHomePackage();
            AppLog.w(TAG, "storing previous kiosk:" + currentSelectedKiosk);
            // Written before the current home is examined, so NEW_KIOSK is still recorded if
            // reading the current home package throws.
            noSql.setString("NEW_KIOSK", "" + newKioskPackageName);
            // Homes whose names start with the client's own package prefix are not saved.
            // Switching between this client's kiosks therefore keeps the first non-client home as
            // OLD_KIOSK.
            if (!currentSelectedKiosk.startsWith("com.norvivel")) {
                AppLog.i(TAG, "Current kiosk =" + currentSelectedKiosk);
                noSql.setString("OLD_KIOSK", "" + currentSelectedKiosk);
            }
        } catch (Throwable t) {

            t.printStackTrace();
        }
    }

    /**
     * Records the outcome of license activation. Only the exact state "success" counts as success,
     * and a null state throws. All storage writes finish before AsyncOperationsHelper is notified,
     * so anything waiting on the operation reads the new state.
     */
    public static void setELMResult(Context context, final String state, final int error) {
        ThreadSafeEncryptedNoSQLStorage noSql = ThreadSafeEncryptedNoSQLStorage.getInstance();
        AppLog.d(TAG, "ELM result:" + state + "," + error);
        if (state.equals("success")) {
            AppLog.i(TAG, "Success");
            noSql.setString(SharedStorageUID.Names.SAFE_LicenseActivationState.toString(), LicenseActivationState.SAFE_LicenseAccepted.toString());
            // Clears any earlier error code. The failure branch stores the error as text instead.
            noSql.setString(SharedStorageUID.Names.SAFE_ActivationError.toString(), "");
            noSql.setString("SAFE_CONFIGURATION", Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString());
            storeActivationSuccess(context);
            onActivationSuccess(context);
            AsyncOperationsHelper.notifySuccess(AsyncOperation.Type.SafeLicenseActivation);
        } else {
            AppLog.i(TAG, "Failure");
            noSql.setString(SharedStorageUID.Names.SAFE_LicenseActivationState.toString(), LicenseActivationState.SAFE_LicenseError.toString());
            noSql.setString(SharedStorageUID.Names.SAFE_ActivationError.toString(), "" + error);
            noSql.setString("SAFE_CONFIGURATION", Configuration.ExtendedMDMState.SAFE4_LicenseError.toString());
            AsyncOperationsHelper.notifyError(AsyncOperation.Type.SafeLicenseActivation, error);
        }
    }

    /**
     * Adds this app to the battery optimization white list. The stored flag is set only when the
     * call returns 0, and failures are logged without affecting the activation result.
     */
    private static void onActivationSuccess(Context context) {
        try {
            ApplicationPolicy applicationPolicy = KNOX.getEnteprisePolicy(context).getApplicationPolicy();
            AppIdentity appIdentity = new AppIdentity(context.getPackageName(), null);
            int result = applicationPolicy.addPackageToBatteryOptimizationWhiteList(appIdentity);
            if (result == 0) {
                ThreadSafeEncryptedNoSQLStorage noSql = ThreadSafeEncryptedNoSQLStorage.getInstance();
                noSql.setInt(Constants.Keys.AppAddedToBatteryOptimizationWhiteList.toString(), 1);
            }
            AppLog.i(TAG, "onActivationSuccess EXECUTED:" + result);
        } catch (Throwable ex) {
            AppLog.w(TAG, "onActivationSuccess FAILED:" + ex.getMessage());
        }
    }

    /**
     * Records the build identifier that activation succeeded on.
     */
    private static void storeActivationSuccess(Context context) {
        ThreadSafeEncryptedNoSQLStorage noSql = ThreadSafeEncryptedNoSQLStorage.getInstance();
        noSql.setString(Constants.Keys.SafeActivationSuccess.toString(), MDMWrapper.getCurrentBuildIdentifier(context));
    }

    /**
     * Probes whether the Knox API is usable. The camera state is written back with its current
     * value, so the device setting does not change, but the write itself must succeed. Any throw
     * from the three calls returns Unsupported.
     */
    public static Configuration.ExtendedMDMState findVersion(Context context) {
        // An exception means not Samsung
        try {
            KNOX.getEnteprisePolicy(context);
            MiscPolicy miscPolicy = KNOX3.getMiscPolicy();
            miscPolicy.setCameraState(miscPolicy.isCameraEnabled(false));
            return Configuration.ExtendedMDMState.SAFE3_Signed;
        } catch (Throwable e) {
            return Configuration.ExtendedMDMState.Unsupported;
        }
    }

    /**
     * The stored temporary key is passed on even when it is missing, in which case it is null.
     */
    public static void activateELM(Context context)
    {
        final String key =
                ThreadSafeEncryptedNoSQLStorage.getInstance().getString(SharedStorageUID.Names.TemporarySamsungEnterpiseLicense.toString(), null);
        SafeCompatibilityLayer.activateLicense(context, key);
    }

    /**
     * Writes the same SAFE_CONFIGURATION key that setELMResult writes.
     */
    public static void setState(Configuration.ExtendedMDMState state) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString("SAFE_CONFIGURATION", state.toString());
    }

    public static void setPasswordExpiration(Context context, int nDays) {
        try {
            PasswordPolicy passwordPolicy = KNOX.getEnteprisePolicy(context).getPasswordPolicy();
            ComponentName deviceAdmin = new ComponentName(context, MDMDeviceAdminReceiver.class);
            passwordPolicy.setPasswordExpires(deviceAdmin, nDays);
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage());
        } catch (Throwable ex) {
            AppLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Deletes every APN whose name and apn field both fail to match an allowed entry, comparing
     * without regard to case. For example, an allowed entry "internet" keeps an APN named
     * "Internet". A null or empty allowed list deletes every APN. The return value counts only
     * deletions that succeeded; if an exception occurs, it is the count reached so far.
     */
    public static int setMandatoryApns(Context context, ArrayList<String> allowedApns) {
        int retval = 0;
        try {
            EnterpriseDeviceManager edm = KNOX.getEnteprisePolicy(context);
            ArrayList<ApnSettings> ms = new ArrayList<>();
            ApnSettingsPolicy policy = edm.getApnSettingsPolicy();
            for (ApnSettings apn : policy.getApnList()) {
                if (!containedIn(allowedApns, apn.name) && !containedIn(allowedApns, apn.apn)) {
                    ms.add(apn);
                }
            }
            // Deletion runs only after the scan has finished, so the list being iterated is not
            // changed during the scan.
            for (ApnSettings apn : ms) {
                if (policy.deleteApn(apn.id)) {
                    AppLog.d(TAG, "Removing APN [" + apn.apn + "," + apn.name + "] as not in the mandatory list");
                    retval++;
                } else {
                    AppLog.d(TAG, "Failed while removing APN [" + apn.apn + "," + apn.name + "] as not in the mandatory list");
                }
            }
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage());
        } catch (Throwable ex) {
            AppLog.e(TAG, ex.getMessage());
        }
        return retval;
    }

    /**
     * A null value never matches, and neither does a null list.
     */
    private static boolean containedIn(ArrayList<String> allowedApns, String value) {
        if (value == null) return false;
        if (allowedApns == null) return false;
        for (String s : allowedApns) {
            if (s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing value, or a stored name that no longer matches a constant, falls back to
     * NotInitiated, because valueOf throws and the exception is swallowed.
     */
    public static LicenseActivationState getLicenseState() {
        LicenseActivationState licenseActivationState = LicenseActivationState.NotInitiated;
        try {
            licenseActivationState = LicenseActivationState.valueOf(ThreadSafeEncryptedNoSQLStorage.getInstance().getString(SharedStorageUID.Names.SAFE_LicenseActivationState.toString(), licenseActivationState.toString()));
        } catch (Exception ex) {
        }
        return licenseActivationState;
    }

    public static void setLicenseState(LicenseActivationState newState) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(SharedStorageUID.Names.SAFE_LicenseActivationState.toString(), newState.toString());
    }

    /**
     * Resets the state before starting a new request. An empty first name is sent as null, and a
     * null first name throws. The last name and email are passed unchanged.
     */
    public static void reactivate(MDMWrapper wrapper, String licenseKey, String firstName, String lastName, String email) {
        setLicenseState(LicenseActivationState.NotInitiated);
        SafeCompatibilityLayer.requestEnterpriseModelLicensing(wrapper, licenseKey, (firstName.length() == 0 ? null : firstName), lastName, email);
    }

    public static void setRequiredPasswordPattern(Context context, String pattern) {
        try {
            KNOX.getEnteprisePolicy(context).getPasswordPolicy().setRequiredPasswordPattern(pattern);
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage());
        } catch (Throwable ex) {
            AppLog.e(TAG, ex.getMessage());
        }
    }

    public static void setMinPasswordComplexChars(Context context, int num) {
        try {
            PasswordPolicy passwordPolicy = KNOX.getEnteprisePolicy(context).getPasswordPolicy();
            ComponentName deviceAdmin = new ComponentName(context, MDMDeviceAdminReceiver.class);
            passwordPolicy.setMinPasswordComplexChars(deviceAdmin, num);
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage());
        } catch (Throwable ex) {
            AppLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * The string is turned into an array by Call.getComaArray before being set.
     */
    public static void setPasswordForbidden(Context context, String forbidden) {
        try {
            PasswordPolicy passwordPolicy = KNOX.getEnteprisePolicy(context).getPasswordPolicy();
            passwordPolicy.setForbiddenStrings(Call.getComaArray(forbidden));
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage());
        } catch (Throwable ex) {
            AppLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Only power-off is re-allowed here. removeDangerousRestrictions also covers factory reset and
     * admin removal.
     */
    public static void removeAntiWipePolicies(Context context) {
        try {
            KNOX.getEnteprisePolicy(context).getRestrictionPolicy().allowPowerOff(true);
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage());
        }
    }

    /**
     * Each step has its own try, so a failure in one does not keep the other restrictions in
     * place.
     */
    public static void removeDangerousRestrictions() {
        try {
            AppLog.i(TAG, "removing dangerous restrictions");
            EnterpriseDeviceManager edm = KNOX.getEnteprisePolicy(ApplicationContext.getContext());
            try {
                AppLog.i(TAG, "allowing power off");
                edm.getRestrictionPolicy().allowPowerOff(true);
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                AppLog.i(TAG, "allowing factoy reset");
                edm.getRestrictionPolicy().allowFactoryReset(true);
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
            try {
                AppLog.i(TAG, "making admin removable");
                edm.setAdminRemovable(true);
            } catch (Throwable ex) {
                AppLog.w(TAG, ex.getMessage());
            }
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage());
        }
    }

    private static void addApplicationPermissionControlPolicyConfiguration(JSONCursor retVal, EnterpriseDeviceManager edm) {
    }

    public static boolean enableWifi(Context context) {
        return false;
    }

    public static void executeBeforeAutoUpdate(Context context) {
    }

    /**
     * Constants are persisted by name through toString and read back with valueOf. Renaming or
     * removing one makes stored values fall back to NotInitiated.
     */
    public enum LicenseActivationState {
        NotInitiated,
        UserHasToPressContinue,
        WaitForKnoxActivation,
        WaitForSafeActivation,
        SAFE_LicenseAccepted,
        SAFE_LicenseError,
        KNOX_LicenseError
    }
}
