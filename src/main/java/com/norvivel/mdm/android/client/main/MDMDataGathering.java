/*
 * Builds the key-value request a device sends to its management server, gathering identity, SIM,
 * network, security, storage, policy and installed-app state into one HTTPURLParameter. gatherData
 * is the entry point: it creates a fresh MDMDeviceInfo in the deviceInfo field, which many helpers
 * read, and then calls the helpers in a fixed order, each appending named parameters. Most helpers
 * catch and log their own failures, so one missing source usually drops only its own parameters.
 * Several helpers also read or persist values in the wrapper's DB, MDM.DB() or MDMWrapper storage,
 * such as the serial number, enrollment id, first-gather time and last encryption status.
 * postCleanup is a separate call on the wrapper and gatherData never invokes it.
 */
package com.norvivel.mdm.android.client.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.DeprecationHelper;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.data.types.DateTime;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.DeviceIdHelper;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.EncryptionHelper;
import com.norvivel.mdm.android.client.base.tools.ParameterChangeDetector;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WaitForPhoneConfirmation;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.exceptions.DeviceException;
import com.norvivel.mdm.android.client.helpers.DeviceConfigurationHelper;
import com.norvivel.mdm.android.client.helpers.LanguageHelper;
import com.norvivel.mdm.android.client.helpers.PhoneNumberHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.AfwScheduler;
import com.norvivel.mdm.android.client.thirdparty.afw.ShortcutHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.ConnectionChangePolicy;
import com.norvivel.mdm.android.client.thirdparty.huawei.config.HuaweiHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.knox.KnoxHelper;
import com.norvivel.mdm.android.client.ui.AntiDozeHelper;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.SecondaryUserHelper;
import com.norvivel.mdm.android.client.util.StorageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMDataGathering {
    private static final String TAG = Constants.TAG_PREFFIX + "DGAH";

    /**
     * Replaced with a new MDMDeviceInfo at the start of every gatherData call. Helpers that read
     * it before that call fail, and their catch blocks only log the error.
     */
    private MDMDeviceInfo deviceInfo = null;
    /**
     * Taken once in the constructor and sent as inventory_timestamp. It therefore marks when this
     * object was created, and an instance reused for several gathers reports the same value each
     * time.
     */
    private final long startedAt;


    /**
     * The appVersion field initializer also runs during construction, so ApplicationContext must
     * already hold a context when an instance is created.
     */
    public MDMDataGathering() {
        startedAt = System.currentTimeMillis();
    }

    /**
     * Keeps only packages whose ApplicationInfo.flags lack the FLAG_SYSTEM bit. Updated system
     * apps still carry that bit, so they are excluded too. The result is a new list built on each
     * call.
     */
    private List<ApplicationInfo> getUserInstalledApps(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        List<ApplicationInfo> userApps = new ArrayList<>();

        List<ApplicationInfo> installedApps = pkgManager.getInstalledApplications(0);
        for (ApplicationInfo app : installedApps) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                userApps.add(app);
            }
        }
        return userApps;
    }

    private void writeList(ArrayList<String> arrayList) {
    }

    /**
     * Produces the applist2 value, one backslash-delimited record per package joined by ';'. The
     * installed packages are the base list. Launchable packages from
     * DeprecationHelper.getDisabledComponents are added unless already present. Packages with a
     * null versionName are dropped, each record gets an enabled flag that can be lowered for
     * suspended or disallowed apps, and the records are sorted before joining.
     */
    private String getAppList(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        AppLog.i(TAG, "A11:" + Build.VERSION.SDK_INT + ":" + packages.size() + " applications detected");


        // Only the keys matter here, and only the names returned by getInstalledPackages go in.
        // The disabled-package pass below uses it so a package already listed is not added a
        // second time.
        HashMap<String, Boolean> reallyFoundAtSystemLevel = new HashMap<String, Boolean>();
        for (int i = 0; i < packages.size(); i++) {
            reallyFoundAtSystemLevel.put(packages.get(i).packageName, true);
            if (ApplicationContext.TRACE_APPS) {
                AppLog.i(TAG, "Trace apps:" + packages.get(i).packageName);
            }
        }

        // Consulted only on devices where AFWHelper.isNormalDevice is false. There, any package
        // name present as a key is reported as disabled, whatever its Boolean value.
        HashMap<String, Boolean> disabledApplications = HuaweiHelper.getDisallowedApplications();

        // If fetching or walking the disabled components throws, the message is logged and the
        // inventory continues with the installed list alone.
        try {
            List<PackageInfo> disabledPackages = DeprecationHelper.getDisabledComponents(pm);
            for (PackageInfo packageInfo : disabledPackages) {
                Intent launch = pm.getLaunchIntentForPackage(packageInfo.packageName);
                // Only packages with a launch intent are added. Disabled packages that cannot be
                // launched stay out of the inventory.
                if (launch != null) {
                    if (!reallyFoundAtSystemLevel.containsKey(packageInfo.packageName)) {
                        packages.add(packageInfo);
                    }
                }
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
        }

        // When normalDevice is true, the record's enabled flag is ApplicationInfo.enabled
        // unchanged. Otherwise it is also cleared for Huawei-disallowed or device-policy-suspended
        // packages.
        boolean normalDevice = AFWHelper.isNormalDevice(context);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminReceiver = MDMDeviceAdminReceiver.getComponentName(context);

        ArrayList<String> preliminary = new ArrayList<String>();

        ArrayList<String> onlyPackages = new ArrayList<String>();

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);

            if (ApplicationContext.TRACE_APPS) {
                AppLog.i(TAG, "Trace apps:" + packages.get(i).packageName + ":" + p.versionName);
            }
            // Packages without a versionName get no record. They are also left out of
            // onlyPackages, so ShortcutHelper never sees them.
            if (p.versionName != null) {
                int flags = p.applicationInfo.flags;
                StringBuilder out = new StringBuilder(8192);
                String appName = p.applicationInfo.loadLabel(pm).toString();
                String packageName = p.packageName;
                String version = p.versionName;
                onlyPackages.add(packageName);

                int uid = p.applicationInfo.uid;
                String dir = p.applicationInfo.sourceDir;

                out.append(p.applicationInfo.processName + "-")
                        .append(version)
                        .append("\\")
                        .append(appName)
                        .append("\\0\\")
                        .append(uid)
                        .append("\\0\\")
                        .append(packageName)
                        .append("\\A\\\\")
                        .append(flags)
                        .append("\\")
                        .append(dir)
                        .append("\\");

                boolean enabled = p.applicationInfo.enabled;


                // An already-disabled package stays false, so the checks can only lower the flag.
                // If isPackageSuspended throws, for example with the SecurityException
                // DevicePolicyManager raises when the app is not device or profile owner, the
                // package is reported as enabled.
                if (enabled) {
                    if (!normalDevice) {
                        try {
                            if (disabledApplications.containsKey(packageName) || dpm.isPackageSuspended(adminReceiver, packageName)) {
                                enabled = false;
                            } else {
                                enabled = true;
                            }
                        } catch (Throwable t) {
                            enabled = true;
                        }
                    }
                }
                out.append(enabled)
                        .append("\\");

                preliminary.add(out.toString());
            }
        }

        // Receives every package name that produced a record, in PackageManager order, before the
        // records are sorted.
        ShortcutHelper.process(onlyPackages);
        // Sorting by the whole record string, which starts with the process name, makes the output
        // independent of the order PackageManager returns, so the same set of apps always yields
        // the same applist2 string.
        Collections.sort(preliminary);

        StringBuilder sb = new StringBuilder(8192);
        // A separator is written only between records, so there is no leading or trailing ';'. An
        // empty record list produces an empty string.
        for (int i = 0; i < preliminary.size(); i++) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(preliminary.get(i));
        }

        writeList(preliminary);
        return sb.toString();
    }

    public static DataGatheringInjector injector = null;

    /**
     * The app_version resource is URL-encoded once, when the instance is built, with the
     * single-argument URLEncoder.encode, which uses the platform default charset. A value of
     * APP_VERSION has no characters that change under encoding, so addClientVersion can compare
     * the encoded form with that literal.
     */
    private final String appVersion = URLEncoder.encode(ApplicationContext.getContext().getString(R.string.app_version));

    /**
     * Returns a request for url holding every gathered parameter. The step order matters:
     * deviceInfo must exist before the helpers that read it, ParameterChangeDetector.prepare runs
     * before the first parameter is added, and addActivationId reads the serial before addSerial
     * may persist a freshly derived one. Exceptions from MDMDeviceInfo creation or from the direct
     * addParameter calls here reach the caller. Exceptions inside the helpers are mostly logged
     * instead.
     */
    public final HTTPURLParameter gatherData(String url, String pwd, MDMWrapper wrapper, JSONCursor enrollmentData, MDMServerConnection connection) throws DeviceException, UnsupportedEncodingException {


        HTTPURLParameter ret = new HTTPURLParameter(url);
        // Records when the request was assembled. This is separate from inventory_timestamp, which
        // comes from object construction.
        ret.setClock(System.currentTimeMillis());
        deviceInfo = new MDMDeviceInfo(ApplicationContext.getContext());
        AppLog.i(TAG, "Data gathering [START]");

        // Called before any parameter is added to ret.
        ParameterChangeDetector.prepare();
        this.addActivationId(ret, enrollmentData);
        this.addimeiNumber(ret);

        SlotHelper.addParameters(ret);
        this.addUptime(ret);

        ProfileHelper profiler = new ProfileHelper("gather");

        // The counter is only read here, with 0 when nothing is stored. Nothing in this method
        // increments it.
        ret.addParameter("data_gathering_counter", Long.toString(MDM.DB().getLong("data_gathering_count", 0)));
        ret.addParameter("inventory_timestamp", Long.toString(startedAt)); //when the process started

        addAsyncId(wrapper, ret);
        profiler.tick("asyncid");
        addBackupData(wrapper, ret, connection);
        profiler.tick("backup");
        // A verified number from the wrapper goes out as verphone. The SIM-derived msisdn is added
        // later, through addWiFiMacAddress.
        verifyPhoneNumber(wrapper, ret);
        addPassword(pwd, ret);
        // Each gather requests a new session key. appHashValue asks for another one near the end,
        // so sesskey and the key used for apphash come from separate calls.
        addSessionKey(wrapper, ret);
        addClientVersion(ret);
        addPlatform(wrapper, ret);
        addManufacturer(ret);
        addModelName(ret);
        addOSVersion(ret);
        profiler.tick("model");
        addSerial(wrapper, ret);
        addSDKDetail(ret);
        profiler.tick("serial");

        // Knox parameters are gathered only when KnoxHelper.hasKNOX is true. The profiler tick
        // that follows runs either way.
        if (KnoxHelper.hasKNOX()) {
            KnoxCompatibilityLayer.gatherParameters(ret, wrapper.getAppContext());
        }
        profiler.tick("knox");
        addOperatorInfo(ret);
        profiler.tick("oper");
        // Besides mac, this step adds iccid, imsi and msisdn, because the SIM lookup lives in the
        // same helper.
        addWiFiMacAddress(ret);
        addRebrandValue(ret);
        addAdditonalValues(ret);
        addBatteryValue(wrapper, ret);
        addPushConfiguration(wrapper, ret);
        addFirebasaeValue(ret);
        addDozeModeValue(wrapper, ret);
        addActiveTime(ret);
        addLanguage(wrapper, ret);
        profiler.tick("lang");
        addGPS(wrapper, ret);
        profiler.tick("gps");
        addTimeInfo(ret);
        addJailbrokenValue(wrapper, ret);
        profiler.tick("root");
        this.addEncryptionStatus(wrapper, ret);
        profiler.tick("encryption");
        addMemoryValue(ret);
        profiler.tick("disk");
        generateMessageConfirmation(wrapper, ret);
        addTargetValue(ret);
        addConnectionPolicy(ret);
        profiler.tick("connection_policy");
        addFileCommandResponse(wrapper, ret);
        profiler.tick("file_command");
        wrapper.addStartTime(ret);
        setSecurityCode(wrapper, ret);
        adminGrantValue(ret);
        autolockValue(ret);
        profiler.tick("autolock");
        SecondaryUserHelper.addPostField(ret);
        // The device configuration step is timed on its own. The logged change value is the
        // configuration length, -2 when there is no configuration or -1 after an error.
        long t1 = System.currentTimeMillis();
        AppLog.w(TAG, "device config [start]");
        int change = this.addDeviceConfiguration(wrapper, ret);
        long t2 = System.currentTimeMillis();
        AppLog.w(TAG, "device config [end] " + change + " => " + (t2 - t1) + " ms");
        profiler.tick("device_conf");
        addAndroidID(ret);

        PowerMagementHelper.addParameters(ret, wrapper);
        addWipeConfirmation(ret, wrapper);
        addDeactivateConfirmation(ret, wrapper);
        addUninstallConfirmation(ret, wrapper);
        KMEHelper.addParameters(ret, wrapper);
        IntegrationsHelper.add(ret);
        AFWHelper.addCompatibility(ret, wrapper.getAppContext());

        addExtendMDMSupport(wrapper, ret);
        addPackageName(wrapper, ret);
        ExtendedMDMHelper.getVersion(ret, wrapper.getAppContext());
        // The password policy helper gets a device admin built on the same context that this
        // gather's MDMDeviceInfo holds.
        PasswordPolicyHelper.addParameters(new MDMDeviceAdmin(deviceInfo._context), wrapper, ret);
        profiler.tick("password_policy");

        addDebugData(wrapper, ret);
        // The app inventory is placed near the end. It may be skipped entirely when the stored
        // change and sent timestamps show nothing new.
        pushInstalledApplications(ret);
        profiler.tick("installed_apps");

        appHashValue(wrapper, ret);
        addAfwScheduleData(ret);
        ResetPasswordTokenPolicyHelper.report(ret);

        return ret;
    }

    /**
     * afw_schedule_status is always added unless something throws. The weekly schedule string
     * follows only when isScheduled returns true; isScheduled is called twice, once for each
     * parameter. Any exception drops whatever has not yet been added and is logged at debug level.
     */
    private void addAfwScheduleData(HTTPURLParameter ret) {
        try {
            ret.addParameter("afw_schedule_status", String.valueOf(AfwScheduler.isScheduled()));

            //if it is true then add the current schedule string to the post parameter
            if (AfwScheduler.isScheduled())
                ret.addParameter("afw_schedule_data", String.valueOf(AfwScheduler.getWeeklySchedule()));
        } catch (Exception e) {
            Log.d(TAG, "addAfwScheduleData Exception: " + e.getMessage());
        }
    }

    /**
     * Nothing is added when data is null. A stored activation_id equal to ACTIVATION is replaced
     * by hash(imei) + "|" + hash(serial). In a work profile, both inputs get a /p suffix before
     * hashing, so an IMEI of 123 and serial ABC become hash("123/p")|hash("ABC/p"). Any other
     * value is sent unchanged.
     */
    private void addActivationId(HTTPURLParameter ret, JSONCursor data) {
        if (data != null) {
            try {
                String value = data.optString("activation_id");
                if (value.equals("ACTIVATION")) {
                    // Uses getSerial, which prefers the serial from the enrollment request and
                    // does not persist anything. A null result is replaced with unknown before
                    // hashing.
                    String serial = getSerial(MDMWrapper.getInstance());
                    if (serial == null) serial = "unknown";
                    String imei = deviceInfo.getIMEI();
                    if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                        serial += "/p";
                        imei += "/p";
                        value = DeviceIdHelper.hash(imei) + "|" + DeviceIdHelper.hash(serial);
                    } else {
                        value = DeviceIdHelper.hash(imei) + "|" + DeviceIdHelper.hash(serial);
                    }
                }
                ret.addParameter("activationid", value);
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        }
    }

    /**
     * IMEI values of /p or the empty string are not sent. A null IMEI throws on equalsIgnoreCase
     * and is logged, so no imei parameter is added then either.
     */
    private void addimeiNumber(HTTPURLParameter ret) {
        try {
            String imei = deviceInfo.getIMEI();
            if (imei.equalsIgnoreCase("/p")) {
                return;
            } else if (imei.equalsIgnoreCase("")) {
                return;
            } else ret.addParameter("imei", imei);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addUptime(HTTPURLParameter ret) {
        try {
            ret.addParameter("uptime_since_boot", String.valueOf(deviceInfo.getUptime()));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * asyncid is added only when the wrapper holds a non-null exchange id.
     */
    private void addAsyncId(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String id = wrapper.getExchangeId();
            if (id != null) {
                ret.addParameter("asyncid", id);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Parameters are added only when a connection is given and it reports a manual backup. br_data
     * lists the enabled categories, so it is contacts, calendar, contacts,calendar, or the empty
     * string when neither category is enabled.
     */
    private void addBackupData(MDMWrapper wrapper, HTTPURLParameter ret, MDMServerConnection connection) {
        try {
            if (connection != null) {
                if (connection.isManualBackup()) {
                    ret.addParameter("br_operation", "backup");
                    String backup = "";
                    if (wrapper.areContactsEnabledForBackup()) {
                        backup = "contacts";
                    }
                    if (wrapper.areCalendarsEnabledForBackup()) {
                        if (backup.length() > 0) backup += ",";
                        backup += "calendar";
                    }

                    ret.addParameter("br_data", backup);
                }
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);

        }
    }

    /**
     * Within this class, this is reached only from addWiFiMacAddress once a non-empty ICCID was
     * found. A known IMSI is sent, and a number stored under msisdn_ plus that IMSI takes
     * precedence over a live lookup. A null IMSI is sent as an empty imsi and falls back to
     * addPhoneNumber.
     */
    private void addIMSI(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String value = deviceInfo.getIMSI();
            AppLog.d(TAG, "imsi raw:" + value);
            if (value != null) {
                ret.addParameter("imsi", value);

                String msisdn = wrapper.getDB().getString("msisdn_" + value, null);
                if (msisdn != null) {
                    // In a work profile the stored number gets a /p suffix, so even an empty
                    // stored number becomes /p and passes the emptiness check below.
                    if (AFWHelper.isWorkProfile(wrapper.getAppContext())) {
                        msisdn += "/p";
                    }
                    if (!StringHelper.isEmpty(msisdn)) {
                        ret.addParameter("msisdn", msisdn);
                    }
                } else {
                    addPhoneNumber(ret);
                }
            } else {
                ret.addParameter("imsi", "");
                addPhoneNumber(ret);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * The number from deviceInfo is used first, then PhoneNumberHelper.getLine1. msisdn is added
     * only when one of them is non-empty, so no empty msisdn is sent from here.
     */
    private void addPhoneNumber(HTTPURLParameter ret) {
        try {
            String msisdn = deviceInfo.getPhoneNumer();
            if (msisdn == null || StringHelper.isEmpty(msisdn)) {
                msisdn = PhoneNumberHelper.getLine1();
                if (msisdn != null && !StringHelper.isEmpty(msisdn)) {
                    ret.addParameter("msisdn", msisdn);
                }
            } else {
                ret.addParameter("msisdn", msisdn);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void verifyPhoneNumber(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String verphone = wrapper.getPhoneNumber();
            if (verphone != null && verphone.length() > 0) {
                ret.addParameter("verphone", verphone);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * pwd is added only when a password was passed to gatherData.
     */
    private void addPassword(String pwd, HTTPURLParameter ret) {
        if (pwd != null) {
            try {
                ret.addParameter("pwd", pwd);
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        }
    }

    private void addSessionKey(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            ret.addParameter("sesskey", wrapper.generateNewSessionKey());
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * When MDMWrapper.VERBOSE is set and the resource still holds the literal APP_VERSION, in any
     * case, a fixed version string is sent instead. In every other case the encoded resource value
     * is sent.
     */
    private void addClientVersion(HTTPURLParameter ret) {
        try {
            if (MDMWrapper.VERBOSE) {
                if (appVersion.equalsIgnoreCase("APP_VERSION")) {
                    ret.addParameter("clientver", "6.14.00");
                } else {
                    ret.addParameter("clientver", appVersion);
                }
            } else {
                ret.addParameter("clientver", appVersion);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * The platform value depends only on whether the app runs in a work profile: 9 when it does, 4
     * otherwise.
     */
    private void addPlatform(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            if (AFWHelper.isWorkProfile(wrapper.getAppContext())) {
                ret.addParameter("platform", "9");
            } else {
                ret.addParameter("platform", "4");
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addManufacturer(HTTPURLParameter ret) {
        try {
            ret.addParameter("manufacturer", deviceInfo.getManufacturer());
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addModelName(HTTPURLParameter ret) {
        try {
            ret.addParameter("modelname", deviceInfo.getModelName());
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addOSVersion(HTTPURLParameter r) {
        try {
            r.addParameter("osversion", deviceInfo.getRefinedOSVersion());
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * The four parameters share one try block, so an exception on any line, such as reading
     * SECURITY_PATCH, drops that parameter and every one after it. csdk comes from Release.SDK_INT
     * and dsdk from the running system's Build.VERSION.SDK_INT.
     */
    private void addSDKDetail(HTTPURLParameter r) {
        try {
            r.addParameter("security_patch", Build.VERSION.SECURITY_PATCH);
            r.addParameter("csdk", Integer.toString(Release.SDK_INT));
            r.addParameter("dsdk", Integer.toString(Build.VERSION.SDK_INT));
            r.addParameter("build_version", getAppContext().getString(R.string.build_number));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }


    /**
     * A null operator is sent as an empty oper parameter rather than being left out.
     */
    private void addOperatorInfo(HTTPURLParameter ret) {
        try {
            String oper = deviceInfo.getOperatorInfo();
            if (oper != null) {
                ret.addParameter("oper", oper);
            } else {
                ret.addParameter("oper", "");
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * The MAC address and the SIM data use separate try blocks, so a failing MAC lookup does not
     * prevent iccid, imsi or msisdn from being added.
     */
    private void addWiFiMacAddress(HTTPURLParameter ret) {
        try {
            String value = deviceInfo.getWiFiMacAddress();
            if (value != null) {
                ret.addParameter("mac", value);
            }

        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            Object object = ApplicationContext.getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            String card = "";
            SubscriptionManager api = (SubscriptionManager) object;
            if (api != null) {
                // Only the first active subscription's ICCID is used. A missing
                // SubscriptionManager, a null or empty list, or a null ICCID all leave card empty.
                // A SecurityException, which getActiveSubscriptionInfoList raises without
                // phone-state permission, is caught below and leaves all three SIM parameters out.
                List<SubscriptionInfo> subs = api.getActiveSubscriptionInfoList();
                if (subs != null) {
                    if (subs.size() > 0) {
                        card = subs.get(0).getIccId();
                        if (card == null) {
                            card = "";
                        }

                    }
                }
            }
            ret.addParameter("iccid", card);
            // Without an ICCID, imsi and msisdn are sent explicitly empty and addIMSI is not
            // consulted.
            if (StringHelper.isEmpty(card)) {
                ret.addParameter("imsi", "");
                ret.addParameter("msisdn", "");
            } else {
                addIMSI(MDMWrapper.getInstance(), ret);
            }

        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addRebrandValue(HTTPURLParameter ret) {
        try {
            ret.addParameter("rebrand_id", Release.MDM_POST_PARAMTER_ID);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * ua and swvers share one try block, so a failure reading the user agent also drops swvers.
     */
    private void addAdditonalValues(HTTPURLParameter ret) {
        try {
            ret.addParameter("ua", deviceInfo.getUserAgent());
            ret.addParameter("swvers", deviceInfo.getOSVersionDetails());
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Sends the battery value last cached under BATTERY_VALUE. Nothing is measured here, and the
     * parameter is omitted when nothing is cached.
     */
    private void addBatteryValue(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {

            String batt = wrapper.getDB().getString("BATTERY_VALUE", null);
            if (batt != null) {
                ret.addParameter("batt", batt);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Requests the FCM token asynchronously and polls for it on the calling thread for about five
     * seconds. A fresh token is sent as fcm|success|<token>; after a failed task or a timeout, the
     * last token stored in the DB is sent instead, if any. Tasks calls an executor-less listener
     * on the main thread, so the listener cannot run while the main thread sleeps here, and a
     * fresh token is only seen when this runs on another thread.
     */
    private void addPushConfiguration(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            final AtomicBoolean done = new AtomicBoolean(false);
            final AtomicReference<String> result = new AtomicReference<>();
            try {
                // A failed initializeApp is only logged. The token request below is still
                // attempted and has its own catch.
                FirebaseApp.initializeApp(getAppContext());
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage());
            }
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                try {
                                    if (!task.isSuccessful()) {
                                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                        wrapper.getDB().getString(Constants.Keys.FCM_Token.toString(), null);
                                        return;
                                    }
                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    // The fresh token is written to storage before it is published
                                    // to the polling loop. The fallback read after a timeout, and
                                    // later gathers, can then see it.
                                    if (token != null) wrapper.getDB().setString(Constants.Keys.FCM_Token.toString(), token);
                                    result.set(token);
                                } finally {
                                    // done is set in finally, so the loop also stops waiting when
                                    // the task failed or getResult threw.
                                    done.set(true);
                                }
                            }
                        });

                // wait up to 5 seconds for the token
                long until = System.currentTimeMillis() + 5000;
                // The loop sleeps before each check, so even an already-finished task costs at
                // least 100 ms. The last check can come up to one sleep after the five-second
                // deadline. When done is set with a null result, the loop breaks to the
                // stored-token fallback.
                do {
                    Thread.sleep(100);
                    long now = System.currentTimeMillis();
                    if (now > until) {
                        break;
                    }
                    if (done.get()) {
                        String value = result.get();
                        if (value != null) {
                            ret.addParameter("push_configuration", "fcm|success|" + value);
                            return;
                        }
                        break;
                    }
                } while (true);

                String token = wrapper.getDB().getString(Constants.Keys.FCM_Token.toString(), null);
                if (token != null) {
                    ret.addParameter("push_configuration", "fcm|success|" + token);
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addFirebasaeValue(HTTPURLParameter ret) {
        try {
            ret.addParameter("firebase", "1");
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addDozeModeValue(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            ret.addParameter("doze", AntiDozeHelper.getConnectionParameter(wrapper.getAppContext()));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Sends the same deviceInfo.getUptime value as uptime_since_boot, under a second name.
     */
    private void addActiveTime(HTTPURLParameter ret) {
        try {
            ret.addParameter("active", String.valueOf(deviceInfo.getUptime()));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * lang is added only for a non-null, non-empty LCID.
     */
    private void addLanguage(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String lang = LanguageHelper.getLanguageLCID(wrapper.getAppContext());
            if (lang != null && !lang.isEmpty()) {
                ret.addParameter("lang", lang);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addGPS(MDMWrapper wrapper, HTTPURLParameter ret) {
    }

    // tz is the offset from UTC in hours
    private void addTimeInfo(HTTPURLParameter ret) {
        try {
            Calendar calendar = new GregorianCalendar();
            ret.addParameter("ct", DateTime.formatMDMTime(calendar.getTimeInMillis()));
            // The offset includes daylight saving for the current instant. Integer division
            // truncates toward zero, so +5:30 (19,800,000 ms) is sent as 5 and -3:30 as -3.
            ret.addParameter("tz", String.valueOf(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / (3600 * 1000)));

            // dls is 1 while the default time zone observes daylight time at the current moment,
            // otherwise 0.
            if (calendar.getTimeZone().inDaylightTime(calendar.getTime())) {
                ret.addParameter("dls", "1");
            } else {
                ret.addParameter("dls", "0");
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addJailbrokenValue(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            ret.addParameter("jailbroken", RootHelper.isDeviceRooted(wrapper.getAppContext()) ? "1" : "0");
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * The status is stored when nothing has been stored yet and whenever it changes, so every
     * reading is compared against the last stored value. When the current status differs from it
     * and equals 2, reactOnEncrypted is called.
     */
    private void addEncryptionStatus(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            boolean save = false;
            int old_status = wrapper.sharedStorage.getInt(Constants.Keys.EncryptionStatus.toString(), -1);
            int now_status = wrapper.getDeviceEncryptionStatus();
            // With no stored value, the reading is only saved, so a device already at 2 on the
            // first run never triggers reactOnEncrypted. Stored 1 and now 2 saves and reacts;
            // stored 2 and now 2 does nothing; stored 2 and now 1 saves without reacting.
            if (old_status == -1) {
                save = true;
            } else {
                if (old_status != now_status) {
                    save = true;
                    if (now_status == 2) {
                        EncryptionHelper.reactOnEncrypted(wrapper);
                    }
                }
            }
            if (save) {
                wrapper.sharedStorage.putInt(Constants.Keys.EncryptionStatus.toString(), now_status);
            }

            // The current status is sent on every gather, whether or not it changed.
            ret.addParameter("device_encryption_status", String.valueOf(now_status));

        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * All six storage figures share one try block, so an exception from any StorageUtil getter
     * drops that value and all those after it.
     */
    private void addMemoryValue(HTTPURLParameter ret) {
        try {
            StorageUtil su = new StorageUtil(getAppContext());
            ret.addParameter("ram", String.valueOf(su.getTotalRAM()));
            ret.addParameter("fram", String.valueOf(su.getFreeRAM()));
            ret.addParameter("flash", String.valueOf(su.getTotalFlash()));
            ret.addParameter("fflash", String.valueOf(su.getFreeFlash()));
            ret.addParameter("disk", String.valueOf(su.getTotalMemoryCard()));
            ret.addParameter("fdisk", String.valueOf(su.getFreeMemoryCard()));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Pending message confirmations go out as conf when the wrapper has any. postCleanup later
     * calls removeConfirmedMessages on the same wrapper.
     */
    private void generateMessageConfirmation(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String data = wrapper.generateMessageConfirmation();
            if (data != null) {
                ret.addParameter("conf", data);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addTargetValue(HTTPURLParameter ret) {
        try {
            ret.addParameter("target", getAppContext().getString(R.string.target_name));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addConnectionPolicy(HTTPURLParameter ret) {
        try {
            String data = ConnectionChangePolicy.buildStatus();
            if (data != null) {
                ret.addParameter("connection_policy", data);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * When a file command response exists, both fconf and the norepeatfc flag are sent.
     * postCleanup calls removeConfirmedFileCommands.
     */
    private void addFileCommandResponse(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String data = wrapper.getFileCommandResponse();
            if (data != null) {
                AppLog.d(TAG, "file command reponse:" + data);
                ret.addParameter("norepeatfc", "1"); //not repeat confirmation of FC
                ret.addParameter("fconf", data);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * The security code is sent only when the stored PreferencesSendSecurityCode setting is
     * anything other than 0. A missing setting counts as 0.
     */
    private void setSecurityCode(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String saved_setting = wrapper.getDB().getString(SharedStorageUID.Names.PreferencesSendSecurityCode.toString(), "0");
            if (!saved_setting.equals("0")) { //by default. it is set to 0
                ret.addParameter("seccode", wrapper.getSecurityCode());
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void adminGrantValue(HTTPURLParameter ret) {
        try {
            if (MDMDeviceAdmin.isEnabled(deviceInfo._context)) {
                ret.addParameter("admin_granted", String.valueOf(1));
            } else {
                ret.addParameter("admin_granted", String.valueOf(0));
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Starts from the system screen-off timeout in milliseconds, and a non-null SAFE lock delay
     * replaces it. Integer division to minutes turns 30000 into 0, 90000 into 1 and 600000 into
     * 10. When SCREEN_OFF_TIMEOUT is not set, Settings.System.getInt throws
     * SettingNotFoundException, which is caught, and autolock is omitted.
     */
    private void autolockValue(HTTPURLParameter ret) {
        try {
            int timeout = Settings.System.getInt(ApplicationContext.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            final Integer lockDelay = SAFE.getPasswordLockDelay(deviceInfo._context);
            long out = timeout;
            if (lockDelay != null) {
                out = lockDelay;
            }
            // reported in minutes
            ret.addParameter("autolock", String.valueOf(out / (1000 * 60)));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Returns the configuration string's length when it was added, -2 when the helper returned
     * null, and -1 when it threw. gatherData uses this only in its timing log.
     */
    private int addDeviceConfiguration(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String config = DeviceConfigurationHelper.load(wrapper);
            if (config != null) {
                ret.addParameter("device_configurations", config);
                return config.length();
            } else {
                return -2; //special, no data
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        return -1; //error occured;
    }

    private void addAndroidID(HTTPURLParameter ret) {
        try {
            ret.addParameter("android_id", deviceInfo.getAndroidId());
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addExtendMDMSupport(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            String value = wrapper.getExtendedMdmSupport();
            if (value != null) {
                ret.addParameter("extended_mdm_lib", value);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Adds four stored counters and flags, each defaulting to 0, plus the app's package name.
     * Every value has its own try block, so a failure affects only that one parameter.
     */
    private void addPackageName(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            ret.addParameter("setup_wizard_knox_status", "" + MDMWrapper.getInstance().getDB().getLong("setup_wizard_knox_status", 0));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            ret.addParameter("connections_since_boot", "" + MDMWrapper.getInstance().getDB().getLong("connections_since_boot", 0));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            ret.addParameter("boot_aware", "" + MDMWrapper.getInstance().getDB().getLong("boot_aware", 0));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            ret.addParameter("boot_aware_offline", "" + MDMWrapper.getInstance().getDB().getLong("boot_aware_offline", 0));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            ret.addParameter("package_name", wrapper.getAppContext().getPackageName());
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Runs only when Features.SEND_APP_HASH is set. The hash is calculated over the app's own
     * package with a newly generated session key, and apphash is omitted when the result is null.
     */
    private void appHashValue(MDMWrapper wrapper, HTTPURLParameter ret) {
        if (Features.SEND_APP_HASH) {
            try {
                String sessionKey = wrapper.generateNewSessionKey();
                final String appSignature = DataGatheringHelper.calculateAppHash(wrapper.getAppContext().getPackageName(), wrapper.getAppContext(), sessionKey);
                if (appSignature != null) {
                    ret.addParameter("apphash", appSignature);
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        }
    }

    /**
     * wipe_flags, enrollment_uuid, enrolled_at and connection_count are added first on every call.
     * For deviceserial, the MDM_SERIAL setting wins. Otherwise, a non-empty serial in the stored
     * enrollment request means no deviceserial is sent. Failing that, a previously stored serial
     * is sent, and only when none is stored is a new one derived, checked and persisted.
     */
    private void addSerial(MDMWrapper wrapper, HTTPURLParameter ret) {
        this.addWipeFlags(ret);
        this.addEnrollmenUID(ret);
        this.enrolledAt(ret);
        this.addValidCounter(wrapper, ret);
        String serialFromSettings = MDMWrapper.loadString(ApplicationContext.getContext(), "MDM_SERIAL");


        if (serialFromSettings != null) {
            try {
                //if found display it
                ret.addParameter("deviceserial", serialFromSettings);
            } catch (UnsupportedEncodingException e) {

            }
        } else {
            try {
                //don't send serial in the check in if it exists in enrollment
                String enrollment = MDMWrapper.loadString(getAppContext(), Constants.Flags.Enrollment.toString());
                if (enrollment != null) {
                    JSONObject request = JS.doc(new JSONObject(enrollment), "request");
                    String s = JS.s(request, "serial");
                    // This return skips the stored and derived serials below as well, so
                    // deviceserial is left out of this gather.
                    if (s.length() > 0) {
                        return;
                    }
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
            try {
                String ret_serial_number = wrapper.getDB().getString(Constants.Keys.SerialNumber.toString(), null);
                if (ret_serial_number != null) {
                    // A stored /p or empty value means an earlier gather persisted nothing usable,
                    // so no serial is sent and none is derived again.
                    if (ret_serial_number.equalsIgnoreCase("/p")) {
                        return;
                    } else if (ret_serial_number.equalsIgnoreCase("")) {
                        return;
                    } else {
                        ret.addParameter("deviceserial", ret_serial_number);
                    }
                } else {
                    // Sources are tried in order: MDMWrapper.getSerialNumber, then SAFE, then
                    // MDMWrapper.getDeviceId. Each later source is used only when the earlier
                    // result is empty.
                    ret_serial_number = MDMWrapper.getSerialNumber();
                    if (StringHelper.isEmpty(ret_serial_number)) {
                        AppLog.d(TAG, "basic serial does not work");
                        ret_serial_number = SAFE.getSerialNumber(wrapper.getAppContext());
                    }
                    if (StringHelper.isEmpty(ret_serial_number)) {
                        AppLog.d(TAG, "SAFE serial does not work");
                        ret_serial_number = MDMWrapper.getDeviceId();
                    }
                    AppLog.i(TAG, "serial=[" + ret_serial_number + "]");
                    if (!StringHelper.isEmpty(ret_serial_number)) {
                        if (ret_serial_number.equalsIgnoreCase("unknown")) {
                            return;
                        } else {
                            // A serial made only of zeros, such as 0000, is rejected and not
                            // stored, so derivation is tried again on the next gather.
                            boolean allZeros = true;
                            for (int i = 0; i < ret_serial_number.length(); i++) {
                                if (ret_serial_number.charAt(i) != '0') {
                                    allZeros = false;
                                    break;
                                }
                            }
                            if (allZeros) {
                                return;
                            }
                            if (AFWHelper.isWorkProfile(wrapper.getAppContext())) {
                                ret_serial_number += "/p";
                            }
                            // The derived value, including any /p suffix, is stored before it is
                            // sent. Later gathers take the stored branch above. For example,
                            // ABC123 derived in a work profile is saved and sent as ABC123/p.
                            wrapper.getDB().setString(Constants.Keys.SerialNumber.toString(), ret_serial_number);
                            if (!ret_serial_number.equalsIgnoreCase("unknown") && !ret_serial_number.equalsIgnoreCase("unknown/p")) {
                                if (ret_serial_number.equalsIgnoreCase("/p")) {
                                    return;
                                } else {
                                    ret.addParameter("deviceserial", ret_serial_number);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        }
    }

    /**
     * Returns a serial without writing anything, in this order: a non-empty enrollment-request
     * serial, then any stored value exactly as stored, even an empty string or /p, then a freshly
     * derived one. The derived value must not be unknown or all zeros and gets /p in a work
     * profile. Unlike addSerial, the MDM_SERIAL setting is not consulted. Any exception after the
     * enrollment lookup yields null.
     */
    public String getSerial(MDMWrapper wrapper) {
        try {
            String enrollment = MDMWrapper.loadString(getAppContext(), Constants.Flags.Enrollment.toString());
            if (enrollment != null) {
                JSONObject request = JS.doc(new JSONObject(enrollment), "request");
                String s = JS.s(request, "serial");
                if (s.length() > 0) {
                    return s;
                }
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        try {
            String ret_serial_number = wrapper.getDB().getString(Constants.Keys.SerialNumber.toString(), null);
            if (ret_serial_number != null) {
                // A stored value is returned as is. If an earlier gather stored ABC123/p, that
                // exact string is used by addActivationId.
                return ret_serial_number;
            } else {
                ret_serial_number = MDMWrapper.getSerialNumber();
                if (StringHelper.isEmpty(ret_serial_number)) {
                    AppLog.d(TAG, "basic serial does not work");
                    ret_serial_number = SAFE.getSerialNumber(wrapper.getAppContext());
                }
                if (StringHelper.isEmpty(ret_serial_number)) {
                    AppLog.d(TAG, "SAFE serial does not work");
                    ret_serial_number = MDMWrapper.getDeviceId();
                }
                if (!StringHelper.isEmpty(ret_serial_number)) {
                    if (ret_serial_number.equalsIgnoreCase("unknown")) {
                        return null;
                    } else {
                        boolean allZeros = true;
                        for (int i = 0; i < ret_serial_number.length(); i++) {
                            if (ret_serial_number.charAt(i) != '0') {
                                allZeros = false;
                                break;
                            }
                        }
                        if (allZeros) {
                            return null;
                        }
                        if (AFWHelper.isWorkProfile(wrapper.getAppContext())) {
                            ret_serial_number += "/p";
                        }

                        if (ret_serial_number.equalsIgnoreCase("unknown")) {
                            return null;
                        } else if (ret_serial_number.equalsIgnoreCase("unknown/p")) {
                            return null;
                        } else {
                            return ret_serial_number;
                        }
                    }
                } else {
                    return null;
                }
            }
        } catch (Throwable ignored) {

        }
        return null;
    }

    /**
     * Reports the stored valid_connection_count, or 0 when it is absent.
     */
    private void addValidCounter(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            long connection_counter = wrapper.getDB().getLong("valid_connection_count", 0);
            ret.addParameter("connection_count", Long.toString(connection_counter));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * The first call that finds no stored value saves the current time in milliseconds. Every
     * later gather sends that same value, so it records the first gather after the flag was empty.
     */
    private void enrolledAt(HTTPURLParameter ret) {
        try {
            String enrolled_at = MDMWrapper.loadString(getAppContext(), Constants.Flags.EnrolledAt.name());
            if (enrolled_at == null) {
                enrolled_at = Long.toString(System.currentTimeMillis());
                MDMWrapper.storeString(getAppContext(), Constants.Flags.EnrolledAt.name(), enrolled_at);
            }
            ret.addParameter("enrolled_at", enrolled_at);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addWipeFlags(HTTPURLParameter ret) {
        try {
            long wipe_flags = MDM.DB().getLong("wipe_flags", 0);
            // The stored long is narrowed to int, keeping only its low 32 bits. For example,
            // 4294967297 is sent as 1.
            ret.addParameter("wipe_flags", Integer.toString((int) wipe_flags));
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * A 32-character random hex string is created once and stored. Every later gather sends the
     * same value until the stored flag is removed.
     */
    private void addEnrollmenUID(HTTPURLParameter ret) {
        try {
            String uuid = MDMWrapper.loadString(getAppContext(), Constants.Flags.EnrollmentID.name());
            if (uuid == null) {
                uuid = WaitForPhoneConfirmation.getRandomHexString(32);
                MDMWrapper.storeString(getAppContext(), Constants.Flags.EnrollmentID.name(), uuid);
            }
            ret.addParameter("enrollment_uuid", uuid);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * wipe_state is sent only when one is stored. The same pattern is used for the deactivate and
     * uninstall states below.
     */
    private void addWipeConfirmation(HTTPURLParameter ret, MDMWrapper wrapper) {
        try {
            String wipe_state = wrapper.getDB().getString(Constants.Keys.WipeState.toString(), null);
            if (wipe_state != null) {
                ret.addParameter("wipe_state", wipe_state);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addDeactivateConfirmation(HTTPURLParameter ret, MDMWrapper wrapper) {
        try {
            String deactivate_state = wrapper.getDB().getString(Constants.Keys.DeactivateState.toString(), null);
            if (deactivate_state != null) {
                ret.addParameter("deactivate_state", deactivate_state);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void addUninstallConfirmation(HTTPURLParameter ret, MDMWrapper wrapper) {
        try {
            String uninstall_state = wrapper.getDB().getString(Constants.Keys.UninstallState.toString(), null);
            if (uninstall_state != null) {
                ret.addParameter("uninstall_state", uninstall_state);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    private void unusedParameters(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            ret.addParameter("ramfree", String.valueOf(deviceInfo.getFreeRAM()));
            ret.addParameter("int", String.valueOf(wrapper.getUserConnectionInterval()));


            String push_pref = wrapper.getDB().getString(Constants.Keys.PushConfigurationSettings.toString(), "");
            if (push_pref == null) {
                push_pref = "";
            }
            ret.addParameter("push_settings", push_pref);

            ret.addParameter("priv_log", wrapper.getDB().getString("ACTIVATION_SETTING_DEBUG_LOGGING", "0"));
            ret.addParameter("priv_key", String.valueOf(wrapper.getPrivacySendSecurityCodeValue()));

            String iap2 = wrapper.getIAP2(deviceInfo.getWifiManager());
            if (iap2 != null) {
                ret.addParameter("iap2", iap2);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * When AppInventoryOptimizeCalculation is 1, the inventory is skipped unless the last recorded
     * change is newer than the last successful send. Change 2000 with sent 1500 reports; change
     * 1000 with sent 1500 skips; with neither stored, 0 <= 0 also skips. EnableLegacyAppList
     * defaults to 1, so by default a report is built.
     */
    private void pushInstalledApplications(HTTPURLParameter ret) {
        try {
            boolean mustReport = true;
            if (MDM.DB().getLong(Constants.Keys.AppInventoryOptimizeCalculation.toString(), 0) == 1) {
                long change_last_timestamp = MDM.DB().getLong(Constants.Keys.AppInventoryChange.toString(), 0);
                long sent_last_timestamp = MDM.DB().getLong(Constants.Keys.AppInventorySentSuccess.toString(), 0);
                if (change_last_timestamp <= sent_last_timestamp) {
                    mustReport = false;
                    AppLog.i(TAG, "Skipping applist2 calculation");
                }
            }
            if (mustReport) {
                if (MDM.DB().getLong(Constants.Keys.EnableLegacyAppList.name(), 1) == 1) {
                    ret.addParameter("applist2", getAppList(ApplicationContext.getContext()));
                    // Only the time of calculation is recorded here. AppInventorySentSuccess,
                    // which the skip check compares against, is not written by this class.
                    MDM.DB().putLong(Constants.Keys.AppInventoryCalculation.toString(), System.currentTimeMillis());
                }
            }

        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * With DebugMode 0 or any value other than 1, nothing is added. With 1, the last
     * device-admin-disabled flag is sent along with the activity entries returned by
     * findMostRecent. INFO entries are dropped, each kept entry gets a when field from its
     * _updated_at, and the JSON array is sent Base64-encoded from default-charset bytes.
     */
    private void addDebugData(MDMWrapper wrapper, HTTPURLParameter ret) {
        try {
            long debugMode = wrapper.getDB().getLong(Constants.Keys.DebugMode.toString(), 0);
            if (debugMode == 0) {

            } else if (debugMode == 1) {
                // attach last MDM disable value
                ret.addParameter("debug_last_mdm_disabled", Long.toString(wrapper.getFlag(Constants.Flags.LastDeviceAdminDisabled.toString())));
                // attach user log
                List<JSONCursor> items = wrapper.getDB().findMostRecent("activity", 2678400, 100); // most recent
                JSONArray array = new JSONArray();
                for (JSONCursor item : items) {
                    if (item.optString("type", "").equals("INFO")) {
                        continue;
                    }
                    item.put("when", item._updated_at);
                    array.put(item);
                }
                ret.addParameter("debug_userlog", Base64.encodeBytes(array.toString().getBytes()));
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * Asks the wrapper to remove confirmed file commands and confirmed messages, in that order.
     * gatherData does not call it.
     */
    public void postCleanup(MDMWrapper wrapper) {
        wrapper.removeConfirmedFileCommands();
        wrapper.removeConfirmedMessages();
    }

    /**
     * Every call returns the process-wide context from ApplicationContext. Nothing is cached per
     * instance.
     */
    private Context getAppContext() {
        return ApplicationContext.getContext();
    }
}
