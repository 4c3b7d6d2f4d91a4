/*
 * Applies a device policy received as JSON through Android's DevicePolicyManager, runs remote
 * commands (password reset, reboot, lock, wipe), and reports device details as JSON. applyPolicy
 * and issueCommand each look up the DevicePolicyManager and the admin component into static fields
 * and reset the static result lists before walking their input. The helpers read those fields and
 * append PolicyResult entries, catching most failures, so one failing setting does not stop later
 * ones. buildAnswer and buildIssueCommandsResult then turn the collected results into the reply.
 * Device-wide settings share one flat list; each application entry gets its own list, and a last
 * list holds the lock-task outcome.
 */
package com.norvivel.mdm.android.client.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.JSONHelper;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.PasswordQualityHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.LockTaskHelper;
import com.norvivel.mdm.android.client.ui.WipeHelper;
import com.norvivel.mdm.android.client.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// android 5 - Lollipop
// android 6 - marshmello
public class AndroidEnterprise {

    private static final String TAG = Constants.TAG_PREFFIX + "AE";
    /**
     * Assigned at the start of applyPolicy and issueCommand and read by every helper, so no helper
     * may run before one of those entry points has set it.
     */
    private static DevicePolicyManager manager;
    /**
     * Admin component passed as the first argument to each DevicePolicyManager call; it is set
     * together with manager, from the same context.
     */
    private static ComponentName component;
    /**
     * One inner list per application entry that matched a known key, in input order, plus one last
     * list for the lock-task step when any package asked for it. buildAnswer keeps this nesting
     * under "applicationPolicy".
     */
    private static ArrayList<ArrayList<PolicyResult>> applicationPolicyResults;
    /**
     * Flat list of outcomes for device-wide keys, in the order processPolicies checks them. Each
     * applied key adds one entry; passwordRequirements adds one entry for its whole group.
     */
    private static ArrayList<PolicyResult> resourcePolicyResults;
    /**
     * Points at the list of the entry being processed. Helpers such as setDefaultPermissionPolicy
     * and permissionGrantState append to whatever list it holds at that moment, so it must be
     * replaced before each entry starts and before the lock-task step.
     */
    private static ArrayList<PolicyResult> applicationPolicy;
    /**
     * Outcomes of issueCommand, one per command whose type matched, in input order.
     */
    private static ArrayList<PolicyResult> issueCommandsResults;

    /**
     * Returns an object with "resourcePolicy" (array of results) and "applicationPolicy" (array of
     * arrays). Keys absent from the input produce no result at all, so an empty policy gives two
     * empty arrays.
     */
    public static JSONObject applyPolicy(JSONObject object) {

        // Both fields are refreshed on every call, so the helpers always use the current context's
        // service and admin component.
        manager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        component = MDMDeviceAdminReceiver.getComponentName(getContext());

        // Replacing the lists here keeps results from an earlier call out of this reply; without
        // it, answers would grow across calls.
        applicationPolicyResults = new ArrayList<>();
        resourcePolicyResults = new ArrayList<>();

        processPolicies(object);

        // Serialisation runs only after every policy key has been processed, because it reads the
        // lists that processPolicies fills.
        JSONObject jsonObject = buildAnswer();

        return jsonObject;
    }

    private static Context getContext() {
        return ApplicationContext.getContext();
    }

    /**
     * Takes no policy input and uses neither manager nor the result lists, so it can be called
     * before any policy has been applied.
     */
    public static JSONObject getDeviceInfo() {
        return getDeviceInfoDetails();
    }

    public static JSONObject issueCommand(JSONArray object) {
        // Same setup as applyPolicy; the commands also use the static manager and component.
        manager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        component = MDMDeviceAdminReceiver.getComponentName(getContext());

        // Only the command list is reset; the policy result lists keep whatever the last
        // applyPolicy left in them.
        issueCommandsResults = new ArrayList<>();

        processCommands(object);

        return buildIssueCommandsResult();

    }

    /**
     * Builds, for example, {"resourcePolicy":[r1,r2],"applicationPolicy":[[a1],[a2,a3],[lock]]}
     * where each element is PolicyResult.toJSON().
     */
    private static JSONObject buildAnswer() {
        JSONObject buildAnswer = new JSONObject();
        JSONArray resourceArray = new JSONArray();
        JSONArray applicationArray = new JSONArray();

        try {

            for (PolicyResult result : resourcePolicyResults) {
                resourceArray.put(result.toJSON());
            }
            buildAnswer.put("resourcePolicy", resourceArray);

            // Each inner list becomes its own JSON array, so the reply keeps one array per
            // application entry instead of flattening them.
            for (ArrayList<PolicyResult> array : applicationPolicyResults) {
                JSONArray itemArray = new JSONArray();

                for (PolicyResult result : array) {
                    itemArray.put(result.toJSON());
                }
                applicationArray.put(itemArray);
            }

            buildAnswer.put("applicationPolicy", applicationArray);
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
        }

        return buildAnswer;
    }

    /**
     * Produces {"issueCommandsPolicy":[...]}, one element per recorded command result.
     */
    private static JSONObject buildIssueCommandsResult() {
        JSONObject buildAnswer = new JSONObject();
        JSONArray applicationArray = new JSONArray();

        try {

            for (PolicyResult result : issueCommandsResults) {
                applicationArray.put(result.toJSON());
            }

            buildAnswer.put("issueCommandsPolicy", applicationArray);
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
        }

        return buildAnswer;
    }

