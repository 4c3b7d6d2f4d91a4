/*
 * Stores pending install and uninstall checks as JSON documents in the encrypted
 * ApplicationVerifier collection, then re-checks them on each process call.
 * processTimeoutException and installByUserFromUrl first delete every stored document whose
 * packageName matches, then push a new document holding the creation time, package, source, app
 * name and policy type. process passes each stored document to verifyPolicy, which uses the
 * device's install state and the one-day age limit to decide whether the document is finished.
 * Finished documents are removed, and for some cases a result with command_id and return_code is
 * pushed into the "commands" collection. A document must be stored before a later process call can
 * resolve it.
 */
package com.norvivel.mdm.android.client.filecommands;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.AppManager;
import com.norvivel.mdm.android.client.base.tools.InstallWaitTimeoutException;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayedInstallationHelper {

    public static final String APP_VERSION = "appVersion";
    private static final String POLICY_TYPE = "policyType";
    private static final String FILE_COMMAND_ID = "fileCommandId";
    private static final String TARGET = "target";
    private static final String TAG = Constants.TAG_PREFFIX + "DelayedInstallationHelper";
    private static final String APP_NAME = "appName";
    public static final String PACKAGE_NAME = "packageName";
    private static final String SOURCE = "source";
    private static final String APP_LAST_UPDATE_TIME = "appLastUpdateTime";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; a document older than this is resolved as timed out,
     * whatever the app's state.
     */
    private static final long TIMEOUT = 24 * 60 * 60 * 1000L; // one day
    private static final String CREATED_AT = "createdAt";

    /**
     * Records an install wait that gave up, so later process calls can confirm the install. The
     * exception's package name must be non-null, because it is matched with equalsIgnoreCase and
     * split on '#'.
     */
    public static void processTimeoutException(Context context, Constants.PolicyType policyType, InstallWaitTimeoutException e) {
        AppLog.i(TAG, "processTimeoutException: " + policyType + ":" + e);

        // Clearing old documents for the package first means the package is left with only the
        // document pushed below.
        removeDocuments(e.getPackageName());

        long fileCommandId = e.getFileCommandId();
        // A zero file command id means there is no command to answer, so the method stops after
        // the cleanup and stores nothing.
        if (fileCommandId == 0) {
            AppLog.d(TAG, "skipping app");
            return;
        }

        ThreadSafeEncryptedNoSQLStorage encryptedStorage = ThreadSafeEncryptedNoSQLStorage.getInstance();
        JSONObject jsonObject = new JSONObject();

        // errorCode is never changed, so safePush always receives 0 here.
        int errorCode = 0;

        try {
            jsonObject.put(TARGET, e.getTarget().toString());
            jsonObject.put(CREATED_AT, System.currentTimeMillis());
            jsonObject.put(FILE_COMMAND_ID, e.getFileCommandId());
            jsonObject.put(PACKAGE_NAME, e.getPackageName());
            jsonObject.put(SOURCE, e.getSource());
            jsonObject.put(APP_NAME, e.getAppName());
            jsonObject.put(POLICY_TYPE, policyType);
            if (e.getVersion() != null) {
                jsonObject.put(APP_VERSION, e.getVersion());
            }
            // The stored name may carry a "#activity" suffix, and only the part before '#' is
            // looked up. For example, "com.example.app#.Main" becomes "com.example.app". The saved
            // update time lets verifyPolicy tell a real update apart from the copy that was
            // already installed.
            jsonObject.put(APP_LAST_UPDATE_TIME, AppManager.getLastUpdateTime(context, e.getPackageName().split("#")[0], e.getTarget()));

        } catch (JSONException jsonException) {
            // A failed put is only logged, and the partly filled object is still pushed below.
            AppLog.w(TAG, jsonException.getMessage());
        }
        String policy = jsonObject.toString();
        encryptedStorage.safePush(Constants.Collections.ApplicationVerifier.toString(), policy, errorCode);
        AppLog.d(TAG, "New policy created:" + policy);

        PolicyHelper.notifyUser();
    }

    /*
     * This is a request by the user to install the application
     *
     */
    public static void installByUserFromUrl(Context context, String packageName, String appName, String source) {
        // Unlike the timeout path, this document has no target, file command id or update time.
        // verifyPolicy therefore resolves it by package presence alone and never reports a command
        // result for it.
        removeDocuments(packageName);
        ThreadSafeEncryptedNoSQLStorage encryptedStorage = ThreadSafeEncryptedNoSQLStorage.getInstance();
        JSONObject jsonObject = new JSONObject();

        int errorCode = 0;

        try {
            jsonObject.put(CREATED_AT, System.currentTimeMillis());
            jsonObject.put(PACKAGE_NAME, packageName);

            // promptInstall is written here but not read anywhere in this class.
            jsonObject.put("promptInstall", true);
            jsonObject.put(SOURCE, source);
            jsonObject.put(APP_NAME, appName);

            jsonObject.put(POLICY_TYPE, Constants.PolicyType.InstallAplicationByUser);

        } catch (JSONException jsonException) {
            AppLog.w(TAG, jsonException.getMessage());
        }
        String policy = jsonObject.toString();
        encryptedStorage.safePush(Constants.Collections.ApplicationVerifier.toString(), policy, errorCode);
        AppLog.d(TAG, "New policy created:" + policy);
    }

    /**
     * Deletes every document whose packageName equals the argument, ignoring case. Documents that
     * fail to parse, or that lack packageName, are kept, because the JSONException leaves delete
     * false. A null collection returns early.
     */
    private static void removeDocuments(String packageName) {
        ThreadSafeEncryptedNoSQLStorage encryptedStorage = ThreadSafeEncryptedNoSQLStorage.getInstance();

        int num_deletes = 0;
        Constants.Collections collection = Constants.Collections.ApplicationVerifier;
        LinkedList<NoSQLObject> LinkedList = encryptedStorage.getAll(collection.toString());

        if (LinkedList == null) {
            AppLog.w(TAG, "no collection");
            return;
        }

        for (NoSQLObject object : LinkedList) {
            boolean delete = false;
            try {
                JSONObject policyObject = new JSONObject(object.getValue());
                final String objectPackageName = policyObject.getString(PACKAGE_NAME);
                if (packageName.equalsIgnoreCase(objectPackageName)) {
                    AppLog.d(TAG, "Package found");
                    delete = true;
                }
            } catch (JSONException e) {
                AppLog.w(TAG, "error while parsing:" + object.getValue());
            }
            if (delete) {
                encryptedStorage.removeById(collection.toString(), object.getId());
                num_deletes++;
            }
        }
        AppLog.d(TAG, "removeDocument: num deletions=" + num_deletes + ",match=" + packageName);
    }

    /**
     * Any Exception or Throwable is logged and swallowed, so the caller never sees a failure. A
     * throw from one document still ends the loop, and the documents after it wait for the next
     * call.
     */
    public static void process(MDMWrapper mdmWrapper) {
        try {
            safeProcess(mdmWrapper);
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
        }
    }

    private static void safeProcess(MDMWrapper mdmWrapper) {
        ThreadSafeEncryptedNoSQLStorage encryptedStorage = ThreadSafeEncryptedNoSQLStorage.getInstance();

        Constants.Collections collection = Constants.Collections.ApplicationVerifier;
        LinkedList<NoSQLObject> LinkedList = encryptedStorage.getAll(collection.toString());
        if (LinkedList == null) {
            AppLog.w(TAG, "no collection");
            return;
        }

        for (NoSQLObject object : LinkedList) {
            boolean delete = false;
            try {
                JSONObject policyObject = new JSONObject(object.getValue());
                delete = verifyPolicy(policyObject, mdmWrapper);
            } catch (JSONException e) {
                AppLog.w(TAG, "error while parsing:" + object.getValue());
                // An unparseable document is deleted here so it is not retried on every pass.
                // removeDocuments keeps such documents instead.
                delete = true;
            }
            if (delete) {
                encryptedStorage.removeById(collection.toString(), object.getId());
            }
        }
    }

    /**
     * Returns true when the document is finished and should be removed. As a side effect, it may
     * push a command result.
     */
    private static boolean verifyPolicy(JSONObject policyObject, MDMWrapper mdmWrapper) throws JSONException {
        ThreadSafeEncryptedNoSQLStorage encryptedStorage = ThreadSafeEncryptedNoSQLStorage.getInstance();

        boolean delete = false;
        // whether a file command result is reported for this policy
        boolean report = false;
        int return_code = 0;

        // A missing createdAt reads as 0, so the age equals the current epoch time and always
        // exceeds TIMEOUT. Such a document is resolved at once as timed out.
        if ((System.currentTimeMillis() - policyObject.optLong(CREATED_AT)) > TIMEOUT) {
            AppLog.d(TAG, "timeout for policy: " + policyObject);
            delete = true;
            // The timeout is reported only when a nonzero file command id was stored, and it
            // carries ERROR_CODE_TIMED_OUT instead of 0.
            report = policyObject.optLong(FILE_COMMAND_ID) != 0;
            return_code = MDMErrorCodes.ERROR_CODE_TIMED_OUT;
        } else {

            // valueOf throws IllegalArgumentException for a missing or unknown policyType. That is
            // not a JSONException, so it bypasses the per-document handler in safeProcess and
            // reaches process.
            Constants.PolicyType type = Constants.PolicyType.valueOf(policyObject.optString(POLICY_TYPE));
            if (type == Constants.PolicyType.InstallAplicationByUser) {

                final String packageName = policyObject.getString(PACKAGE_NAME);

                // A user-requested install is finished once the package is present. report stays
                // false, so no command result is produced.
                if (!AppManager.isAppInstalled(mdmWrapper.getAppContext(), packageName)) {
                    long createdAt = policyObject.optLong(CREATED_AT, -1);

                    if ( (System.currentTimeMillis() - createdAt) > TIMEOUT) {
                        delete = true;
                    }
                } else {
                    delete = true;
                }
            } else
            if (type == Constants.PolicyType.InstallAplication) {
                String packageName = policyObject.getString(PACKAGE_NAME);


                String activityName = "";

                // Splits "package#activity" so both parts can be checked. For example,
                // "com.example.app#.Main" gives package "com.example.app" and activity ".Main".
                int hashIndex = packageName.indexOf("#");
                if (hashIndex >= 0) {
                    activityName = packageName.substring(hashIndex + 1);
                    packageName = packageName.substring(0, hashIndex);
                }

                // A document without a target is checked on the device.
                Target target = parseTarget(policyObject.optString(TARGET, Target.Device.toString()));

                boolean exists = AppManager.isAppInstalled(mdmWrapper.getAppContext(), packageName, activityName, target );
                long existingUpdateTime = AppManager.getLastUpdateTime(mdmWrapper.getAppContext(), packageName, target );

                AppLog.d(TAG, "Checking for installed application " + packageName + "=" + exists);
                if (exists) {
                    long previousUpdateTime = policyObject.optLong(APP_LAST_UPDATE_TIME, -1);

                    boolean upadteTimeCheckOk = true;
                    AppLog.w( TAG, "Checking policy time:" + existingUpdateTime + " vs " + previousUpdateTime);
                    // The app only counts as installed again if its update time moved past the
                    // saved one. For example, saved 1000 and current 1000 keeps waiting, while
                    // current 2000 finishes. If either time is unknown (≤ 0), presence alone is
                    // enough.
                    if (existingUpdateTime > 0 && previousUpdateTime > 0 && existingUpdateTime <= previousUpdateTime) {
                        AppLog.w( TAG, "App update time has not changed");
                        upadteTimeCheckOk = false;
                    }


                    if (upadteTimeCheckOk) {
                        delete = true;
                        report = true;

                        AppLog.d(TAG, "App installed");
                    }
                }
            } else if (type == Constants.PolicyType.UninstallAplication) {
                Target target = parseTarget(policyObject.optString(TARGET, Target.Device.toString()));
                String packageName = policyObject.getString(PACKAGE_NAME);

                // Passing a null activity checks only for the package itself.
                boolean exists = AppManager.isAppInstalled(mdmWrapper.getAppContext(), packageName, null, target );

                AppLog.d(TAG, "Checking for uninstalled application " + packageName + "=" + exists);
                if (!exists) {
                    delete = true;
                    report = true;
                    AppLog.d(TAG, "App uninstalled");
                }
            }
        }
        // return_code stays 0 for a completed install or uninstall, and is set to the timeout code
        // only in the age branch.
        if (report) {
            JSONObject commandObject = new JSONObject();
            commandObject.put("command_id", policyObject.optInt(FILE_COMMAND_ID));
            commandObject.put("return_code", return_code);

            encryptedStorage.safePush(
                    "commands",
                    commandObject.toString(), 1);
            AppLog.d(TAG, "Adding file command:" + commandObject);
        }

        return delete;
    }

    /**
     * Accepts "knox" or the enum name "KnoxContainer", ignoring case; every other value maps to
     * Device. The value must be non-null, and callers pass optString results, which satisfy this.
     */
    public static Target parseTarget(String value) {
        if (value.equalsIgnoreCase("knox")) {
            return Target.KnoxContainer;
        }

        if (value.equalsIgnoreCase(Target.KnoxContainer.toString())) {
            return Target.KnoxContainer;
        }

        return Target.Device;
    }

    /**
     * Asks the launcher to pin a shortcut that opens the package's launch activity, using the
     * label as both the shortcut id and its text. getLaunchIntentForPackage returns null for a
     * package without a launcher entry, and setAction would then throw.
     */
    private static void addShortcut(String packageName, String shortcutLabel) {
        ShortcutManager mShortcutManager = ApplicationContext.getContext().getSystemService(ShortcutManager.class);

        Intent intent = ApplicationContext.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        intent.setAction(Intent.ACTION_MAIN);

        ShortcutInfo mShortcutInfo = new ShortcutInfo.Builder(ApplicationContext.getContext(), shortcutLabel)
                .setIntent(intent)
                .setShortLabel(shortcutLabel)
                .setIcon(Icon.createWithResource(ApplicationContext.getContext(), R.drawable.ic_notification)).build();

        Intent pinnedShortcutCallbackIntent = mShortcutManager.createShortcutResultIntent(mShortcutInfo);

        // The broadcast built from createShortcutResultIntent is delivered through this
        // PendingIntent when the shortcut is pinned.
        PendingIntent successCallback = PendingIntentHelper.getBroadcast(ApplicationContext.getContext().getApplicationContext(), 0, pinnedShortcutCallbackIntent, 0);

        mShortcutManager.requestPinShortcut(mShortcutInfo, successCallback.getIntentSender());
    }

    /**
     * Where an app is checked. The name is stored in documents and read back through parseTarget.
     */
    public enum Target {
        KnoxContainer,
        Device
    }
}
