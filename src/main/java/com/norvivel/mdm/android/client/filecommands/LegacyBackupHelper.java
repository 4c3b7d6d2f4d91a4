/*
 * Runs a user-facing policy item that restores calendar and contacts data from backup files.
 * clickPolicy keeps the item in a static field and asks for calendar and contacts permissions.
 * onPermissionResult then reads that same item back. If the needed permissions are held, it
 * re-files the item as a Restore policy; if not, it reports access denied through cancel. restore
 * asks for the numeric security code, runs the backup operation on a worker thread and queues a
 * result record in the "commands" collection. cancel queues a denial instead. Both paths delete
 * the item by its "key" and force a server connection.
 */
package com.norvivel.mdm.android.client.filecommands;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.MainActionHelper;
import com.norvivel.mdm.android.client.ui.PoliciesActivity;

import org.json.JSONObject;

public class LegacyBackupHelper {
    public static final String[] REQUIRED_PERMISSIONS_CALENDAR = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
    };

    public static final String[] REQUIRED_PERMISSIONS_CONTACTS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
    };

    /**
     * Union of the calendar and contacts arrays, used both for the runtime request and for
     * device-policy grants.
     */
    public static final String[] REQUIRED_PERMISSIONS_ALL = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
    };

    private final static String TAG = Constants.TAG_PREFFIX + "LBH";

    /**
     * Only checks the permissions for backup files that are actually named. For example,
     * contactsBackupFile "c.vcf" with an empty calendarBackupFile checks just the two contacts
     * permissions. When both names are empty, the method returns true without checking anything.
     */
    public static boolean checkPermissions(final JSONObject restore){
        final Context context = ApplicationContext.getContext();

        if (JS.s(restore, "contactsBackupFile").length() > 0){
            for(String s:REQUIRED_PERMISSIONS_CONTACTS){
                if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }

        if (JS.s(restore, "calendarBackupFile").length() > 0){
            for(String s:REQUIRED_PERMISSIONS_CALENDAR){
                if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The item must be stored before the request, because onPermissionResult reads it back from
     * the static field once the system dialog returns. All four permissions are requested even if
     * only one backup file is set.
     */
    public static void clickPolicy(final Activity a, final JSONObject restore){
        AppLog.w(TAG, "clickPolicy");

        setLastBackupAndRestore(restore);
        ActivityCompat.requestPermissions(a, REQUIRED_PERMISSIONS_ALL, 106);
    }

    /**
     * Sets each permission to granted for this package through the device admin component, with no
     * user prompt. The first exception is logged and ends the loop, so any permissions after the
     * failing one are left untouched.
     */
    public static void grantPermissions(){
        AppLog.w(TAG, "grantPermissions");
        try {
            final Context context = ApplicationContext.getContext();
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName agent = MDMDeviceAdminReceiver.getComponentName(context);
            for(String perm:REQUIRED_PERMISSIONS_ALL) {
                dpm.setPermissionGrantState(agent, context.getPackageName(), perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
        } catch(Throwable t){
            AppLog.w(TAG, t.getMessage());
        }
    }

    public static void restore(final PoliciesActivity activity, final JSONObject restore){
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(activity);
        aBuilder.setTitle(activity.getString(R.string.app_name));
        aBuilder.setMessage(activity.getString(R.string.confirm_with_security_code));
        final EditText input = new EditText(activity);
        // Only digits can be typed, and the password transformation masks them, matching a numeric
        // security code.
        input.setKeyListener(DigitsKeyListener.getInstance());
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.requestFocus();
        final LinearLayout helper = new LinearLayout(activity.getApplicationContext());
        helper.setOrientation(LinearLayout.VERTICAL);
        helper.addView(input);
        aBuilder.setView(helper);

        aBuilder.setPositiveButton(activity.getString(R.string.button_ok),
                (dialog, which) -> {
                    String value = input.getText().toString();
                    String expected = MDMWrapper.getInstance().getSecurityCode();
                    dialog.cancel();
                    // A wrong code falls to the else branch, which leaves the policy item in place
                    // so the user can try again.
                    if (StringHelper.equals(value, expected)){
                        // The database removal, the backup processing and the result push all run
                        // on this worker thread, after the dialog is dismissed.
                        new Thread(()->{
                            // remove the policy
                            MDM.DB().removeByKey(
                                    Constants.Collections.PolicyUserCommandsList.toString(),
                                    restore.optString("key"));
                            // Refreshes the list right after the removal so the item disappears
                            // before the backup runs.
                            activity.UI_updateItems();

                            Operation_Backup task = new Operation_Backup(true);
                            JSONObject json = new JSONObject();
                            try{
                                // command_id is put first so that the result record carries it
                                // even when processing throws. optInt yields 0 if fileCommand has
                                // no command_id.
                                json.put("command_id", JS.doc(restore, "fileCommand").optInt("command_id"));
                                task.process_BackupData(MDMWrapper.getInstance(),
                                        JS.s(restore, "param"),
                                        restore.optString("calendarBackupFile"),
                                        restore.optString("contactsBackupFile"));
                                JS.putL(json, "return_code", 0L);
                            } catch(Throwable t){
                                // Any failure in processing records this error code instead of 0.
                                // The finally block still pushes the record, so a result is queued
                                // in every case.
                                JS.putL(json, "return_code", 411002L);
                            } finally {
                                String jsonString = json.toString();
                                AppLog.w(TAG, "Pushing "+jsonString);
                                MDM.DB().safePush(
                                        "commands",
                                        jsonString,
                                        1);
                            }
                            // Forces a connection so the queued result is sent without waiting for
                            // the periodic schedule.
                            MainActionHelper.forceConnection(activity, PeriodicScheduler.Source.OnPolicyChanged);
                            AppToast.UI_makeText(33, activity,  activity.getString(R.string.message_forced_connection));

                        }).start();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.app_name));
                        builder.setMessage(activity.getString(R.string.invalid_security_code_try_again));
                        builder.setPositiveButton(android.R.string.ok,
                                (dialog1, which1) -> dialog1.cancel());
                        AlertDialog dialog2 = builder.create();
                        dialog2.show();
                    }
                });
        aBuilder.setNegativeButton(activity.getString(R.string.cancel),
                (dialog, which) -> {
                    dialog.cancel();
                    // Pressing Cancel is treated as a refusal and reported to the server as access
                    // denied.
                    cancel(restore, activity);
                });
        AlertDialog dialog = aBuilder.create();
        dialog.show();
    }

    /**
     * If building or pushing the denial record throws, the error is swallowed silently. The
     * finally block still removes the item, refreshes the list and forces a connection, so the
     * item never stays behind after a cancel.
     */
    public static void cancel(final JSONObject restore, final PoliciesActivity activity){
        new Thread(()->{
            try{
                JSONObject json = new JSONObject();
                json.put("command_id", JS.doc(restore, "fileCommand").optInt("command_id"));
                json.put("return_code", MDMErrorCodes.ERROR_CODE_ACCESS_DENIED);
                final String jsonString = json.toString();
                AppLog.w(TAG, "Pushing "+jsonString);
                MDM.DB().safePush(
                        "commands",
                        jsonString,
                        1);

            } catch(Throwable t){
            } finally {
                // remove the policy
                MDM.DB().removeByKey(
                        Constants.Collections.PolicyUserCommandsList.toString(),
                        restore.optString("key"));
                activity.UI_updateItems();
                MainActionHelper.forceConnection(activity, PeriodicScheduler.Source.OnPolicyChanged);
                AppToast.UI_makeText(33, activity, activity.getString(R.string.message_forced_connection));
            }
        }).start();
    }

    /**
     * A single shared slot, null until clickPolicy runs. A second click overwrites the first item,
     * so onPermissionResult always handles the most recent one.
     */
    static private JSONObject lastBackupAndRestore = null;

    static public JSONObject getLastBackupAndRestore(){
        return lastBackupAndRestore;
    }

    static public void setLastBackupAndRestore(final JSONObject fileRestore){
        lastBackupAndRestore = fileRestore;
    }

    /**
     * Re-checks only the permissions needed by the stored item's named files. Denying an unrelated
     * permission therefore does not block the restore.
     */
    static public void onPermissionResult(final PoliciesActivity activity){
        JSONObject restore = getLastBackupAndRestore();
        boolean isPermitted = checkPermissions(restore);
        AppLog.w(TAG, "onPermissionResult:"+isPermitted+"=>"+restore);
        if (isPermitted){
            // restore command
            // need to upgrade it to RESTORE
            MDM.DB().removeByKey(
                    Constants.Collections.PolicyUserCommandsList.toString(),
                    restore.optString("key"));

            // The old entry was removed above, and the item is pushed again under the same key
            // with its type changed to Restore, so the list holds the upgraded entry in its place.
            JS.putS(restore, "type", Constants.PolicyType.Restore.toString());
            MDM.DB().safePushAs(
                    Constants.Collections.PolicyUserCommandsList.toString(),
                    restore.optString("key"),
                    restore.toString(),
                    0);
            activity.UI_updateItems();
        } else {
            // Missing permissions end the item the same way as pressing Cancel in the dialog: a
            // denial is queued and the item is removed.
            cancel(getLastBackupAndRestore(), activity);
        }
    }
}
