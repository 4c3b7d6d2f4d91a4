/*
 * Gathers the device's management state into one JSON document that is posted or saved, and can
 * also write that document or the stored enrollment to files. build starts with a vendor-specific
 * section chosen by manufacturer, then adds location, phone number and permission sections. It
 * then adds the work-profile or device-owner snapshot from pushAndroidForWork, and finally APN
 * settings once a first-connection timestamp is stored. pushAndroidForWork reads most values
 * straight from DevicePolicyManager, each in its own try/catch, so one failing query drops only
 * its key. storeInFile and load rebuild the whole document on every call and return null on any
 * failure.
 */
package com.norvivel.mdm.android.client.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.data.ApnSetting;
import android.util.Log;

import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.security.Util;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.UserCertificateHelper;
import com.norvivel.mdm.android.client.thirdparty.huawei.config.HuaweiHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.NameHelperApn;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.EsimHelper;
import com.norvivel.mdm.android.client.ui.LocationPolicyManager;
import com.norvivel.mdm.android.client.ui.SecondaryUserHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigurationHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "DCHR";

    /**
     * Lists installed packages, queried with flags 0, as PInfo records with label, package name,
     * version name and version code; processApp later indexes into this list.
     */
    private static ArrayList<PInfo> getInstalledApps(Context context) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // Packages with no versionName are left out, so they never reach processApp and never
            // appear under "applications".
            if (p.versionName == null) {
                continue;
            }
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            res.add(newInfo);
        }
        return res;
    }

    /**
     * Merges APNs from two sources into "apnSettingsPolicy": the platform override APNs and the
     * list returned by KNOX. The optional managed list is a semicolon-separated string in
     * encrypted storage. Any failure goes to SAFE.handle, and then the whole section is missing
     * from dataToPost.
     */
    private static void addApnSettingsPolicyConfiguration(JSONCursor dataToPost) {
        try {
            ThreadSafeEncryptedNoSQLStorage sharedStorage = ThreadSafeEncryptedNoSQLStorage.getInstance();
            ApnSettingsPolicy apnSettingsPolicy = null;
            JSONObject output = new JSONObject();
            String apns = sharedStorage.getString(Constants.Keys.ManagedApns.toString(), null);
            if (apns != null) {
                // "managedApns" holds the raw stored string, or the boolean false when no list is
                // stored, so readers must accept both types.
                output.put("managedApns", apns);
                // Wrapping the list in delimiters makes contains(";" + name + ";") match whole
                // names only. For example, "Work;Guest" becomes ";Work;Guest;", which matches
                // "Work" but not "Wor".
                apns = ";" + apns + ";";
            } else {
                output.put("managedApns", false);
            }
            JSONArray settings = new JSONArray();
            // Keyed by APN entry name, this map stops the KNOX pass from adding a name that the
            // override pass already added.
            HashMap<String, Boolean> found = new HashMap();
            Context context = ApplicationContext.getContext();
            // Override APNs are read only on P and later. If getOverrideApns throws, aSettings
            // stays null and this source adds nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                List<ApnSetting> aSettings = null;
                DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                final ComponentName deviceAdmin = MDMDeviceAdminReceiver.getComponentName(context);
                try {
                    aSettings = mDPM.getOverrideApns(deviceAdmin);
                } catch (Throwable ignored) {
                }
                if ((aSettings != null)) {
                    for (ApnSetting apnSetting: aSettings) {
                        String name = apnSetting.getEntryName();
                        int bitmask = apnSetting.getApnTypeBitmask();
                        // Entries with the 0x4000 bit set in their type bitmask are always
                        // included. Other entries are included only when the managed list names
                        // them, so with no managed list only the 0x4000 entries pass.
                        if ((bitmask & 0x4000) != 0) {
                            settings.put(SAFE.toJSON(apnSetting));
                            found.put(name, Boolean.TRUE);
                        } else if ((apns != null) &&
                                (apns.contains(";" + name + ";"))) {
                            settings.put(SAFE.toJSON(apnSetting));
                            found.put(name, Boolean.TRUE);
                        }
                    }
                }
            }
            // The second source has two modes. With a managed list, only the names it contains are
            // added. Without one, each entry that NameHelperApn.isSystem rejects for the
            // "apn|name" key is added. A failure here is logged as a warning, and the settings
            // already collected are still posted.
            if (KNOX.isSamsungDevice()) {
                apnSettingsPolicy = KNOX.getEnteprisePolicy(ApplicationContext.getContext()).getApnSettingsPolicy();
                try {
                    List <ApnSettings> knoxList = apnSettingsPolicy.getApnList();
                    if (knoxList != null) {
                        if (apnSettingsPolicy != null) {
                            for (ApnSettings newSettings : apnSettingsPolicy.getApnList()) {
                                String fullName = newSettings.name;
                                if (apns != null) {
                                    if (apns.contains(";" + fullName + ";")) {
                                        // caught by the specific list
                                        if (!found.containsKey(newSettings.name)) {
                                            settings.put(SAFE.toJSON(newSettings));
                                            found.put(newSettings.name, Boolean.TRUE);
                                        }
                                    }
                                } else if (!NameHelperApn.isSystem(newSettings.apn + "|" + newSettings.name)) {
                                    // no managed list: catch all non-system apns
                                    if (!found.containsKey(newSettings.name)) {
                                        settings.put(SAFE.toJSON(newSettings));
                                        found.put(fullName, Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    AppLog.w(TAG, t.getMessage());
                }
            }
            // "settings" is always present, as an empty array when nothing matched.
            output.put("settings", settings);
            dataToPost.put("apnSettingsPolicy", output);
        } catch (Throwable t) {
            // not a deal breaker
            SAFE.handle(t);
        }
    }

    /**
     * Builds a fresh JSONCursor on each call. Exceptions from the vendor step or the three push
     * helpers propagate to the caller; storeInFile and load catch them.
     */
    public static JSONObject build(MDMWrapper wrapper) throws Exception
    {
        String manufacturer = new MDMDeviceInfo(wrapper.getAppContext()).getManufacturer();
        AppLog.d(TAG, "building device info:" + manufacturer);

        JSONCursor dataToPost = new JSONCursor();
        // The first vendor check is a case-sensitive equals, while the second uses
        // equalsIgnoreCase. A manufacturer string that matches neither gets no vendor section.
        if (manufacturer.equals("samsung")) {
            SAFE.addDeviceConfigurations(dataToPost, wrapper.getAppContext());
        }
        else if (manufacturer.equalsIgnoreCase("huawei")) {
            HuaweiHelper.addDeviceConfigurations(dataToPost);
        }

        LocationPolicyManager.push(dataToPost);
        PhoneNumberHelper.push(dataToPost);
        PermissionHelper.push(dataToPost);

        pushAndroidForWork(dataToPost, wrapper.getAppContext());
        // apn settings are only added after the first connection
        if (MDMWrapper.getInstance().sharedStorage.getLong(Constants.Keys.FirstConnection.toString(), -1L) > 0L) {
            addApnSettingsPolicyConfiguration(dataToPost);
        }
        return dataToPost;
    }

    /**
     * Adds nothing unless this package is profile owner or device owner. Otherwise it fills an
     * "afw" object and may also add "policies", "kioskMode" and "securityPolicy". Anything thrown
     * outside the inner guards is logged as E005.
     */
    private static void pushAndroidForWork(JSONCursor dataToPost, Context context) {
        try {
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            final ComponentName deviceAdmin = MDMDeviceAdminReceiver.getComponentName(context);

            if (!mDPM.isProfileOwnerApp(context.getPackageName()) && !mDPM.isDeviceOwnerApp(context.getPackageName())) {
                return;
            }
            JSONObject afw = new JSONObject();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // getEnrollmentSpecificId exists only from S onward, so older releases omit
                    // this key.
                    afw.put("enrollmentSpecificId", mDPM.getEnrollmentSpecificId());
                }
            } catch (Throwable e) {
                AppLog.w(TAG, "E010:" + e.getMessage(), e);
            }

            try {
                new AFWConfiguration(context).fill(afw);
            } catch (Throwable e) {
                AppLog.w(TAG, "E010:" + e.getMessage(), e);
            }

            try {
                // When this returns null, the "accountTypesWithManagementDisabled" key is left out
                // rather than written as an empty array.
                String[] restrictedSources = mDPM.getAccountTypesWithManagementDisabled();
                if (restrictedSources != null) {
                    JSONArray accounts = new JSONArray();
                    for (String account: restrictedSources) {
                        accounts.put(account);
                    }
                    try {
                        afw.put("accountTypesWithManagementDisabled", accounts);
                    } catch (Throwable ignored) { }
                }

                try {
                    List<String> crossProfileWidgetProviders = mDPM.getCrossProfileWidgetProviders(deviceAdmin);
                    addStringList(afw, crossProfileWidgetProviders);
                } catch (Throwable ignored) {
                }

                new AFWConfiguration(context).fill(afw);
            } catch (Throwable ex) {
            }

            try {
                // out stays null when getActiveAdmins returns null. An org.json put with a null
                // value removes the key, so "activeAdmins" is then absent.
                JSONArray out = null;
                List<ComponentName> admins = mDPM.getActiveAdmins();
                if (admins != null) {
                    out = new JSONArray();
                    for (int i = 0; i < admins.size(); i++) {
                        out.put(admins.get(i).getPackageName());
                    }
                }
                try {
                    afw.put("activeAdmins", out);
                } catch (Throwable ignored) {
                }
            } catch (Throwable e) {
                AppLog.w(TAG, "E008:" + e.getMessage(), e);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // The unified-password flag is reported only on P and later, and only when
                    // MDM.WP() or AFWHelper.isCOPE() is true.
                    if (MDM.WP() || AFWHelper.isCOPE()) {
                        try {
                            afw.put("isUsingUnifiedPassword", mDPM.isUsingUnifiedPassword(deviceAdmin));
                        } catch (Throwable someE) {
                        }
                    }
                } catch (Throwable e) {
                    AppLog.w(TAG, "E007:" + e.getMessage(), e);
                }
            }
            try {
                afw.put("screenCaptureDisabled", mDPM.getScreenCaptureDisabled(deviceAdmin));
            } catch (Throwable someE) {
            }
            try {
                PowerManager pm =
                        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(context.getPackageName());
                afw.put("isIgnoringBatteryOptimizations", isIgnoringBatteryOptimizations);
            } catch (Throwable someE) {
            }
            try {
                afw.put("backupServiceEnabled", mDPM.isBackupServiceEnabled(deviceAdmin));
            } catch (Throwable someE) {
            }

            try {
                afw.put("storageEncryption", mDPM.getStorageEncryption(deviceAdmin));
            } catch (Throwable someE) {
            }
            try {
                afw.put("storageEncryptionStatus", mDPM.getStorageEncryptionStatus());
            } catch (Throwable someE) {
            }
            try {
                afw.put("isExternalStorageEmulated", Environment.isExternalStorageEmulated());
            } catch (Throwable someE) {
            }
            try {
                afw.put("activePasswordSufficient", mDPM.isActivePasswordSufficient());
            } catch (Throwable someE) {
            }

            try {
                afw.put("adminActive", mDPM.isAdminActive(deviceAdmin));
            } catch (Throwable someE) {
            }
            try {
                afw.put("masterVolumeMuted", mDPM.isMasterVolumeMuted(deviceAdmin));
            } catch (Throwable someE) {
            }
            try {
                afw.put("passwordMinimumLength", mDPM.getPasswordMinimumLength(deviceAdmin));
            } catch (Throwable t1) {
            }

            try {
                afw.put("passwordMinimumLetters", mDPM.getPasswordMinimumLetters(deviceAdmin));
            } catch (Throwable t1) {
            }
            try {
                afw.put("passwordMinimumLowerCase", mDPM.getPasswordMinimumLowerCase(deviceAdmin));
            } catch (Throwable t1) {
            }
            try {
                afw.put("passwordMinimumNonLetter", mDPM.getPasswordMinimumNonLetter(deviceAdmin));
            } catch (Throwable t1) {
            }
            try {
                afw.put("passwordMinimumNumeric", mDPM.getPasswordMinimumNumeric(deviceAdmin));
            } catch (Throwable t1) {
            }
            try {
                afw.put("passwordMinimumSymbols", mDPM.getPasswordMinimumSymbols(deviceAdmin));
            } catch (Throwable t1) {
            }
            try {
                afw.put("passwordMinimumUpperCase", mDPM.getPasswordMinimumUpperCase(deviceAdmin));
            } catch (Throwable t1) {
            }
            try {
                afw.put("passwordQuality", mDPM.getPasswordQuality(deviceAdmin));
            } catch (Throwable t1) {
            }
            try {
                // The maximum length is looked up by the quality value the admin currently has
                // set, not by the admin component itself.
                afw.put("passwordMaximumLength", mDPM.getPasswordMaximumLength(mDPM.getPasswordQuality(deviceAdmin)));
            } catch (Throwable t1) {
            }
            try {
                long exp = mDPM.getPasswordExpirationTimeout(deviceAdmin);
                afw.put("passwordExpirationTimeout", exp);
            } catch (Throwable t1) {
            }
            try {
                afw.put("passwordHistoryLength", mDPM.getPasswordHistoryLength(deviceAdmin));
            } catch (Throwable ignored) {
            }
            try {
                afw.put("passwordExpiration", mDPM.getPasswordExpiration(deviceAdmin));
            } catch (Throwable ignored) {
            }
            try {
                afw.put("maximumTimeToLock", mDPM.getMaximumTimeToLock(deviceAdmin));
            } catch (Throwable ignored) {
            }
            try {
                afw.put("maximumFailedPasswordsForWipe", mDPM.getMaximumFailedPasswordsForWipe(deviceAdmin));
            } catch (Throwable ignored) {
            }
            try {
                afw.put("getKeyguardDisabledFeatures", mDPM.getKeyguardDisabledFeatures(deviceAdmin));
            } catch (Throwable ignored) {
            }
            try {
                afw.put("currentFailedPasswordAttempts", mDPM.getCurrentFailedPasswordAttempts());
            } catch (Throwable ignored) {
            }
            try {
                afw.put("autoTimeRequired", mDPM.getAutoTimeRequired());
            } catch (Throwable ignored) {
            }
            try {
                afw.put("cameraDisabled", mDPM.getCameraDisabled(deviceAdmin));
            } catch (Throwable ignored) {
            }
            try {
                afw.put("crossProfileCallerIdDisabled", mDPM.getCrossProfileCallerIdDisabled(deviceAdmin));
            } catch (Throwable ignored) {
            }

            try {
                afw.put("crossProfileCallerIdDisabled", mDPM.getCrossProfileCallerIdDisabled(deviceAdmin));
            } catch (Throwable ignored) {
            }

            try {
                afw.put("crossProfileCallerIdDisabled", mDPM.getCrossProfileCallerIdDisabled(deviceAdmin));
            } catch (Throwable ignored) {
            }

            // These helpers write their own keys into the same afw object. They are not wrapped
            // individually, so an exception in any of them jumps to the outer catch, and afw is
            // then never attached to dataToPost.
            UserManagerHelper.add(afw, mDPM, deviceAdmin);

            SecondaryUserHelper.add(afw, mDPM, deviceAdmin);

            EsimHelper.add(afw, mDPM);

            DevicePolicyManagerHelper.add(afw, mDPM, deviceAdmin);

            // Factory Reset
            FRP.add(afw, mDPM, deviceAdmin);

            AppHistoryHelper.add(afw);

            WifiConfigurationsHelper.add(afw, mDPM, deviceAdmin);

            try {
                // Any exception from processApp aborts the whole loop and returns. In that case
                // afw, policies, kioskMode and securityPolicy are all missing, because afw is
                // attached only after this loop.
                JSONArray appConfigurations = new JSONArray();
                ArrayList<PInfo> installedApps = getInstalledApps(context);
                for (int i = 0, l = installedApps.size(); i < l; i++) {
                    processApp(mDPM, deviceAdmin, installedApps, i, appConfigurations);
                }
                afw.put("applications", appConfigurations);

                dataToPost.put("afw", afw);

                // list of known policies
                dataToPost.put("policies", PolicyList.generate());
            } catch (Throwable e) {
                AppLog.w(TAG, "E005:" + e.getMessage(), e);
                return;
            }
            // The kiosk section exists only when MDM.DO() is true. "blockedHardwareKeys" is always
            // an empty array here.
            if (MDM.DO()) {
                try {
                    // Any stored value under this key marks kiosk mode as enabled and adds the
                    // fixed home package. Its content is not inspected.
                    String ok = MDMWrapper.getInstance().getDB().getString(
                            "kioskv2::" + Constants.Keys.RemotePayload,
                            null
                    );
                    JSONObject kiosk = new JSONObject();
                    kiosk.put("blockedHardwareKeys", new JSONArray());
                    if (ok != null) {
                        kiosk.put("kioskHomePackage", "com.norvivel.android.mdm.kiosk");
                    }
                    try {
                        kiosk.put("isKioskModeEnabled", (ok != null) ? true : false);

                        // "ActivatedByAdmin" maps to 1 and "DeactivatedByAdmin" maps to 2. Any
                        // other status, or null, leaves "kioskModeStatusByAdmin" out.
                        String kioskModeStatusByAdmin = MDMWrapper.getInstance().getKioskStatus();
                        if (kioskModeStatusByAdmin != null) {
                            boolean kActive = kioskModeStatusByAdmin.equals("ActivatedByAdmin");
                            if (kActive) {
                                kiosk.put("kioskModeStatusByAdmin", 1);
                            } else if (MDMWrapper.getInstance().getKioskStatus().equals("DeactivatedByAdmin")) {
                                kiosk.put("kioskModeStatusByAdmin", 2);
                            }
                        }
                    } catch (Throwable error) {
                    }
                    dataToPost.put("kioskMode", kiosk);
                } catch (Throwable t1) {
                    AppLog.w(TAG, "E003:" + t1.getMessage(), t1);
                }
            }
            try {
                // An existing "securityPolicy" group, for example one left by an earlier step, is
                // reused, so the certificate list is added to it instead of replacing it.
                JSONObject securityPolicyGroup = dataToPost.optJSONObject("securityPolicy");
                if (securityPolicyGroup == null) {
                    securityPolicyGroup = new JSONObject();
                    dataToPost.put("securityPolicy", securityPolicyGroup);
                }
                securityPolicyGroup.put("installedCertificates", UserCertificateHelper.preprocess(UserCertificateHelper.getList()));
            } catch (Throwable tt) {
                AppLog.w(TAG, "E002:" + tt.getMessage(), tt);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "E005:" + t.getMessage(), t);
        }
    }

    /**
     * Queries DevicePolicyManager for the app at index i and appends a record only when the app is
     * profile owner, hidden, lock-task permitted or uninstall blocked. Being device owner alone
     * does not qualify: such an app is skipped, although ownerApp is written for apps that do
     * qualify. Restrictions are fetched for every app, including those that end up skipped.
     */
    private static void processApp(DevicePolicyManager mDPM, ComponentName deviceAdmin, ArrayList<PInfo> installedApps, int i, JSONArray appConfigurations) throws JSONException {
        // Despite its name, managedProfile holds the result of isApplicationHidden and is written
        // under "hidden".
        boolean managedProfile = mDPM.isApplicationHidden(deviceAdmin, installedApps.get(i).pname);
        boolean ownerApp = mDPM.isDeviceOwnerApp(installedApps.get(i).pname);
        boolean taskLockPermitted = mDPM.isLockTaskPermitted(installedApps.get(i).pname);
        boolean profileOwner = mDPM.isProfileOwnerApp(installedApps.get(i).pname);
        boolean uninstallBlocked = mDPM.isUninstallBlocked(deviceAdmin, installedApps.get(i).pname);

        Bundle b = mDPM.getApplicationRestrictions(deviceAdmin, installedApps.get(i).pname);

        if (profileOwner
                || managedProfile
                || taskLockPermitted
                || uninstallBlocked
        ) {
            JSONObject appInfo = new JSONObject();
            appInfo.put("hidden", managedProfile);
            appInfo.put("ownerApp", ownerApp);
            appInfo.put("taskLock", taskLockPermitted);
            appInfo.put("profileOwner", profileOwner);
            appInfo.put("isUninstallBlocked", uninstallBlocked);
            appInfo.put("restrictions", convertBundle(b));
            appConfigurations.put(appInfo);
        }
    }

    /**
     * Converts each bundle value with JSONObject.wrap. Keys whose put throws JSONException are
     * dropped silently, so the result can have fewer keys than the bundle.
     */
    private static JSONObject convertBundle(Bundle b) {
        JSONObject out = new JSONObject();
        for (String key: b.keySet()) {
            try {
                out.put(key, JSONObject.wrap(b.get(key)));
            } catch (JSONException e) {
            }
        }
        return out;
    }

    /**
     * Always writes under "crossProfileWidgetProviders", whatever list is passed. A null list
     * leaves afw untouched; an empty list writes an empty array.
     */
    private static void addStringList(JSONObject afw, List<String> crossProfileWidgetProviders) throws JSONException {
        if (crossProfileWidgetProviders == null) return;
        JSONArray inner = new JSONArray();
        for (int i = 0; i < crossProfileWidgetProviders.size(); i++) {
            inner.put(crossProfileWidgetProviders.get(i));
        }
        afw.put("crossProfileWidgetProviders", inner);
    }

    /**
     * Writes the freshly built document, indented by 4, to device_configuration.json in the app's
     * private files directory. The path is logged before build runs, so it appears even when
     * building fails. Returns null on any Throwable.
     */
    public static File storeInFile() {
        try {
            MDMWrapper mdmWrapper = MDMWrapper.getInstance();
            Context context = ApplicationContext.getContext();
            String conf = context.getFilesDir().getAbsolutePath() + "/device_configuration.json";
            Log.i(TAG, "configuration stored in:"+ conf);
            JSONObject o = build(mdmWrapper);
            FileSystem.createTextFile(conf, o.toString(4));
            return new File(conf);

        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
        return null;
    }
    /**
     * Returns the freshly built document as compact single-line JSON, or null after logging when
     * building fails.
     */
    public static String load(MDMWrapper wrapper)
    {
        try
        {
            JSONObject o = build(wrapper);

            return o.toString();
        }
        catch (Throwable t)
        {
            AppLog.e(TAG, "ERROR WITH DEVICE CONFIGURATION " + t.getMessage(), t);
        }
        return null;
    }


    /**
     * Writes the document, indented by 1, to a file in the public folder named with a UTC
     * timestamp down to the second. Two dumps within the same second target the same name, and
     * because append is false, the later one replaces the earlier. Errors are only logged.
     */
    private static void dumpConfiguration(JSONObject o) {
        FileOutputStream fProt = null;
        try {
            String configuration = o.toString(1);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            String localTest = "device_configuration_"+ df.format(c.getTime()) + ".txt";
            AppLog.i(TAG, "dumping:" + configuration.length() + " bytes to file:" + localTest);

            File localProtocolDirectory = Util.getPublicFolder();
            File tmpFile = new File(localProtocolDirectory, localTest);
            fProt = new FileOutputStream(tmpFile, false);
            OutputStreamWriter out = new OutputStreamWriter(fProt);
            out.write(configuration);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "Creating result:" + e);
        } finally {
            // Closes the raw stream again in case write or flush threw before out.close ran, and
            // ignores errors from that close.
            try {
                if (fProt != null) fProt.close();
            } catch (IOException ee) {
            }
        }
    }

    /**
     * Logs the complete JSON of every KNOX APN, one log line per entry; on other devices it does
     * nothing.
     */
    public static void showApns() {
        if (!KNOX.isSamsungDevice())
            return;

        ApnSettingsPolicy apnSettingsPolicy = KNOX.getEnteprisePolicy(ApplicationContext.getContext()).getApnSettingsPolicy();
        if ((apnSettingsPolicy != null) && (apnSettingsPolicy.getApnList() != null)) {
            for (ApnSettings a: apnSettingsPolicy.getApnList()) {
                AppLog.i(TAG,"CONF:" + SAFE.getCompleteJson(a).toString());
            }
        }
    }

    /**
     * The stored enrollment string is parsed as JSON before writing, so invalid JSON ends in the
     * catch and returns null. When no enrollment is stored, nothing is written, but a File for
     * enrollment1.json is still returned even though it may not exist.
     */
    public static File storeEnrollmentInFile() {
        try {
            Context context = ApplicationContext.getContext();
            String conf = context.getFilesDir().getAbsolutePath() + "/enrollment1.json";
            String enrollment = MDMWrapper.loadString(context, Constants.Flags.Enrollment.toString());
            if (enrollment != null) {
                JSONObject o = new JSONObject(enrollment);
                FileSystem.createTextFile(conf, o.toString(4));
            }
            return new File(conf);
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
        return null;
    }
}
