/*
 * Helpers for Android for Work management: starting managed-profile provisioning and recording its
 * outcome, checking whether this app is profile owner or device owner, pinning a kiosk app as
 * home, and collecting device facts for the server. Provisioning state is a string in the MDM
 * database. launchProvisioning sets it to ProvisioningWaitingForUser or NotEnabled, and
 * onActivityResult later turns it into Success or Failure once the result for
 * REQUEST_PROVISION_MANAGED_PROFILE returns. addCompatibility gathers the GSF ids, owner status,
 * COPE mode and pending patch state into request parameters. Most DevicePolicyManager checks
 * swallow any Throwable and fall back to a default.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.DeprecationHelper;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.main.MDMRequest;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.Splash;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AFWHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "AFWHR";
    /**
     * Request code passed to startActivityForResult by both provisioning launches; the caller's
     * activity result handler must match it before calling onActivityResult.
     */
    public static final int REQUEST_PROVISION_MANAGED_PROFILE = 96;


    /**
     * setState stores these by name, so renaming a constant changes the value written to the
     * database.
     */
    public enum ProvisioningState {
        NotEnabled,
        ProvisioningWaitingForUser,
        UserHasBeenNotified,
        Success,
        Failure
    }

    /**
     * Decodes pairs of hex digits into characters, e.g. "4142" gives "AB". The input length must
     * be even, because an odd length makes the last substring run past the end and throw; non-hex
     * digits throw NumberFormatException.
     */
    public static String hexToASCII(String hexValue)
    {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2)
        {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }
    /**
     * Appends each char's code in hex with no zero padding, e.g. "AB" gives "4142". Chars below
     * 0x10 yield a single digit, so hexToASCII can read the output back only when every char code
     * lies from 0x10 to 0xFF.
     */
    public static String asciiToHex(String asciiValue)
    {
        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            hex.append(Integer.toHexString((int) ch));
        }

        return hex.toString();
    }


    public static void launchProvisioning(MDMWrapper mdm, Activity c) {
        // Stored activation JSON, defaulting to an empty object when none was saved; it is
        // prefixed with the QR origin and handed to the provisioned profile as its admin extras.
        String data = mdm.getDB().getString(Constants.Keys.AFWProvisioningActivation.toString(), "{}");
        AppLog.d(TAG, "data=" + data);

        Intent provisioning = new Intent("android.app.action.PROVISION_MANAGED_PROFILE");
        PersistableBundle extras = new PersistableBundle();
        extras.putString("activation", ActivationPayload.Origin.QR + ":" + data);
        // The profile name falls back to the app name when setProfileName has not stored one.
        String profileName = mdm.getDB().getString(Constants.Keys.AFWProfileName.toString(), ApplicationContext.getContext().getString(R.string.app_name));
        extras.putString("profileName", profileName);
        provisioning.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", extras);
        DeprecationHelper.addAfwProvision(provisioning, c);

        // resolveActivity returns null when no activity handles managed-profile provisioning, so
        // the state becomes NotEnabled and a toast is shown instead of a launch.
        if (provisioning.resolveActivity(c.getPackageManager()) != null) {
            setState(mdm, ProvisioningState.ProvisioningWaitingForUser);
            c.startActivityForResult(provisioning, REQUEST_PROVISION_MANAGED_PROFILE);
        } else {
            setState(mdm, ProvisioningState.NotEnabled);
            AppToast.makeText(37, c, c.getString(R.string.afw_device_provisioning_not_enabled));
        }
    }

    /**
     * Persists the enum name under AFWProvisioningState, e.g. Failure is stored as "Failure".
     */
    static void setState(MDMWrapper mdm, ProvisioningState provisioning) {
        AppLog.d(TAG, "setState=" + provisioning.toString());
        mdm.getDB().setString(Constants.Keys.AFWProvisioningState.toString(), provisioning.toString());
    }

    /**
     * Any result other than RESULT_OK, including RESULT_CANCELED when the user backs out, is
     * recorded as Failure.
     */
    public static void onActivityResult(int resultCode, MDMWrapper mdm, DefaultActivity activity) {
        if (resultCode == Activity.RESULT_OK) {
            AppToast.makeText(38, activity, activity.getString(R.string.afw_provisioning_success));
            setState(mdm, ProvisioningState.Success);
        } else {
            AppToast.makeText(39, activity, activity.getString(R.string.afw_provisioning_failed));
            setState(mdm, ProvisioningState.Failure);
        }
    }

    public static void setProfileName(String profileName) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.AFWProfileName.toString(), profileName);
    }

    /**
     * Parses the payload into a request and saves its content as a string under "activation_data",
     * overwriting any earlier value.
     */
    public static MDMRequest searchActivation(MDMWrapper mdm, ActivationPayload payload) {
        MDMRequest activation = MDMRequest.parseLinkAndActivation(payload);
        mdm.getDB().setString("activation_data", activation.getContent().toString());
        return activation;
    }

    /**
     * Returns true only when this package is profile owner; any exception, such as a missing
     * policy service, yields false. Both branches request the same service name.
     */
    public static boolean isWorkProfile(Context c) {
        try {
            DevicePolicyManager dpm;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            } else {
                Object obj = c.getSystemService("device_policy");
                dpm = (DevicePolicyManager) obj;
            }
            if ( dpm.isProfileOwnerApp(c.getPackageName()) )
                return true;
        } catch ( Throwable t ) {
        }

        return false;
    }

    /**
     * Same lookup as isWorkProfile but tests device ownership; failures also yield false.
     */
    public static boolean isDeviceOwner(Context c) {
        try {
            DevicePolicyManager dpm;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            } else {
                Object obj = c.getSystemService("device_policy");
                dpm = (DevicePolicyManager) obj;
            }
            if ( dpm.isDeviceOwnerApp(c.getPackageName()) )
                return true;
        } catch ( Throwable t ) {
        }

        return false;
    }


    private static boolean isSystemApp(ApplicationInfo serviceInfo) {
        return serviceInfo != null && (serviceInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Builds one JSON object per input method with its service package, an enabled flag and its
     * package name. Entries with no service info or an empty package name are skipped. An input
     * method counts as enabled when enabledPackages is null, when its application has FLAG_SYSTEM,
     * or when its package is in the list; e.g. with the list ["a"], a non-system "b" is reported
     * disabled.
     */
    public static JSONArray getResolveInfoListFromInputMethodsInfoList(final List<InputMethodInfo> inputMethodInfos, final List<String> enabledPackages) throws JSONException {
        JSONArray result = new JSONArray();
        for (InputMethodInfo inputMethodInfo : inputMethodInfos) {
            JSONObject json = new JSONObject();
            ServiceInfo serviceInfo = inputMethodInfo.getServiceInfo();

            if (serviceInfo == null) {
                continue;
            }
            if (TextUtils.isEmpty(serviceInfo.packageName)) {
                continue;
            }
            boolean enabled = enabledPackages == null || isSystemApp(serviceInfo.applicationInfo)
                    || enabledPackages.contains(serviceInfo.packageName);

            json.put("serviceInfo", serviceInfo.packageName);
            json.put("enabled", enabled);
            json.put("resolvePackageName", inputMethodInfo.getPackageName());

            result.put(json);
        }
        return result;
    }
    private static final String ID_KEY = "android_id";
    private static final Uri sUri =
            Uri.parse("content://com.google.android.gsf.gservices");
    /**
     * Reads the "android_id" value from the Google services content provider and returns it as
     * uppercase hex, e.g. a stored "255" becomes "FF". Returns "Not found" when the provider gives
     * no cursor, no row or fewer than two columns, and null on any exception, including a
     * non-numeric value.
     */
    public static String getGSFID(Context context) {
        try {
            Cursor query = context.getContentResolver()
                    .query(sUri, null, null, new String[] {ID_KEY}, null);
            if (query == null) {
                return "Not found";
            }
            // The value is read from column 1; the cursor is closed on the early return and after
            // parsing.
            if (!query.moveToFirst() || query.getColumnCount() < 2) {
                query.close();
                return "Not found";
            }

            final String toHexString;
            try {
                toHexString = Long.toHexString(Long.parseLong(query.getString(1)));
            } finally {
                query.close();
            }
            return toHexString.toUpperCase().trim();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }


    private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
    /**
     * Same provider query as getGSFID, but returns lowercase hex without trimming, and null rather
     * than "Not found" when nothing is available or the value is not a number.
     */
    private static String getAndroidId(Context mContext) {
        String[] params = {"android_id"};
        Cursor c = null;
        String gsfId = null;
        try {
            c = mContext.getContentResolver().query(URI, null, null, params, null);
            if (c == null) {
                return null;
            } else if (!c.moveToFirst() || c.getColumnCount() < 2) {
                return null;
            }
            try {
                gsfId = Long.toHexString(Long.parseLong(c.getString(1)));
            } catch (NumberFormatException e) {
                gsfId = null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return gsfId;
    }

    /**
     * Adds the Android for Work fields to an outgoing request. Each probe has its own try block,
     * so a failure in one still lets the later parameters be added.
     */
    public static void addCompatibility(HTTPURLParameter parameters, Context context) throws UnsupportedEncodingException {
        long reauth = MDMWrapper.getInstance().getFlag(Constants.Flags.ACCOUNT_REAUTH_REQUIRED.name());
        // Negative flag values, e.g. -1, are sent as 0.
        reauth = reauth < 0 ? 0 : reauth;
        parameters.addParameter("afw_reauth", Long.toString(reauth));

        String as = MDMWrapper.loadString(context, Constants.Flags.AFW_AccountSupport.toString());
        if ( as != null ) {
            // A stored success is downgraded once no accounts remain on the device, and the new
            // value is saved so later calls send the failure directly. If AccountManager throws,
            // the count stays 0 and the value is downgraded as well.
            if ( as.startsWith("success|") ) {
                int accounts = 0;
                try {
                    accounts = AccountManager.get(ApplicationContext.getContext()).getAccounts().length;
                } catch ( Throwable t ) {
                }
                if ( accounts == 0 ) {
                    as = "failure|account_removed";
                    MDMWrapper.storeString(context,  Constants.Flags.AFW_AccountSupport.toString(), as);
                }
            }
            parameters.addParameter("afw_as", as);
        }
        String we = MDMWrapper.loadString(context, Constants.Flags.AFW_WorkingEnvironment.toString());
        if ( we != null ) {
            parameters.addParameter("afw_we", we);
        }

        // 2 means the managed users feature is present and 1 means it is absent; 0 is sent only
        // when the feature check throws.
        int compatibility = 0;
        try {
            PackageManager pm = context.getPackageManager();
            if ( pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS) ) {
                compatibility = 2;
            } else {
                compatibility = 1;
            }

        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }

        parameters.addParameter("afw_compatibility", "" + compatibility);
        try {
            // Both the lowercase hex from getAndroidId and the uppercase form from getGSFID are
            // sent; getGSFID may send "Not found".
            String gsf_id = getAndroidId(context);
            if ( gsf_id != null )
                parameters.addParameter("gsf_androidid", gsf_id);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }
        try {
            String gsf_id = getGSFID(context);
            if ( gsf_id != null )
                parameters.addParameter("gsf_id", gsf_id);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }

        // 0 when this app is neither owner, 2 for profile owner, 1 for device owner; the
        // device-owner test runs second, so it wins if both hold.
        int afw_status = 0;

        try {
             DevicePolicyManager dpm;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            } else {
                Object obj = context.getSystemService("device_policy");
                dpm = (DevicePolicyManager) obj;
            }
            if ( dpm.isProfileOwnerApp(context.getPackageName()) )
                afw_status = 2;
            if ( dpm.isDeviceOwnerApp(context.getPackageName()) )
                afw_status = 1;
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }

        // A stored MDM_SERIAL forces status 4, overriding the owner result.
        String serial = MDMWrapper.loadString(ApplicationContext.getContext(), "MDM_SERIAL");
        if ( serial != null )
            afw_status = 4;

        parameters.addParameter("afw_status", ""+afw_status);

        parameters.addParameter("cope", isCOPE() ?"1":"0");
        // Stays 0 when there is no pending system update or the lookup fails, for example on
        // releases without getPendingSystemUpdate, where the NoSuchMethodError is caught as a
        // Throwable.
        int security_update_status = 0;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            SystemUpdateInfo ui = dpm.getPendingSystemUpdate(MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext()));
            if ( ui != null ) {
                security_update_status = ui.getSecurityPatchState();
                // The platform reports an unknown patch state as 0, which is remapped to 3 so the
                // server can tell a pending update of unknown kind from no pending update.
                if ( security_update_status == 0 ) {
                    security_update_status =3;
                }
            }
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }
        parameters.addParameter("security_patch_state", ""+security_update_status);
    }

    public static void reactOnBoot(final Context context) {
        AppLog.i(TAG, "react on boot [START]");

        // When a kiosk package is stored, it is pinned as home and started; when none is stored,
        // nothing happens.
        String kiosk_package_name = MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_COSU_BootAppPackageName.toString(), null);
        if (kiosk_package_name != null ) {
            launchKioskApp(context, kiosk_package_name);
        }
        AppLog.i(TAG, "react on boot [END]");
    }

    /**
     * Makes the package's launcher activity the persistent HOME handler, then starts it. Does
     * nothing when the package has no launch intent, e.g. when it is not installed. The
     * DevicePolicyManager preference calls throw SecurityException unless this app's admin
     * component is device or profile owner.
     */
    public static void launchKioskApp(final Context context1, final String pn) {
        AppLog.i(TAG, "launching kiosk app:" + pn);

        final DevicePolicyManager dpm = (DevicePolicyManager) context1.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponentName = MDMDeviceAdminReceiver.getComponentName(context1);
        final String packageName = pn;
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager packageManager = context1.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if ( launchIntent != null ) {
            String className = launchIntent.getComponent().getClassName();
            // Clearing first removes earlier persistent preferences for the package, so only the
            // new HOME filter remains for it.
            dpm.clearPackagePersistentPreferredActivities(adminComponentName, packageName);
            dpm.addPersistentPreferredActivity(adminComponentName, intentFilter, new ComponentName(packageName, className));
            // NEW_TASK is required because the context may not be an Activity, as when reactOnBoot
            // passes a plain Context.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context1.startActivity(launchIntent);
        }
    }

    /**
     * Unlike launchProvisioning, passes the activation string unchanged, asks to skip the
     * education and consent screens and to allow offline provisioning, and leaves the stored
     * provisioning state alone. The intent is started from the enrollment activity in app
     * settings, so that activity receives the result, while the toast uses c. Returns whether a
     * provisioning activity was found.
     */
    public static boolean provisionWorkProfile(Activity c, String provisioning, String name) {
        Intent launchIntent = new Intent("android.app.action.PROVISION_MANAGED_PROFILE");
        PersistableBundle extras = new PersistableBundle();
        extras.putString("activation", provisioning);
        extras.putString("profileName", name);
        launchIntent.putExtra("android.app.extra.PROVISIONING_SKIP_EDUCATION_SCREENS", true);
        launchIntent.putExtra("android.app.extra.PROVISIONING_SKIP_USER_CONSENT", true);
        launchIntent.putExtra("android.app.extra.PROVISIONING_ALLOW_OFFLINE", true);
        launchIntent.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", extras);
        DeprecationHelper.addAfwProvision(launchIntent, c);
        if (launchIntent.resolveActivity(c.getPackageManager()) != null) {
            Log.d(TAG, "Starting activity for intent [START]");
            ApplicationContext.getAppSettings().getEnrollmentActivity().startActivityForResult(launchIntent, REQUEST_PROVISION_MANAGED_PROFILE);
            Log.d(TAG, "Starting activity for intent [END]");
            return true;
        }
        AppToast.makeText(40, c, c.getString(R.string.afw_device_provisioning_not_enabled));
        return false;
    }

    /**
     * True when this package is neither profile owner nor device owner. Unlike isWorkProfile and
     * isDeviceOwner, a failure during the check returns true.
     */
    public static boolean isNormalDevice(Context mc) {
        try {
            DevicePolicyManager dpm;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dpm = (DevicePolicyManager) mc.getSystemService(Context.DEVICE_POLICY_SERVICE);
            } else {
                Object obj = mc.getSystemService("device_policy");
                dpm = (DevicePolicyManager) obj;
            }
            if ( dpm.isProfileOwnerApp(mc.getPackageName()) )
                return false;
            if ( dpm.isDeviceOwnerApp(mc.getPackageName()) )
                return false;
        } catch (Throwable e) {
        }

        return true;
    }

    /**
     * True only on API 30 or later, when this app is profile owner of a managed profile on an
     * organization-owned device; older releases and any failure give false.
     */
    public static boolean isCOPE() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                if (dpm.isProfileOwnerApp(ApplicationContext.getContext().getPackageName()) && dpm.isOrganizationOwnedDeviceWithManagedProfile()) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Outside a work profile, when the user has exactly one profile, meaning no managed profile
     * exists, a positive ClientHidden flag is cleared and the Splash launcher component is
     * re-enabled. The flag value 1 is PackageManager.DONT_KILL_APP, so the app keeps running.
     * Errors are only logged.
     */
    public static void showApp(Context context) {
        try {
            if ( !AFWHelper.isWorkProfile(context) ) {
                Log.d(TAG, "testing if app must appear again...");
                UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                List<UserHandle> profiles = userManager.getUserProfiles();
                int v = profiles.size();
                long visibility = MDMWrapper.getFlag(context, Constants.Flags.ClientHidden.toString());

                if ( v == 1 ) {
                    if ( visibility > 0 ) {
                        MDMWrapper.removeFlag(Constants.Flags.ClientHidden.toString(), context);
                        context.getPackageManager().setComponentEnabledSetting( new ComponentName(context, Splash.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
                        Log.i(TAG, "making the app appear again");
                    }
                }
            }
        } catch ( Throwable t ) {
            Log.w(TAG, t.getMessage());
        }
    }

}
