/*
 * Screen that lists pending policy actions and closes itself once none remain. On each resume it
 * registers itself with PolicyHelper, runs the admin and permission checks and builds a new
 * PoliciesAdapter. updateItems then merges the stored policy_actions array with the entries of the
 * Notifications, ApplicationVerifier and PolicyUserCommandsList collections into one JSONArray for
 * the adapter. onLoop repeats that refresh and finishes the activity with a toast once the list is
 * empty more than two seconds after resume. Permission and activity results are routed by request
 * code to location, backup, settings, install and anti-doze helpers.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.exceptions.ViewNotFoundException;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.filecommands.LegacyBackupHelper;
import com.norvivel.mdm.android.client.main.AdminGrantedHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.ScreenTimeoutHelper;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoliciesActivity extends LoopActivity {
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult; each must differ
     * from the others and from the literal 13241 and 105 handled there, or a result would reach
     * the wrong handler.
     */
    public static final int ACCESS_LOCATION = 102;
    public static final int CHECK_BASIC_PERMISSIONS = 103;
    public static final int CHECK_CALENDAR_PERMISSIONS = 106;
    public final static int ACCESS_BACKGROUND_LOCATION = 109;
    public static final int REQUEST_CODE_WRITE_SETTINGS = 111;

    private static final int PLAY_STORE_CODE = 101;
    private static final String TAG =  Constants.TAG_PREFFIX + "PLAT";
    /**
     * Null until createList runs in onResume; updateItems and onLoop dereference it, so they
     * depend on a resume having completed createList.
     */
    private PoliciesAdapter adapter = null;
    /**
     * Start of the grace period that onLoop waits before closing an empty screen.
     */
    private long resumedAt;
    private JSONObject locationPermissions;
    private String lastPackageName;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.i(TAG,"onCreate[BEGIN]");
        try {
            setContentView(R.layout.policies_activity);
            // Installer status extras are logged when the activity is launched with them; any
            // exception here is only logged, so addTop still runs.
            if (getIntent()!=null) {
                AppLog.i(TAG,"Get intent " + getIntent().getAction());
                if (getIntent().getExtras() != null) {
                    AppLog.i(TAG,"With extras " + getIntent().getExtras().getInt(PackageInstaller.EXTRA_STATUS) + " " + getIntent().getExtras().getString(PackageInstaller.EXTRA_STATUS_MESSAGE));

                }
            }
        } catch (Exception e1) {
            AppLog.w(TAG,e1.toString());
        }
        addTop();
        AppLog.i(TAG,"onCreate[ENd]");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered first so the PolicyHelper calls below act on this instance.
        PolicyHelper.setActivity(this);
        // Cleared so the empty-list close in onLoop can fire again after a later resume.
        finished = false;
        resumedAt = System.currentTimeMillis();
        AppLog.i(TAG,"onResume[BEGIN]");
        // These steps share one try, so an exception stops the rest; for example, a throw from
        // checkBasicPermissions leaves createList and the location resume step unrun.
        try {
            AdminGrantedHelper.check();
            PolicyHelper.checkBasicPermissions();
            PolicyHelper.removeNotification();
            createList();
            LocationPolicyManager.onPoliciesActivityResume();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        AppLog.i(TAG,"onResume[END]");
    }

    private void createList() throws Exception {
        Object o = ViewNotFoundException.findViewOrFail(this, R.id.policies_actions);
        ListView lv = (ListView)o;
        // A fresh adapter replaces the previous one on every resume.
        adapter = new PoliciesAdapter(this);
        lv.setAdapter(adapter);
        lv.setClickable(true);
        lv.setOnItemClickListener((parent, view, position, id) ->
        {
            try {
                adapter.clickOnItem(position);
            } catch (Exception eii) {
                // best effort
            }
        });
        updateItems(true);
    }

    public void UI_updateItems() {
        runOnUiThread(() -> updateItems(true));
    }

    public void updateItems(boolean load_top_requests)
    {
        JSONCursor policyActions = getW().getDB()
                .find("policy_actions");
        JSONArray array = new JSONArray();
        if (policyActions != null) {
            // optJSONArray returns null when "value" is missing or not an array, which is why each
            // loop below checks array for null again.
            array = policyActions.optJSONArray("value");
        }
        // create policies based on either notification in collection "Notifications"
        try {
            LinkedList<NoSQLObject> list = getW()
                    .getDB()
                    .getAll("Notifications");
            if (list != null) {
                for (NoSQLObject item : list) {
                    // create json from NoSQL. plus id
                    JSONObject jsonObject1 = new JSONObject(item.getValue());
                    if (array == null) array = new JSONArray();
                    // Only Notifications entries get their store id as "_id", for example
                    // {"_id":42,...}; verifier and user-command entries are added without it.
                    jsonObject1.put("_id",item.getId());
                    // A BackupAndRestore notification is deleted from the store and left out, so
                    // it does not return on the next refresh.
                    if (PoliciesAdapter.getPolicy(jsonObject1) == Constants.PolicyType.BackupAndRestore) {
                        // disabled
                        getW().getDB().removeById("Notifications",item.getId());
                    } else {
                        array.put(jsonObject1);
                    }
                }
            }
            String verifier_collection = Constants.Collections.ApplicationVerifier.toString();
            LinkedList<NoSQLObject> list1 = getW()
                    .getDB()
                    .getAll(verifier_collection);
            if (list1 != null) {
                for (NoSQLObject item : list1) {
                    JSONObject jsonObject1 = new JSONObject(item.getValue());
                    if (array == null) array = new JSONArray();
                    array.put(jsonObject1);
                }
            }
            String macro_collection = Constants.Collections.PolicyUserCommandsList.toString();
            LinkedList<NoSQLObject> list2 = getW()
                    .getDB()
                    .getAll(macro_collection);
            if (list2 != null) {
                for (NoSQLObject item : list2) {
                    JSONObject jsonObject2 = new JSONObject(item.getValue());
                    if (array == null) array = new JSONArray();
                    array.put(jsonObject2);
                }
            }
        } catch (Exception eee) {
            // If any step throws, gathering stops, and the partly filled array is still passed to
            // the adapter.
            Log.w(TAG, eee.getMessage(), eee);
        }
        // array can still be null here when policy_actions has no value array and every collection
        // is empty.
        adapter.setItems(array, load_top_requests);
    }

    @Override
    public void onBackPressed() {
        // The notification is cleared only when PolicyHelper counts nothing pending; Back always
        // goes to the default screen.
        if (PolicyHelper.getCount() == 0) {
            PolicyHelper.removeNotification();
        }
        ActivityHelper.goToDefault(PoliciesActivity.this);
    }

    private boolean finished;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissionsWeHave,
                                           int[] whatWeGranted) {
        AppLog.d(TAG, "request code:" + requestCode);
        if ((null != permissionsWeHave) && (null != whatWeGranted)) {
            for (int i = 0; i < permissionsWeHave.length && i < whatWeGranted.length; i++) {
                AppLog.d(TAG, "permi " + i + ":" + permissionsWeHave[i] +
                        "=" + whatWeGranted[i]);
            }
        }
        // Codes not listed here, including ACCESS_BACKGROUND_LOCATION, are ignored; background
        // location is handled in onActivityResult.
        switch (requestCode)
        {
            case ACCESS_LOCATION: {
                int count_we_do_not_have = 0;
                // Accepts only when every requested permission was granted; an empty result array
                // counts as not granted.
                for (int resultCode : whatWeGranted) {
                    if (resultCode != PackageManager.PERMISSION_GRANTED) {
                        count_we_do_not_have++;
                    }
                }
                // Example: results [GRANTED, DENIED] give a count of 1, so the location policy is
                // not accepted.
                if (count_we_do_not_have == 0 && whatWeGranted.length > 0) {
                    LocationPolicyManager.UI_onAcceptPolicy(this);
                }
            }
            break;
            case CHECK_CALENDAR_PERMISSIONS: {
                LegacyBackupHelper.onPermissionResult(this);
            }
            break;
            case CHECK_BASIC_PERMISSIONS: {
                // Re-runs the same check that onResume uses, now with the new grants in place.
                PolicyHelper.checkBasicPermissions();
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        AppLog.i(TAG,"onActivityResult:" + requestCode + ":" + resultCode);
        MDMWrapper w;
        long value_in_seconds;
        // Request codes not listed are ignored, and each case runs whatever the resultCode unless
        // it checks RESULT_OK itself.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {

                w = MDMWrapper.getInstance();
                // -1 is the default when no timeout is stored, so nothing is applied then, while 0
                // and above are applied.
                value_in_seconds = w.getDB().getLong(Constants.Keys.ScreenTimeoutInSeconds.toString(), -1);
                if (value_in_seconds >= 0) {
                    AppLog.d(TAG, "Setting screen timeout:" + value_in_seconds);
                    // The stored value is in seconds, e.g. 120 sets 120,000 ms.
                    ScreenTimeoutHelper.applyInSeconds((int) value_in_seconds);
                }
                break;
            }
            case (PLAY_STORE_CODE): {
                confirmPlayStore(resultCode);
                break;
            }
            case ACCESS_BACKGROUND_LOCATION: {
                LocationPolicyManager.onResultFromPermissions();
                break;
            }
            case 13241: {
                // Only a RESULT_OK return sets CanRequestPackageInstalls to false through
                // PolicyHelper.
                if (resultCode == RESULT_OK) {
                    PolicyHelper.setPolicy(
                            Constants.PolicyType.CanRequestPackageInstalls, false);
                }
                break;
            }
            case 105:{
                AntiDozeHelper.processResult(PoliciesActivity.this);
                break;
            }
        }
    }

    /**
     * Logs the result code and looks up lastPackageName with flag value 1; a missing package
     * raises NameNotFoundException, which is ignored.
     */
    private void confirmPlayStore(int resultCode) {
        try {
            AppLog.i(TAG, "received result code:" + resultCode);
            PackageManager pm = getPackageManager();
            pm.getPackageInfo(lastPackageName, 1);
        } catch (PackageManager.NameNotFoundException ne) {
        }
    }

    public void setLastPackageName(String there) {
        lastPackageName = there;
    }

    private int numItems;

    @Override
    protected void onLoop() {
        // Refreshes without loading top requests, unlike the refreshes from createList and
        // UI_updateItems.
        updateItems(false);
        boolean empty = false;
        if (adapter.list.size() == 0) {
            empty = true;
            if (PolicyHelper.getCount()==0) {
                PolicyHelper.removeNotification();
            }
        }
        // Example: an empty list seen 1500 ms after resume keeps the screen open; at 2500 ms the
        // toast shows and the activity finishes.
        if (((System.currentTimeMillis() - resumedAt) > 2000) && (empty)) {
            // finished makes sure the toast and finish are posted once per resume, even if onLoop
            // runs again before the activity closes.
            if (!finished) {
                finished = true;
                runOnUiThread(
                new Runnable()
                    {
                        @Override
                        public void run() {
                            AppToast.makeText(14, PoliciesActivity.this,
                                    getString(R.string.no_pending_notifications));
                            finish();
                        }
                    }
                );
            }
        }
    }

    /**
     * Handles only intents whose action is com.norvivel.android.INSTALL_COMPLETE and reports the
     * PackageInstaller status from their extras; other intents are only logged.
     */
    protected void handleInstallCompleteIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        AppLog.i(TAG,"On new intent " + intent.getAction());
        if ("com.norvivel.android.INSTALL_COMPLETE".equals(intent.getAction())) {

            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);

            AppLog.i(TAG,"status:" + status + " " + message);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    startActivity(confirmIntent);
                    break;
                }
                case PackageInstaller.STATUS_SUCCESS:
                    AppToast.makeText(5, this,"Install succeeded!");
                    break;
                // Every failure status shares one toast showing the numeric status and the
                // installer's message.
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    AppToast.makeText(6, this,"Install failed! " + status + ", " + message);
                    break;
                default:
                    // Any status not listed above gets a generic toast with its number.
                    AppToast.makeText(7, this,"Unrecognized status received from installer: " + status);
            }
        }
    }
}