    /**
     * Checks each known key in a fixed order and applies it only when present, so the result order
     * follows this method, not the input. Boolean and int values are read with opt getters: a
     * value of the wrong type reads as false or 0 and is still applied. For example,
     * "cameraDisabled":"yes" yields false and enables the camera. Application entries are handled
     * last, after every device-wide key.
     */
    private static void processPolicies(JSONObject TranslatedPolicy) {

        if (TranslatedPolicy.has("maximumTimeToLock")) {
            try {
                // The value is a timeout in milliseconds for the platform call; a non-numeric
                // value reads as 0.
                manager.setMaximumTimeToLock(component, TranslatedPolicy.optInt("maximumTimeToLock"));
                resourcePolicyResults.add(new PolicyResult("maximumTimeToLock", PolicyResult.Type.Success));
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("maximumTimeToLock", PolicyResult.Type.Error, e));
            }
        }
        if (TranslatedPolicy.has("screenCaptureDisabled")) {
            try {
                if (isDeviceVersionLollipop("screenCaptureDisabled", resourcePolicyResults)) {

                    manager.setScreenCaptureDisabled(component, TranslatedPolicy.optBoolean("screenCaptureDisabled"));
                    resourcePolicyResults.add(new PolicyResult("screenCaptureDisabled", PolicyResult.Type.Success));
                }
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("screenCaptureDisabled", PolicyResult.Type.Error, e));
            }
        }
        if (TranslatedPolicy.has("cameraDisabled")) {
            try {
                manager.setCameraDisabled(component, TranslatedPolicy.optBoolean("cameraDisabled"));
                resourcePolicyResults.add(new PolicyResult("cameraDisabled", PolicyResult.Type.Success));
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("cameraDisabled", PolicyResult.Type.Error, e));
            }
        }
        // The value is a comma-separated list of feature names that keyguardDisableFeatures ORs
        // into one bit mask.
        if (TranslatedPolicy.has("keyguardDisabledFeatures")) {
            keyguardDisableFeatures(TranslatedPolicy);
        }
        if (TranslatedPolicy.has("accountTypesWithManagementDisabled")) {
            try {
                if (isDeviceVersionLollipop("accountTypesWithManagementDisabled", resourcePolicyResults)) {
                    // Expects an object with "type" and "disabled". If the value is not an object,
                    // optJSONObject yields null, the next line throws, and the catch records an
                    // Error for this key.
                    JSONObject jsonObject = TranslatedPolicy.optJSONObject("accountTypesWithManagementDisabled");
                    manager.setAccountManagementDisabled(component, jsonObject.optString("type"), jsonObject.optBoolean("disabled"));
                    resourcePolicyResults.add(new PolicyResult("accountTypesWithManagementDisabled", PolicyResult.Type.Success));
                }
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("accountTypesWithManagementDisabled", PolicyResult.Type.Error, e));
            }
        }
        // Each restriction key goes through userRestriction: true adds the UserManager
        // restriction, any other value clears it, and one result is recorded under the key name.
        if (TranslatedPolicy.has("addUserDisabled")) {
            userRestriction(TranslatedPolicy, "addUserDisabled", UserManager.DISALLOW_ADD_USER);
        }
        if (TranslatedPolicy.has("adjustVolumeDisabled")) {
            userRestriction(TranslatedPolicy, "adjustVolumeDisabled", UserManager.DISALLOW_ADJUST_VOLUME);
        }
        if (TranslatedPolicy.has("factoryResetDisabled")) {
            userRestriction(TranslatedPolicy, "factoryResetDisabled", UserManager.DISALLOW_FACTORY_RESET);
        }
        if (TranslatedPolicy.has("installAppsDisabled")) {
            userRestriction(TranslatedPolicy, "installAppsDisabled", UserManager.DISALLOW_INSTALL_APPS);
        }
        if (TranslatedPolicy.has("mountPhysicalMediaDisabled")) {
            userRestriction(TranslatedPolicy, "mountPhysicalMediaDisabled", UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
        }
        if (TranslatedPolicy.has("modifyAccountsDisabled")) {
            userRestriction(TranslatedPolicy, "modifyAccountsDisabled", UserManager.DISALLOW_MODIFY_ACCOUNTS);
        }
        if (TranslatedPolicy.has("safeBootDisabled")) {
            userRestriction(TranslatedPolicy, "safeBootDisabled", UserManager.DISALLOW_SAFE_BOOT);
        }
        if (TranslatedPolicy.has("uninstallAppsDisabled")) {
            userRestriction(TranslatedPolicy, "uninstallAppsDisabled", UserManager.DISALLOW_UNINSTALL_APPS);
        }
        // setKeyguardDisabled works only where the platform allows it for this admin; a rejection
        // surfaces as an exception recorded as an Error.
        if (TranslatedPolicy.has("keyguardDisabled")) {
            try {
                if (isDeviceVersionMarshmello("keyguardDisabled", resourcePolicyResults)) {

                    manager.setKeyguardDisabled(component, TranslatedPolicy.optBoolean("keyguardDisabled"));
                    resourcePolicyResults.add(new PolicyResult("keyguardDisabled", PolicyResult.Type.Success));
                }
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("keyguardDisabled", PolicyResult.Type.Error, e));
            }
        }

        if (TranslatedPolicy.has("statusBarDisabled")) {
            try {
                if (isDeviceVersionMarshmello("statusBarDisabled", resourcePolicyResults)) {
                    manager.setStatusBarDisabled(component, TranslatedPolicy.optBoolean("statusBarDisabled"));
                    resourcePolicyResults.add(new PolicyResult("statusBarDisabled", PolicyResult.Type.Success));
                }
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("statusBarDisabled", PolicyResult.Type.Error, e));
            }
        }
        if (TranslatedPolicy.has("bluetoothContactSharingDisabled")) {
            // not applied
        }
        // Both support messages share setMessage; the third argument picks which setter receives
        // the text.
        if (TranslatedPolicy.has("shortSupportMessage")) {
            setMessage(TranslatedPolicy, "shortSupportMessage", "short");
        }
        if (TranslatedPolicy.has("longSupportMessage")) {
            setMessage(TranslatedPolicy, "longSupportMessage", "long");
        }
        // All password settings are applied together by passwordConstraints and reported as one
        // "passwordRequirements" result.
        if (TranslatedPolicy.has("passwordRequirements")) {
            passwordConstraints(TranslatedPolicy);
        }
        if (TranslatedPolicy.has("wifiConfigDisabled")) {
            userRestriction(TranslatedPolicy, "wifiConfigDisabled", UserManager.DISALLOW_CONFIG_WIFI);
        }
        if (TranslatedPolicy.has("bluetoothConfigDisabled")) {
            userRestriction(TranslatedPolicy, "bluetoothConfigDisabled", UserManager.DISALLOW_CONFIG_BLUETOOTH);
        }
        if (TranslatedPolicy.has("cellBroadcastsConfigDisabled")) {
            userRestriction(TranslatedPolicy, "cellBroadcastsConfigDisabled", UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
        }
        if (TranslatedPolicy.has("credentialsConfigDisabled")) {
            userRestriction(TranslatedPolicy, "credentialsConfigDisabled", UserManager.DISALLOW_CONFIG_CREDENTIALS);
        }
        if (TranslatedPolicy.has("mobileNetworksConfigDisabled")) {
            userRestriction(TranslatedPolicy, "mobileNetworksConfigDisabled", UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
        }
        if (TranslatedPolicy.has("tetheringConfigDisabled")) {
            userRestriction(TranslatedPolicy, "tetheringConfigDisabled", UserManager.DISALLOW_CONFIG_TETHERING);
        }
        if (TranslatedPolicy.has("vpnConfigDisabled")) {
            userRestriction(TranslatedPolicy, "vpnConfigDisabled", UserManager.DISALLOW_CONFIG_VPN);
        }

        if (TranslatedPolicy.has("createWindowsDisabled")) {
            userRestriction(TranslatedPolicy, "createWindowsDisabled", UserManager.DISALLOW_CREATE_WINDOWS);
        }
        if (TranslatedPolicy.has("networkResetDisabled")) {
            userRestriction(TranslatedPolicy, "networkResetDisabled", UserManager.DISALLOW_NETWORK_RESET);
        }
        if (TranslatedPolicy.has("outgoingBeamDisabled")) {
            userRestriction(TranslatedPolicy, "outgoingBeamDisabled", UserManager.DISALLOW_OUTGOING_BEAM);
        }
        if (TranslatedPolicy.has("outgoingCallsDisabled")) {
            userRestriction(TranslatedPolicy, "outgoingCallsDisabled", UserManager.DISALLOW_OUTGOING_CALLS);
        }
        if (TranslatedPolicy.has("removeUserDisabled")) {
            userRestriction(TranslatedPolicy, "removeUserDisabled", UserManager.DISALLOW_REMOVE_USER);
        }
        if (TranslatedPolicy.has("shareLocationDisabled")) {
            userRestriction(TranslatedPolicy, "shareLocationDisabled", UserManager.DISALLOW_SHARE_LOCATION);
        }
        if (TranslatedPolicy.has("smsDisabled")) {
            userRestriction(TranslatedPolicy, "smsDisabled", UserManager.DISALLOW_SMS);
        }
        if (TranslatedPolicy.has("unmuteMicrophoneDisabled")) {
            userRestriction(TranslatedPolicy, "unmuteMicrophoneDisabled", UserManager.DISALLOW_UNMUTE_MICROPHONE);
        }
        if (TranslatedPolicy.has("usbFileTransferDisabled")) {
            userRestriction(TranslatedPolicy, "usbFileTransferDisabled", UserManager.DISALLOW_USB_FILE_TRANSFER);
        }
        if (TranslatedPolicy.has("ensureVerifyAppsEnabled")) {
            userRestriction(TranslatedPolicy, "ensureVerifyAppsEnabled", UserManager.ENSURE_VERIFY_APPS);
        }
        if (TranslatedPolicy.has("permittedInputMethods")) {
            if (isDeviceVersionMarshmello("statusBarDisabled", resourcePolicyResults)) {
                try {
                    // Splits the string on commas without trimming, so "a.ime,b.ime" permits two
                    // packages while "a.ime, b.ime" passes " b.ime" with a leading space.
                    ArrayList<String> array = getComaArray(TranslatedPolicy.optString("permittedInputMethods"));
                    manager.setPermittedInputMethods(component, array);
                    resourcePolicyResults.add(new PolicyResult("permittedInputMethods", PolicyResult.Type.Success));
                } catch (Throwable e) {
                    resourcePolicyResults.add(new PolicyResult("permittedInputMethods", PolicyResult.Type.Error, e));
                }
            }
        }

        // setGlobalProxy builds either a PAC proxy or a direct host/port proxy from the nested
        // object.
        if (TranslatedPolicy.has("recommendedGlobalProxy")) {
            setGlobalProxy(TranslatedPolicy);
        }

        if (TranslatedPolicy.has("setUserIconDisabled")) {
            userRestriction(TranslatedPolicy, "setUserIconDisabled", UserManager.DISALLOW_SET_USER_ICON);
        }

        if (TranslatedPolicy.has("setWallpaperDisabled")) {
            userRestriction(TranslatedPolicy, "setWallpaperDisabled", UserManager.DISALLOW_SET_WALLPAPER);

        }

        if (TranslatedPolicy.has("alwaysOnVpnPackage")) {

            try {
                JSONObject jsonObject = TranslatedPolicy.optJSONObject("alwaysOnVpnPackage");
                // getString throws when packageName is missing. That exception, and the one raised
                // when the value is not an object, are caught below and recorded as an Error.
                String packageName = jsonObject.getString("packageName");
                boolean lockdownEnabled = jsonObject.optBoolean("lockdownEnabled");

                manager.setAlwaysOnVpnPackage(component, packageName, lockdownEnabled);
                resourcePolicyResults.add(new PolicyResult("alwaysOnVpnPackage", PolicyResult.Type.Success));
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("alwaysOnVpnPackage", PolicyResult.Type.Error, e));
            }
        }

        if (TranslatedPolicy.has("deviceOwnerLockScreenInfo")) {

            try {
                // Any value type is turned into its string form by optString before it is set as
                // the lock screen text.
                String screenInfo = TranslatedPolicy.optString("deviceOwnerLockScreenInfo");
                manager.setDeviceOwnerLockScreenInfo(component, screenInfo);
                resourcePolicyResults.add(new PolicyResult("deviceOwnerLockScreenInfo", PolicyResult.Type.Success));
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("deviceOwnerLockScreenInfo", PolicyResult.Type.Error, e));
            }
        }

        if (TranslatedPolicy.has("dataRoamingDisabled")) {

            userRestriction(TranslatedPolicy, "dataRoamingDisabled", UserManager.DISALLOW_DATA_ROAMING);
        }
        if (TranslatedPolicy.has("bluetoothDisabled")) {
            // not applied
        }
        // Unlike the "...Disabled" keys, true allows the feature: it clears
        // DISALLOW_INSTALL_UNKNOWN_SOURCES and false adds it, and the same holds for
        // debuggingFeaturesAllowed below.
        if (TranslatedPolicy.has("installUnknownSourcesAllowed")) {
            userRestriction(!TranslatedPolicy.optBoolean("installUnknownSourcesAllowed"), "installUnknownSourcesAllowed", UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
        }
        if (TranslatedPolicy.has("debuggingFeaturesAllowed")) {
            userRestriction(!TranslatedPolicy.optBoolean("debuggingFeaturesAllowed"), "debuggingFeaturesAllowed", UserManager.DISALLOW_DEBUGGING_FEATURES);
        }
        if (TranslatedPolicy.has("funDisabled")) {
            // Same add-or-clear rule as the other restriction keys: true adds DISALLOW_FUN.
            userRestriction(TranslatedPolicy, "funDisabled", UserManager.DISALLOW_FUN);
        }

        // Checked last, so every resourcePolicy result is recorded before the application lists
        // are built.
        if (TranslatedPolicy.has("applications")) {
            processApplicationPolicy(TranslatedPolicy);
        }
    }

    /**
     * Each entry is handled by the first of these keys it contains, in the order of the if chain;
     * any further action key in the same entry is ignored. For example,
     * {"packageName":"p","hidden":true,"uninstallBlocked":false} only runs setUninstallBlocked. An
     * entry with none of these keys gets no result list, and its lockTaskAllowed is never read.
     * Packages with lockTaskAllowed true are collected and applied together after the loop.
     */
    private static void processApplicationPolicy(JSONObject TranslatedPolicy) {
        try {
            List<String> applications = new ArrayList<>();

            // A non-array value throws here and the catch at the end prints it, leaving
            // applicationPolicyResults empty.
            JSONArray jsonArray = TranslatedPolicy.getJSONArray("applications");
            for (int index = 0; index < jsonArray.length(); index++) {
                // A fresh list per entry, so each entry's results land in their own inner array in
                // the reply.
                applicationPolicy = new ArrayList<>();
                if (jsonArray.getJSONObject(index).has("uninstallBlocked")) {
                    if (isDeviceVersionLollipop("uninstallBlocked", applicationPolicy)) {
                        try {
                            // getBoolean throws on a non-boolean value; the catch records it as an
                            // Error for this entry, and processApplicationParams still runs.
                            manager.setUninstallBlocked(component, jsonArray.getJSONObject(index).getString("packageName"), jsonArray.getJSONObject(index).getBoolean("uninstallBlocked"));
                            applicationPolicy.add(new PolicyResult("uninstallBlocked", PolicyResult.Type.Success));
                        } catch (Throwable e) {
                            applicationPolicy.add(new PolicyResult("uninstallBlocked", PolicyResult.Type.Error, e));
                        }
                    }
                    // Every branch ends by calling processApplicationParams, which handles the
                    // shared fields and appends this entry's list to applicationPolicyResults.
                    processApplicationParams(jsonArray, index, applications);
                } else if (jsonArray.getJSONObject(index).has("enableSystemApp")) {
                    if (isDeviceVersionLollipop("enableSystemApp", applicationPolicy)) {
                        try {
                            manager.enableSystemApp(component, jsonArray.getJSONObject(index).getString("packageName"));
                            applicationPolicy.add(new PolicyResult("enableSystemApp", PolicyResult.Type.Success));
                        } catch (Throwable e) {
                            applicationPolicy.add(new PolicyResult("enableSystemApp", PolicyResult.Type.Error, e));
                        }
                    }
                    processApplicationParams(jsonArray, index, applications);
                } else if (jsonArray.getJSONObject(index).has("clearPackagePersistentPreferredActivities")) {
                    if (isDeviceVersionLollipop("clearPackagePersistentPreferredActivities", applicationPolicy)) {
                        try {
                            // Removes the package's persistent preferred activities set by this
                            // admin.
                            manager.clearPackagePersistentPreferredActivities(component, jsonArray.getJSONObject(index).getString("packageName"));
                            applicationPolicy.add(new PolicyResult("clearPackagePersistentPreferredActivities", PolicyResult.Type.Success));
                        } catch (Throwable e) {
                            applicationPolicy.add(new PolicyResult("clearPackagePersistentPreferredActivities", PolicyResult.Type.Error, e));
                        }
                    }
                    processApplicationParams(jsonArray, index, applications);
                } else if (jsonArray.getJSONObject(index).has("clearApplicationRestrictions")) {
                    if (isDeviceVersionLollipop("clearApplicationRestrictions", applicationPolicy)) {
                        try {
                            // Passing null as the restrictions bundle clears the package's
                            // application restrictions.
                            manager.setApplicationRestrictions(component, jsonArray.getJSONObject(index).getString("packageName"), null);
                            applicationPolicy.add(new PolicyResult("clearApplicationRestrictions", PolicyResult.Type.Success));
                        } catch (Throwable e) {
                            applicationPolicy.add(new PolicyResult("clearApplicationRestrictions", PolicyResult.Type.Error, e));
                        }
                    }
                    processApplicationParams(jsonArray, index, applications);
                } else if (jsonArray.getJSONObject(index).has("setApplicationRestrictions")) {
                    if (isDeviceVersionLollipop("setApplicationRestrictions", applicationPolicy)) {
                        try {
                            // The nested object under setApplicationRestrictions is converted by
                            // JSONHelper.convert and passed as that package's restrictions.
                            manager.setApplicationRestrictions(component, jsonArray.getJSONObject(index).getString("packageName"), JSONHelper.convert(jsonArray.getJSONObject(index).getJSONObject("setApplicationRestrictions")));
                            applicationPolicy.add(new PolicyResult("setApplicationRestrictions", PolicyResult.Type.Success));
                        } catch (Throwable e) {
                            applicationPolicy.add(new PolicyResult("setApplicationRestrictions", PolicyResult.Type.Error, e));
                        }
                    }
                    processApplicationParams(jsonArray, index, applications);
                } else if (jsonArray.getJSONObject(index).has("hidden")) {
                    if (isDeviceVersionLollipop("hidden", applicationPolicy)) {
                        try {
                            // true hides the package and false unhides it; getBoolean throws on a
                            // non-boolean, which is recorded as an Error.
                            manager.setApplicationHidden(component, jsonArray.getJSONObject(index).getString("packageName"), jsonArray.getJSONObject(index).getBoolean("hidden"));
                            applicationPolicy.add(new PolicyResult("hidden", PolicyResult.Type.Success));
                        } catch (Throwable e) {
                            applicationPolicy.add(new PolicyResult("hidden", PolicyResult.Type.Error, e));
                        }
                    }
                    processApplicationParams(jsonArray, index, applications);
                } else if (jsonArray.getJSONObject(index).has("addCrossProfileWidgetProvider")) {
                    if (isDeviceVersionLollipop("addCrossProfileWidgetProvider", applicationPolicy)) {
                        try {
                            manager.addCrossProfileWidgetProvider(component, jsonArray.getJSONObject(index).getString("packageName"));
                            applicationPolicy.add(new PolicyResult("addCrossProfileWidgetProvider", PolicyResult.Type.Success));
                        } catch (Throwable e) {
                            applicationPolicy.add(new PolicyResult("addCrossProfileWidgetProvider", PolicyResult.Type.Error, e));
                        }
                    }
                    processApplicationParams(jsonArray, index, applications);
                }
            }
            // need to perform that in the end
            if (applications.size() > 0) {
                // The lock-task outcome gets its own list, appended last by setLockTaskPackage, so
                // it is never mixed into the last entry's results.
                applicationPolicy = new ArrayList<>();
                setLockTaskPackage(manager, component, applications);

            }
        } catch (JSONException e) {
            // A JSONException that escapes, such as from an array element that is not an object,
            // ends the loop. Earlier entries keep their results, later entries are skipped, and
            // lock task is not applied.
            e.printStackTrace();
        }
    }

    /**
     * The "type" field is matched without regard to case; an element with an unrecognised type
     * adds no result. Commands run in array order, so a WIPE_DATA placed before LOCK runs first.
     */
    private static void processCommands(JSONArray TranslatedPolicy) {
        for (int index = 0; index < TranslatedPolicy.length(); index++) {

            if (TranslatedPolicy.optJSONObject(index).optString("type").equalsIgnoreCase("RESET_PASSWORD")) {
                try {
                    // The flag string is compared whole: "REQUIRE_ENTRY" gives
                    // RESET_PASSWORD_REQUIRE_ENTRY, "DO_NOT_ASK_CREDENTIALS_ON_BOOT" gives the
                    // other flag, and anything else, including a comma list of both, leaves mask
                    // at 0.
                    int mask = 0;
                    String password = TranslatedPolicy.optJSONObject(index).optString("resetPasswordFlags");
                    if (password.equalsIgnoreCase("REQUIRE_ENTRY")) {
                        mask = DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY;
                    }
                    if (password.equalsIgnoreCase("DO_NOT_ASK_CREDENTIALS_ON_BOOT")) {
                        mask = DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT;
                    }
                    // getString throws when newPassword is missing, so the command is recorded as
                    // an Error and PasswordChange.reset is not reached.
                    PasswordChange.reset(manager, TranslatedPolicy.getJSONObject(index).getString("newPassword"), mask, false);
                    issueCommandsResults.add(new PolicyResult("RESET_PASSWORD", PolicyResult.Type.Success));
                } catch (Throwable e) {
                    issueCommandsResults.add(new PolicyResult("RESET_PASSWORD", PolicyResult.Type.Error, e));
                }
            } else if (TranslatedPolicy.optJSONObject(index).optString("type").equalsIgnoreCase("REBOOT")) {
                try {
                    // The platform call throws when this admin may not reboot the device; the
                    // catch records that as an Error.
                    manager.reboot(component);
                    issueCommandsResults.add(new PolicyResult("REBOOT", PolicyResult.Type.Success));
                } catch (Throwable e) {
                    issueCommandsResults.add(new PolicyResult("REBOOT", PolicyResult.Type.Error, e));
                }
            } else if (TranslatedPolicy.optJSONObject(index).optString("type").equalsIgnoreCase("LOCK")) {
                try {
                    // Locks the screen immediately; a refusal from the platform is recorded as an
                    // Error.
                    manager.lockNow();
                    issueCommandsResults.add(new PolicyResult("LOCK", PolicyResult.Type.Success));
                } catch (Throwable e) {
                    issueCommandsResults.add(new PolicyResult("LOCK", PolicyResult.Type.Error, e));
                }
            } else if (TranslatedPolicy.optJSONObject(index).optString("type").equalsIgnoreCase("WIPE_DATA")) {
                try {
                    // Flags are matched like resetPasswordFlags: one whole name selects one flag
                    // and any other text selects 0, so a wipe always runs with at most one of the
                    // two flags.
                    int mask = 0;
                    String password = TranslatedPolicy.optJSONObject(index).optString("wipeDataFlags");
                    if (password.equalsIgnoreCase("WIPE_EXTERNAL_STORAGE")) {
                        mask = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
                    }
                    if (password.equalsIgnoreCase("WIPE_RESET_PROTECTION_DATA")) {
                        mask = DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
                    }
                    // The Success entry is added only if WipeHelper.wipe returns without throwing.
                    WipeHelper.wipe(manager, mask);
                    issueCommandsResults.add(new PolicyResult("WIPE_DATA", PolicyResult.Type.Success));
                } catch (Throwable e) {
                    issueCommandsResults.add(new PolicyResult("WIPE_DATA", PolicyResult.Type.Error, e));
                }
            }
        }
    }

    /**
     * Fills sections in a fixed order: memory, network, times, display, memory events. Any
     * exception stops the filling, and the object is returned with only the keys put so far. For
     * example, if getDisplay returns null, the object holds memoryInfo, networkInfo,
     * enrollmentTime and lastStatusReportTime only.
     */
    private static JSONObject getDeviceInfoDetails() {
        JSONObject info = new JSONObject();
        try {

            MDMDeviceInfo mdmDeviceInfo = new MDMDeviceInfo(getContext());

            JSONObject memoryInfo = new JSONObject();
            StorageUtil storageUtil = new StorageUtil(getContext());
            memoryInfo.put("totalRam", storageUtil.getTotalRAM());
            memoryInfo.put("totalInternalStorage", storageUtil.getTotalFlash());
            info.put("memoryInfo", memoryInfo);

            JSONObject networkInfo = new JSONObject();
            networkInfo.put("imei", mdmDeviceInfo.getIMEI());
            networkInfo.put("wifiMacAddress", mdmDeviceInfo.getWiFiMacAddress());
            info.put("networkInfo", networkInfo);

            // Always an empty string here; no enrollment time is looked up.
            info.put("enrollmentTime", "");
            info.put("lastStatusReportTime", MDMWrapper.getInstance().getLastConnectionTime());
            JSONObject displays = new JSONObject();
            DisplayMetrics metrics = new DisplayMetrics();
            // getDisplay is called again for every field, and each call fetches the WindowManager
            // anew.
            displays.put("name", getDisplay().getName());
            displays.put("state", getDisplay().getState());
            displays.put("displayId", getDisplay().getDisplayId());
            displays.put("refreshRate", getDisplay().getRefreshRate());
            // getMetrics fills the metrics object in place; width, height and density are read
            // from it afterwards.
            getDisplay().getMetrics(metrics);
            displays.put("width", metrics.widthPixels);
            displays.put("height", metrics.heightPixels);
            displays.put("density", metrics.densityDpi);

            info.put("displays", displays);

            // Three measurement events for free RAM, internal storage and external storage. Each
            // reads the clock separately, so their createTime values can differ by a few
            // milliseconds.
            JSONArray array = new JSONArray();

            JSONObject object = new JSONObject();
            object.put("eventType", "RAM_MEASURED");
            object.put("createTime", System.currentTimeMillis());
            object.put("byteCount", mdmDeviceInfo.getFreeRAM());

            array.put(object);

            object = new JSONObject();
            object.put("eventType", "INTERNAL_STORAGE_MEASURED");
            object.put("createTime", System.currentTimeMillis());
            object.put("byteCount", mdmDeviceInfo.getFlashFreeRAM());
            array.put(object);

            object = new JSONObject();
            object.put("eventType", "EXTERNAL_STORAGE_MEASURED");
            object.put("createTime", System.currentTimeMillis());
            object.put("byteCount", mdmDeviceInfo.getDriveFreeRAM());
            array.put(object);

            info.put("memoryEvents", array);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return info;
    }

    /**
     * Handles the fields shared by all application entries, then appends the current
     * applicationPolicy to applicationPolicyResults. Any JSONException is recorded in that list as
     * an "applications" Error, so each processed entry gets exactly one inner list.
     */
    private static void processApplicationParams(JSONArray jsonArray, int index, List<String> applications) throws JSONException {
        try {
            if (jsonArray.getJSONObject(index).has("defaultPermissionPolicy")) {
                // Records its result in the current entry's list, before any lock-task or
                // permission results.
                setDefaultPermissionPolicy(jsonArray.getJSONObject(index).getString("defaultPermissionPolicy"));
            }
            // Every entry that reaches here should carry a boolean lockTaskAllowed, because getBoolean
            // throws when it is missing. The JSONException is recorded as an Error in this entry's
            // result list, and the remaining entries still run.
            if (jsonArray.getJSONObject(index).getBoolean("lockTaskAllowed")) {
                // Only packages with lockTaskAllowed true are collected; they are applied together
                // once the whole array has been walked.
                applications.add(jsonArray.getJSONObject(index).getString("packageName"));
            }
            if (jsonArray.getJSONObject(index).has("permissionGrants")) {
                // Each grant is applied to this entry's packageName, and every grant adds its own
                // result to the entry's list.
                processApplicationPermissions(jsonArray.getJSONObject(index), jsonArray.getJSONObject(index).getString("packageName"));
            }
            if (jsonArray.getJSONObject(index).has("delegatedScopes")) {
                // scopes are parsed but not applied
                getComaArray(jsonArray.getJSONObject(index).getString("delegatedScopes"));
            }
        } catch (JSONException e) {
            applicationPolicy.add(new PolicyResult("applications", PolicyResult.Type.Error, e));
        }
        // Runs even after a caught error, so a failed entry still appears in the reply with its
        // Error.
        applicationPolicyResults.add(applicationPolicy);
    }

    /**
     * Matching is case-sensitive: "GRANT" gives PERMISSION_POLICY_AUTO_GRANT, "DENY" gives
     * PERMISSION_POLICY_AUTO_DENY, and "grant" or any other text keeps 0, the same value as
     * PERMISSION_POLICY_PROMPT.
     */
    private static void setDefaultPermissionPolicy(String str) {
        int policy = 0;
        switch (str) {
            case "PROMPT":
                policy = DevicePolicyManager.PERMISSION_POLICY_PROMPT;
                break;
            case "GRANT":
                policy = DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT;
                break;
            case "DENY":
                policy = DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY;
                break;

        }
        if (isDeviceVersionMarshmello("defaultPermissionPolicy", applicationPolicy)) {
            try {
                // Sets the admin's default runtime permission policy; the result goes into the
                // current entry's list.
                manager.setPermissionPolicy(component, policy);
                applicationPolicy.add(new PolicyResult("defaultPermissionPolicy", PolicyResult.Type.Success));
            } catch (Throwable e) {
                applicationPolicy.add(new PolicyResult("defaultPermissionPolicy", PolicyResult.Type.Error, e));
            }
        }
    }

    /**
     * The parameters receive the static manager and component, so they refer to the same objects
     * as the fields. All collected packages are passed in one call, and the outcome list is
     * appended as the last inner array.
     */
    private static void setLockTaskPackage(DevicePolicyManager manager, ComponentName component, List<String> array) {
        if (isDeviceVersionLollipop("lockTaskAllowed", applicationPolicy)) {
            try {
                // The list becomes an array in collection order; a package listed by two entries
                // appears twice.
                LockTaskHelper.apply(manager, component, array.toArray(new String[array.size()]));

                applicationPolicy.add(new PolicyResult("lockTaskAllowed", PolicyResult.Type.Success));
            } catch (Throwable e) {
                applicationPolicy.add(new PolicyResult("lockTaskAllowed", PolicyResult.Type.Error, e));
            }
        }
        applicationPolicyResults.add(applicationPolicy);
    }

    /**
     * Each grant needs "permission" and "policy"; a missing one throws, ends the loop, and records
     * one Error. Grants already applied stay in effect. A non-array value makes optJSONArray
     * return null, so nothing is applied and nothing is recorded.
     */
    private static void processApplicationPermissions(JSONObject jsonObject, String packageName) {
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("permissionGrants");
            if (jsonArray != null) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    String permission = jsonArray.getJSONObject(index).getString("permission");
                    String grant = jsonArray.getJSONObject(index).getString("policy");
                    // Compared without regard to case: "grant" gives GRANTED, "Deny" gives DENIED,
                    // and any other text, such as "PROMPT", gives DEFAULT.
                    int savedPolicy = grant.equalsIgnoreCase("GRANT") ?
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED : grant.equalsIgnoreCase("DENY") ?
                            DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED : DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
                    permissionGrantState(manager, component, packageName, permission, savedPolicy);
                }
            }
        } catch (Throwable e) {
            applicationPolicy.add(new PolicyResult("permissionGrants", PolicyResult.Type.Error, e));
        }
    }

    private static void permissionGrantState(DevicePolicyManager manager, ComponentName component, String packageName, String permission, int policy) {
        if (isDeviceVersionMarshmello("permissionGrants", applicationPolicy)) {
            try {
                // One platform call per permission, each adding its own Success or Error to the
                // current entry's list.
                manager.setPermissionGrantState(component, packageName, permission, policy);
                applicationPolicy.add(new PolicyResult("permissionGrants", PolicyResult.Type.Success));
            } catch (Throwable e) {
                applicationPolicy.add(new PolicyResult("permissionGrants", PolicyResult.Type.Error, e));
            }
        }
    }

    /**
     * Reads the key as a boolean: true adds the restriction, and false or a non-boolean value
     * clears it.
     */
    private static void userRestriction(JSONObject TranslatedPolicy, String data, String type) {
        userRestriction(TranslatedPolicy.optBoolean(data), data, type);
    }

    /** Adds the restriction when restrict is true and clears it otherwise. */
    private static void userRestriction(boolean restrict, String data, String type) {
        // The result is recorded under the policy key name, not the UserManager constant, so the
        // reply matches the input key.
        if (isDeviceVersionLollipop(data, resourcePolicyResults)) {
            if (restrict) {
                addUserRestrictions(type, data);
            } else {
                clearUserRestrictions(type, data);
            }
        }
    }

    private static void addUserRestrictions(String type, String data) {
        try {
            // Adding a restriction that is already set still records Success when the platform
            // call returns normally.
            manager.addUserRestriction(component, type);
            resourcePolicyResults.add(new PolicyResult(data, PolicyResult.Type.Success));
        } catch (Throwable e) {
            resourcePolicyResults.add(new PolicyResult(data, PolicyResult.Type.Error, e));
        }
    }

    private static void clearUserRestrictions(String type, String data) {
        try {
            // Clearing a restriction that is not set also records Success when the platform call
            // returns normally.
            manager.clearUserRestriction(component, type);
            resourcePolicyResults.add(new PolicyResult(data, PolicyResult.Type.Success));
        } catch (Throwable e) {
            resourcePolicyResults.add(new PolicyResult(data, PolicyResult.Type.Error, e));
        }
    }

    /**
     * Names come from one comma-separated string with no trimming, so "CAMERA, NOTIFICATIONS"
     * leaves the second name unmatched. Flags are OR-ed, so a repeated name has no extra effect.
     * For example, "CAMERA,NOTIFICATIONS" gives KEYGUARD_DISABLE_SECURE_CAMERA |
     * KEYGUARD_DISABLE_SECURE_NOTIFICATIONS.
     */
    private static void keyguardDisableFeatures(JSONObject TranslatedPolicy) {
        try {
            // Splitting on commas with no trimming means each name must match a case label
            // exactly.
            String[] keyGuards = TranslatedPolicy.getString("keyguardDisabledFeatures").split(",");
            int features = 0;
            // an unknown entry adds nothing
            for (String str : keyGuards) {
                // Reset for each name so an unknown name contributes 0 instead of the previous
                // name's bit.
                int value = 0;
                switch (str) {
                    case "KEYGUARD_DISABLED_FEATURE_UNSPECIFIED":
                        value = 0;
                        break;
                    case "CAMERA":
                        value = DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
                        break;
                    case "NOTIFICATIONS":
                        value = DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
                        break;
                    case "UNREDACTED_NOTIFICATIONS":
                        value = DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
                        break;
                    case "TRUST_AGENTS":
                        value = DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
                        break;
                    case "DISABLE_FINGERPRINT":
                        value = DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
                        break;
                    case "DISABLE_REMOTE_INPUT":
                        value = DevicePolicyManager.KEYGUARD_DISABLE_REMOTE_INPUT;
                        break;
                }
                features |= value;
            }
            // A value of 0, from an empty list or only unmatched names, leaves no keyguard feature
            // disabled.
            manager.setKeyguardDisabledFeatures(component, features);
            resourcePolicyResults.add(new PolicyResult("keyguardDisabledFeatures", PolicyResult.Type.Success));
        } catch (Throwable e) {
            resourcePolicyResults.add(new PolicyResult("keyguardDisabledFeatures", PolicyResult.Type.Error, e));
        }
    }

    /**
     * When both keys are present, defaultMessage wins because it is read second. When neither is
     * present, message stays null and null is passed to the setter. From localizedMessages, only
     * its "message" field is read.
     */
    private static void setMessage(JSONObject TranslatedPolicy, String data, String type) {
        try {
            JSONObject jsonObject = TranslatedPolicy.getJSONObject(data);

            String message = null;
            if (jsonObject.has("localizedMessages")) {
                message = jsonObject.getJSONObject("localizedMessages").getString("message");
            }
            if (jsonObject.has("defaultMessage")) {
                message = jsonObject.getString("defaultMessage");
            }
            // Callers pass only "short" or "long"; any other type would call no setter and still
            // record Success.
            if (type.equalsIgnoreCase("short")) {
                manager.setShortSupportMessage(component, message);
            } else if (type.equalsIgnoreCase("long")) {
                manager.setLongSupportMessage(component, message);
            }

            resourcePolicyResults.add(new PolicyResult(data, PolicyResult.Type.Success));
        } catch (Throwable e) {
            resourcePolicyResults.add(new PolicyResult(data, PolicyResult.Type.Error, e));
        }
    }

    private static void passwordConstraints(JSONObject TranslatedPolicy) {
        try {
            // Each setter runs only when its key is present, in this fixed order, and all run
            // before the single result is recorded. An exception part way leaves the earlier
            // settings in place and records one Error for the whole group.
            JSONObject jsonObject = TranslatedPolicy.getJSONObject("passwordRequirements");
            // Each count is read with getInt, so a non-numeric value throws and stops the rest of
            // the group.
            if (jsonObject.has("passwordMinimumLength")) {
                int value = jsonObject.getInt("passwordMinimumLength");
                manager.setPasswordMinimumLength(component, value);
            }
            if (jsonObject.has("passwordMinimumLetters")) {
                int value = jsonObject.getInt("passwordMinimumLetters");
                manager.setPasswordMinimumLetters(component, value);
            }
            if (jsonObject.has("passwordMinimumLowerCase")) {
                int value = jsonObject.getInt("passwordMinimumLowerCase");
                manager.setPasswordMinimumLowerCase(component, value);
            }
            if (jsonObject.has("passwordMinimumNonLetter")) {
                int value = jsonObject.getInt("passwordMinimumNonLetter");
                manager.setPasswordMinimumNonLetter(component, value);
            }
            if (jsonObject.has("passwordMinimumNumeric")) {
                int value = jsonObject.getInt("passwordMinimumNumeric");
                manager.setPasswordMinimumNumeric(component, value);
            }
            if (jsonObject.has("passwordMinimumSymbols")) {
                int value = jsonObject.getInt("passwordMinimumSymbols");
                manager.setPasswordMinimumSymbols(component, value);
            }
            if (jsonObject.has("passwordMinimumUpperCase")) {
                int value = jsonObject.getInt("passwordMinimumUpperCase");
                manager.setPasswordMinimumUpperCase(component, value);
            }
            if (jsonObject.has("passwordHistoryLength")) {
                int value = jsonObject.getInt("passwordHistoryLength");
                manager.setPasswordHistoryLength(component, value);
            }
            if (jsonObject.has("maximumFailedPasswordsForWipe")) {
                int value = jsonObject.getInt("maximumFailedPasswordsForWipe");
                manager.setMaximumFailedPasswordsForWipe(component, value);
            }
            if (jsonObject.has("passwordExpirationTimeout")) {
                // Read as a string and parsed as a long, so both "86400000" and the number
                // 86400000 work, while "1.5" throws NumberFormatException and stops the group.
                long value = Long.parseLong(jsonObject.getString("passwordExpirationTimeout"));
                manager.setPasswordExpirationTimeout(component, value);
            }
            // Matching is case-sensitive, and an unknown name leaves quality at 0, the value of
            // PASSWORD_QUALITY_UNSPECIFIED. PasswordQualityHelper.set receives the result.
            if (jsonObject.has("passwordQuality")) {
                String str = jsonObject.getString("passwordQuality");
                int quality = 0;
                switch (str) {
                    case "BIOMETRIC_WEAK":
                        quality = DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
                        break;
                    case "SOMETHING":
                        quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                        break;
                    case "NUMERIC":
                        quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                        break;
                    case "NUMERIC_COMPLEX":
                        quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
                        break;
                    case "ALPHABETIC":
                        quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                        break;
                    case "ALPHANUMERIC":
                        quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                        break;
                    case "COMPLEX":
                        quality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                        break;
                }
                PasswordQualityHelper.set(manager, component, quality);
            }

            resourcePolicyResults.add(new PolicyResult("passwordRequirements", PolicyResult.Type.Success));
        } catch (Throwable e) {
            resourcePolicyResults.add(new PolicyResult("passwordRequirements", PolicyResult.Type.Error, e));
        }
    }


    /**
     * host and port come from the nested proxy object, but excludedHosts is read from the
     * top-level policy. If that key is absent, optString returns "" and the exclusion list is a
     * single empty string.
     */
    private static void setGlobalProxy(JSONObject TranslatedPolicy) {
        if (isDeviceVersionLollipop("recommendedGlobalProxy", resourcePolicyResults)) {
            JSONObject jsonObject = TranslatedPolicy.optJSONObject("recommendedGlobalProxy");
            String host = jsonObject.optString("host");
            int port = jsonObject.optInt("port");
            ArrayList<String> array = getComaArray(TranslatedPolicy.optString("excludedHosts"));
            // a PAC address takes precedence over host and port
            String link = jsonObject.optString("pacUri");
            try {
                ProxyInfo proxyInfo = link.isEmpty() ? ProxyInfo.buildDirectProxy(host, port, array) : ProxyInfo.buildPacProxy(Uri.parse(link));
                manager.setRecommendedGlobalProxy(component, proxyInfo);
                resourcePolicyResults.add(new PolicyResult("recommendedGlobalProxy", PolicyResult.Type.Success));
            } catch (Throwable e) {
                resourcePolicyResults.add(new PolicyResult("recommendedGlobalProxy", PolicyResult.Type.Error, e));
            }
        }
    }

    /**
     * Splits on commas without trimming. "a,,b" gives ["a","","b"], a trailing comma in "a,b," is
     * dropped, giving ["a","b"], and "" gives a one-element list holding "".
     */
    private static ArrayList<String> getComaArray(String str) {
        ArrayList<String> array = new ArrayList<>();
        String tmp[] = str.split(",");
        for (int index = 0; index < tmp.length; index++) {
            array.add(tmp[index]);
        }
        return array;
    }


    /**
     * Returns the default display, or null when no WindowManager is available;
     * getDeviceInfoDetails catches the resulting exception.
     */
    private static Display getDisplay() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            return windowManager.getDefaultDisplay();
        }
        return null;
    }

    // version check is not enforced; policies are always applied
    private static boolean isDeviceVersionLollipop(String policy, ArrayList<PolicyResult> resourcePolicyResults) {
        return true;
    }

    // version check is not enforced; policies are always applied
    private static boolean isDeviceVersionMarshmello(String policy, ArrayList<PolicyResult> resourcePolicyResults) {
        return true;
    }

}
