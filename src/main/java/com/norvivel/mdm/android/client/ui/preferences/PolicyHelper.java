/*
 * Tracks pending policy items that the user must act on, keeps them in encrypted NoSQL storage,
 * and shows them through a status-bar notification that opens PoliciesActivity. Pending items are
 * counted across a "policy_actions" document and three collections. setPolicy and savePolicy add
 * or remove one "Notifications" entry per policy type, matched by its "type" field, and reset the
 * policy timer whenever they change something. checkBasicPermissions turns missing runtime
 * permissions into such entries. notifyUser then uses getCount either to post notification 1017
 * and set the ShowPoliciesActivity flag, or to cancel both. Device-admin helpers unhide apps and
 * prune ApplicationVerifier records.
 */
package com.norvivel.mdm.android.client.ui.preferences;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.DownloadWorker;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WarningHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.ScreenTimeoutHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.InventoryHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.mdm.android.client.ui.AntiDozeHelper;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.PoliciesActivity;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "PH";
    /**
     * Static reference set by setActivity and returned by getActivity; nothing else in this class
     * reads it.
     */
    private static PoliciesActivity activity;

    /**
     * Sums the length of the "value" array in the "policy_actions" document, counted as 0 if the
     * document or array is missing, and the entry counts of three collections. For example, an
     * array of 2, one notification, no verifier entries and 3 user commands gives 6.
     */
    public static int getCount() {
        ThreadSafeEncryptedNoSQLStorage DB = ThreadSafeEncryptedNoSQLStorage.getInstance();
        int count = 0;
        JSONCursor jsonCursor = DB.find("policy_actions");
        if (jsonCursor != null) {
            JSONArray j = jsonCursor.optJSONArray("value");
            if (j != null) {
                count = j.length();
            }
        }

        count += DB.getCount("Notifications");
        count += DB.getCount(Constants.Collections.ApplicationVerifier.toString());
        count += DB.getCount(Constants.Collections.PolicyUserCommandsList.toString());

        return count;
    }

    /**
     * Only logs the command, and only when it is non-null; it has no other effect.
     */
    public static void pushPolicy(JSONObject cmd) {
        if (cmd != null) {
            AppLog.d(TAG, "pushing policy: " + cmd);
        }
    }

    /**
     * Removes every source that getCount adds up, so a following notifyUser sees 0. It also drops
     * the stored screen timeout, so checkBasicPermissions no longer reapplies it.
     */
    public static void clear(MDMWrapper wrapper) {
        wrapper.getDB().remove("policy_actions");
        wrapper.getDB().truncate("Notifications");
        wrapper.getDB().truncate(Constants.Collections.ApplicationVerifier.toString());
        wrapper.getDB().truncate(Constants.Collections.PolicyUserCommandsList.toString());
        MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());

        PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, false);
    }

    public static void clearApplicationPolicy(MDMWrapper wrapper) {
        wrapper.getDB().truncate(Constants.Collections.ApplicationVerifier.toString());
    }

    /**
     * Acts as an idempotent toggle. True adds an entry {"type": policy} only when none exists, and
     * false removes the entry that findPolicy returns. If the stored state already matches,
     * nothing is written and the timer is left alone. A parse error in findPolicy is recorded and
     * treated as "no entry", so true then adds another entry.
     */
    public static void setPolicy(Constants.PolicyType policy, boolean value) {
        if (value) {
            AppLog.d(TAG, "set policy [" + policy + "]=true");
        }

        NoSQLObject existingPolicy = null;
        try {
            existingPolicy = findPolicy(policy);
        } catch (JSONException e) {
            WarningHelper.forTheRecord(e);
        }

        if (existingPolicy != null && !value) {
            AppLog.i(TAG, "removing existing policy:" + policy);
            // Removes only the first matching entry that findPolicy found.
            ThreadSafeEncryptedNoSQLStorage.getInstance().removeById("Notifications", existingPolicy.getId());
            MDMWrapper.getInstance().clearPolicyTimer();
            return;
        }

        if (value && (existingPolicy == null)) {
            AppLog.i(TAG, "creating new policy:" + policy);
            JSONObject cmd = new JSONObject();
            try {
                cmd.put("type", policy.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            MDMWrapper.getInstance().getDB().safePush("Notifications", cmd.toString(), 0);
            pushPolicy(cmd);
            MDMWrapper.getInstance().clearPolicyTimer();
        }
    }

    /**
     * Works like setPolicy, but stores the caller's object. Writing "type" into it changes that
     * object and overwrites any existing "type" key. additional must be non-null whenever value is
     * true and no entry exists yet.
     */
    public static void savePolicy(Constants.PolicyType policy, boolean value, JSONObject additional) {
        if (value) {
            AppLog.d(TAG, "set policy [" + policy + "]=true");
        }

        NoSQLObject existingPolicy = null;
        try {
            existingPolicy = findPolicy(policy);
        } catch (JSONException e) {
            WarningHelper.forTheRecord(e);
        }

        if (existingPolicy != null && !value) {
            AppLog.i(TAG, "removing existing policy:" + policy);
            ThreadSafeEncryptedNoSQLStorage.getInstance().removeById("Notifications", existingPolicy.getId());
            MDMWrapper.getInstance().clearPolicyTimer();
            return;
        }

        if (value && (existingPolicy == null)) {
            AppLog.i(TAG, "creating new policy:" + policy);

            try {
                additional.put("type", policy.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            MDMWrapper.getInstance().getDB().safePush("Notifications", additional.toString(), 0);
            pushPolicy(additional);
            MDMWrapper.getInstance().clearPolicyTimer();
        }
    }

    /**
     * Clears the flag and cancels the notification that pingUser posts under id 1017. Any failure
     * is swallowed without logging, so a failed cancel can leave the notification shown while the
     * flag is already cleared.
     */
    public static void removeNotification() {
        try {
            MDMWrapper.getInstance().removeFlag(Constants.Flags.ShowPoliciesActivity.toString());
            Context context = ApplicationContext.getContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1017);
        } catch (Throwable t) {
        }
    }

    /**
     * Scans "Notifications" in order and compares each entry's "type" with the policy name.
     * Entries without "type" compare as "" and so never match. A single unparseable entry throws
     * and aborts the whole search, even if a matching entry comes after it.
     */
    private static NoSQLObject findPolicy(Constants.PolicyType policy) throws JSONException {
        ThreadSafeEncryptedNoSQLStorage DB = ThreadSafeEncryptedNoSQLStorage.getInstance();
        LinkedList<NoSQLObject> policies = DB.getAll("Notifications");

        if (policies != null) {
            for (NoSQLObject onePolicy : policies) {
                String value = onePolicy.getValue();
                JSONObject doc = new JSONObject(value);
                String element = doc.optString("type", "");
                if (element.equals(policy.toString())) {
                    return onePolicy;
                }
            }
        }

        return null;
    }

    /**
     * Returns whether anything is pending. When the count is 0, it clears the flag and cancels
     * notification 1017 without a catch, so failures here propagate to the caller, unlike in
     * removeNotification.
     */
    public static boolean notifyUser() {
        int count = getCount();
        if (count > 0) {
            pingUser();
            return true;
        }

        Context c = ApplicationContext.getContext();
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        MDMWrapper.removeFlag(Constants.Flags.ShowPoliciesActivity.toString(), c);
        notificationManager.cancel(1017);

        return false;
    }

    public static void pingUser() {
        Context context = ApplicationContext.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis(); // notification time

        CharSequence contentTitle = context.getString(R.string.policies_applied_title); // message
        CharSequence contentText = context.getString(R.string.policies_applied_summary); // message

        Intent notificationIntent = new Intent(context, PoliciesActivity.class);

        // The action and data carry the current time narrowed to int, which keeps only the low 32
        // bits and may be negative. This makes each intent compare unequal to earlier ones, so
        // request code 1 does not match a previous PendingIntent.
        notificationIntent.setAction("myString" + (int) when);
        notificationIntent.setData(Uri.parse("mystring" + (int) when));
        PendingIntent intent = PendingIntentHelper.getActivity(context, 1,
                notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setAutoCancel(true);
        builder.setTicker(contentText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setLargeIcon(Icon.createWithResource(ApplicationContext.getContext(), R.mipmap.ic_launcher));

        builder.setContentIntent(intent);
        builder.setOngoing(false);

        NotificationHelper.prepare(builder);

        Notification notification = builder.build();

        // Unique number to be able to update
        notificationManager.notify(1017, notification);
        // The flag is set only after notify has returned, and notifyUser and removeNotification
        // clear it again.
        MDMWrapper.setFlag(Constants.Flags.ShowPoliciesActivity.toString(), context);
    }

    /**
     * Each check passes "not granted" as the value. A policy entry therefore exists while the
     * permission is missing and is removed on a later call once the permission has been granted.
     */
    public static void checkBasicPermissions() {
        DownloadWorker.clearPending();

        // see if we have any policies to apply
        PolicyHelper.setPolicy(Constants.PolicyType.ReadPhoneStatePermission,
                ContextCompat.checkSelfPermission(ApplicationContext.getContext(),
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED);

        PolicyHelper.setPolicy(Constants.PolicyType.WriteExternalStoragePermission,
                ContextCompat.checkSelfPermission(ApplicationContext.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED);

        // The SMS checks run only on builds where Release.PLAYSTORE is false and below API 29 (Q).
        // Otherwise any existing SMS entries are left untouched.
        if (Release.PLAYSTORE == false) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                PolicyHelper.setPolicy(Constants.PolicyType.ReceiveSMSPermission,
                        ContextCompat.checkSelfPermission(ApplicationContext.getContext(),
                                Manifest.permission.RECEIVE_SMS)
                                != PackageManager.PERMISSION_GRANTED);

                PolicyHelper.setPolicy(Constants.PolicyType.ReadSMSPermission,
                        ContextCompat.checkSelfPermission(ApplicationContext.getContext(),
                                Manifest.permission.READ_SMS)
                                != PackageManager.PERMISSION_GRANTED);
            }
        }

        // -1 means no timeout has been stored, and 0 or more is applied. For example, a stored 300
        // leads to applyInSeconds(300). The long is narrowed to int.
        long setBySuper = MDMWrapper.getInstance().getDB().getLong(Constants.Keys.ScreenTimeoutInSeconds.toString(), -1);
        if (setBySuper >= 0) {
            AppLog.d(TAG, "Setting screen timeout:" + setBySuper);
            ScreenTimeoutHelper.applyInSeconds((int) setBySuper);
        }
        AntiDozeHelper.verifyPolicy(ApplicationContext.getContext());
    }

    /**
     * Opens the system screen for this package's write-settings permission. The result comes back
     * to the activity's onActivityResult under suggestedRC.
     */
    public static void requestWriteSettings(final PoliciesActivity activity, final int suggestedRC) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));

        activity.startActivityForResult(intent, suggestedRC);
    }

    public static PoliciesActivity getActivity() {
        return activity;
    }

    public static void setActivity(PoliciesActivity activity) {
        PolicyHelper.activity = activity;
    }

    /**
     * Uses the device-admin receiver to enable, unhide and, from API 28 (P), reinstall every
     * package that InventoryHelper.findAllApps returns.
     */
    public static void unlockProfile(final DefaultActivity activity) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName clientReceiverComponent = MDMDeviceAdminReceiver.getComponentName(activity);

        try {
            for(String one:InventoryHelper.findAllApps()) {
                // Each package has its own try, so one failure is logged and the loop continues.
                // The outer try covers findAllApps itself failing.
                try {
                    devicePolicyManager.enableSystemApp(clientReceiverComponent, one);
                    devicePolicyManager.setApplicationHidden(clientReceiverComponent, one, false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        devicePolicyManager.installExistingPackage(clientReceiverComponent, one);
                    }
                    AppLog.w(TAG, "Enabling OK:" + one);
                } catch (Throwable t) {
                    AppLog.w(TAG, "Enabling FAIL:" + one + " " +t.getMessage());
                }
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail" + t.getMessage());
        }

        try {
            // Unsuspending personal apps is only attempted from API 30 (R), and its failure does
            // not stop the toast below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                devicePolicyManager.setPersonalAppsSuspended(clientReceiverComponent, false);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "Fail" + t.getMessage());
        }

        // runOnUiThread lets the toast be shown even when this runs on a background thread.
        activity.runOnUiThread(() -> AppToast.makeText(25, activity, activity.getString(R.string.suspended_apps_warning)));
    }

    /**
     * Deletes ApplicationVerifier entries for this app's own package (compared case-insensitively)
     * whose "appVersion" equals updatedToPackageVersion. For example, a stored version of "2.1" is
     * removed when updatedToPackageVersion is "2.1" and kept when it is "2.0". With a null
     * version, only unparseable entries are removed.
     */
    public static void removeInstalledApplications(ThreadSafeEncryptedNoSQLStorage storage, String updatedToPackageVersion) {
        AppLog.d(TAG, "removeInstalledApplications:" + storage);

        String collectionName = Constants.Collections.ApplicationVerifier.toString();
        LinkedList<NoSQLObject> elements = storage.getAll(collectionName);

        if (elements == null) {
            AppLog.w(TAG, "no collection");
            return;
        }

        String packageName = ApplicationContext.getContext().getPackageName();

        for (NoSQLObject one : elements) {
            String value = one.getValue();
            boolean removeThis = false;
            try {
                JSONObject jsonObject = new JSONObject(value);
                // getString throws when "packageName" is missing, so such entries go to the catch
                // below and are removed too.
                String name = jsonObject.getString("packageName");
                if (packageName.equalsIgnoreCase(name)) {
                    if (updatedToPackageVersion != null) {
                        AppLog.d(TAG, "doc:" + jsonObject + " vs " + packageName + ":" + updatedToPackageVersion);
                        String version = jsonObject.optString("appVersion");
                        if (StringHelper.equals(version, updatedToPackageVersion)) {
                            AppLog.d(TAG, "Package and version found");
                            removeThis = true;
                        }
                    }
                }
            } catch (JSONException parse) {
                AppLog.w(TAG, "error while parsing:" + value);
                // entries that cannot be parsed are removed as well
                removeThis = true;
            }

            if (removeThis) {
                AppLog.d(TAG, "Deleting it");
                storage.removeById(collectionName, one.getId());
            }
        }
    }
}
