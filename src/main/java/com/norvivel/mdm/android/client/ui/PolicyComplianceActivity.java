/*
 * Runs the on-device step that completes enrollment after provisioning. It reads the provisioning
 * extras, posts a POLICY_COMPLIANCE request to the server and executes the commands it returns. It
 * may wait for a Knox license and ask for user credentials, then finishes the device setup and
 * closes with RESULT_OK. Control passes from onResume to start, then ApplyPolicies, then complete,
 * then optionally the identify panel with GlobalCreateProfileTask, then ConfigureDevice, and
 * finally launchWOrkers and goodBye. The fields setupWizard, enrollPayload, actSerial, actImei and
 * answer are written on background threads and read later on the UI thread. Pressing back offers a
 * factory reset instead of leaving.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.receivers.ServerNotificationHelper;
import com.norvivel.mdm.android.client.base.tools.WarningHelper;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.helpers.Android11Helper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that listens to its own continue and apply buttons; the nested AsyncTasks are inner
 * classes, so they read and write this instance's fields directly.
 */
public class PolicyComplianceActivity extends Activity implements View.OnClickListener {

    private static final String TAG = Constants.TAG_PREFFIX + "PCA";

    /**
     * Set by ConfigureDevice when response.provisioning_mode equals MANAGED_PROFILE, ignoring
     * case; goodBye uses it to decide whether to enable the profile.
     */
    private boolean workProfile;
    /**
     * Taken from the "debug" flag of the JSON under the "activation" extra; when true, start does
     * not launch ApplyPolicies and checkDebug keeps both buttons enabled so each step can be
     * triggered by hand.
     */
    private boolean debug;
    /**
     * Holds the time of the last license activation request, set in triggerLicense.
     */
    private long lastStrigger;
    private Intent launchIntent;
    /**
     * Server reply to the enroll request, stored by ApplyPolicies at its end; its "status" decides
     * whether onPostExecute proceeds to complete.
     */
    private JSONObject answer;
    /**
     * Provisioning admin extras copied as strings in onCreate; the "enrollment" and "activation"
     * keys are read from here.
     */
    public final HashMap<String, String> parameters = new HashMap<>();
    private Button btnApply,btnOk;
    /**
     * The kme-setup-wizard command, set only when that command is accepted; while non-null,
     * complete shows the identify panel instead of configuring the device right away.
     */
    public JSONObject setupWizard;
    /**
     * Parsed enrollment JSON set by ApplyPolicies; complete later reads its activation section to
     * prefill the username.
     */
    private JSONObject enrollPayload;

    /**
     * Creation time in ms, the base for the offsets printed by timeNote.
     */
    private long tic;

    private ProgressBar progress;

    /**
     * Guards onResume so the enrollment starts only once per activity instance.
     */
    private boolean started;
    /**
     * Serial and IMEI from the activation section, kept for the credential check started from the
     * identify panel.
     */
    private String actSerial;
    private String actImei;
    public static boolean createSetupWizard = false;

    /**
     * Knox license wait in seconds; the loop in ApplyPolicies turns 150 into a 150000 ms deadline
     * polled every 500 ms, so about 300 checks.
     */
    public static long KME_TIMEOUT = 150L;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset the static readiness flag so a value left from an earlier run is not taken as the
        // answer to this run's license request.
        SetupWizard.kmeNoxReady = false;
        // requestWindowFeature must come before setContentView; any failure here is ignored so the
        // layout still loads, just not fullscreen.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Throwable ignored) {
        }
        setContentView(R.layout.policy_compliance);
        tic = System.currentTimeMillis();

        getIntent().getExtras();
        // Keeps the screen on during the enrollment, which can include a wait of up to KME_TIMEOUT
        // seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        btnOk = (Button) findViewById(R.id.b_continue);
        btnOk.setOnClickListener(this);
        btnApply = (Button) findViewById(R.id.b_apply);
        btnApply.setOnClickListener(this);
        progress = (ProgressBar) findViewById(R.id.progressBar1);

        // Continue stays disabled until a step succeeds, fails or debug mode enables it.
        btnOk.setEnabled(false);

        EditText editText = (EditText) findViewById(R.id.b_editText);
        try {
            StringBuilder msg = new StringBuilder();
            // Builds diagnostic text of the owner state and every extra for the edit box, which is
            // hidden a few lines below.
            msg.append("DeviceOwner:" + AFWHelper.isDeviceOwner(PolicyComplianceActivity.this) + "\n");
            try {
                PersistableBundle extras = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                // A bundle captured by GetProvisioningModeActivity takes precedence over the
                // intent's own admin extras.
                if (GetProvisioningModeActivity.BUNDLE != null) {
                    extras = GetProvisioningModeActivity.BUNDLE;
                }
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        msg.append("EXTRA " + key + ":" + value + "\n");
                        // A null value would throw here; the catch below then stops copying the
                        // remaining keys and skips setDebug, so debug stays false.
                        parameters.put(key, value.toString());
                    }
                }
                setDebug(JS.b(JS.parse(parameters.get("activation")), "debug"));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            editText.setText(msg.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // All three start hidden; the apply button reappears only when ApplyPolicies fails and
        // continue only when ConfigureDevice fails.
        btnApply.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);


        // Screen capture is disabled on a separate thread; a failure is only recorded and does not
        // stop the enrollment.
        new Thread(() -> {
            try {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                dpm.setScreenCaptureDisabled(MDMDeviceAdminReceiver.getComponentName(this), true);
                BootAudit.i(TAG, "Screen capture disabled");
            } catch (Throwable ex) {
                WarningHelper.forTheRecord(ex);
            }
        }).start();

    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen; confirming the dialog wipes the device through suicide.
        new AlertDialog.Builder(this)
            .setMessage("Do you really want to do a factory reset?")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> suicide())
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    /**
     * Wipes the device with flags 0. When MDM.WPCO() is true it goes through the parent profile
     * instance: on API 34 and later it calls wipeDevice, and earlier it calls wipeData, falling
     * back to WipeHelper if that throws. Otherwise WipeHelper.wipe is used directly.
     */
    private void suicide() {
        DevicePolicyManager dpm = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName compName = MDMDeviceAdminReceiver.getComponentName(PolicyComplianceActivity.this);
        if (MDM.WPCO()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                dpm.getParentProfileInstance(compName).wipeDevice(0);
            } else {
                try {
                    dpm.getParentProfileInstance(compName).wipeData(0);
                } catch (Exception ex) {
                    WipeHelper.wipe(dpm, 0);
                }
            }
        } else {
            WipeHelper.wipe(dpm, 0);
        }
    }

    public boolean getWorkProfile() {
        return workProfile;
    }

    public void setWorkProfile(boolean workProfile) {
        this.workProfile = workProfile;
    }

    public Intent getLaunchIntent() {
        return launchIntent;
    }

    public void setLaunchIntent(Intent componentName) {
        this.launchIntent = componentName;
    }

    public JSONObject getAnswer() {
        return answer;
    }

    public void setAnswer(JSONObject answer) {
        this.answer = answer;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public long getLastStrigger() {
        return lastStrigger;
    }

    public void setLastStrigger(long lastStrigger) {
        this.lastStrigger = lastStrigger;
    }

    /**
     * Records the trigger time and asks the Knox license manager to activate the key under
     * "knoxLicense" of setupWizard, so setupWizard must be set first. ApplyPolicies then polls
     * SetupWizard.kmeNoxReady for the outcome.
     */
    private void triggerLicense() {
        setLastStrigger(System.currentTimeMillis());
        AppLog.w(TAG, "Triggering license....");
		KnoxEnterpriseLicenseManager.getInstance(ApplicationContext.getContext()).activateLicense(JS.s(setupWizard, "knoxLicense"));
    }

    private JSONObject getEnrollPayload() {
        return enrollPayload;
    }

    /**
     * Logs elapsed time since onCreate; a call 2500 ms after creation prints "Time offset [ 2500]:
     * " followed by the message.
     */
    private void timeNote(String msg) {
        android.util.Log.w(TAG, "Time offset [ " + (System.currentTimeMillis() - tic) + "]: " + msg);
    }

    /**
     * Shown only when Release.VERBOSE is set; the toast is posted to the UI thread, so this can be
     * called from background threads.
     */
    private void note(String msg) {
        if (!Release.VERBOSE) return;
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(PolicyComplianceActivity.this, msg, Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /**
     * Last step on success. For a managed profile, setProfileEnabled completes the profile
     * provisioning; then the result is set and the activity finishes. It touches views, so it must
     * run on the UI thread, which is why ConfigureDevice posts it with runOnUiThread.
     */
    private void goodBye() {
        timeNote("good bye [BEGIN]");
        if (workProfile) {
            ComponentName admin = new ComponentName(PolicyComplianceActivity.this, MDMDeviceAdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) PolicyComplianceActivity.this
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
            // This is the call to finalise a managed profile provision.
            mDPM.setProfileEnabled(admin);
        }
        progress.setVisibility(View.GONE);
        setResult(RESULT_OK);
        timeNote("good bye [END]");
        finish();
    }

    /**
     * Triggers the periodic scheduler with source OnPolicyCompliance; ConfigureDevice calls it on
     * a worker thread before goodBye.
     */
    private void launchWOrkers() {

        AppLog.i(TAG, "Starting periodic worker");
        AppLog.i(TAG, "Starting periodic worker [end]");

        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnPolicyCompliance);

        AppLog.i(TAG, "[end]");

        AppLog.i(TAG, "ConfigureDevice [END]");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground; without this guard, each return would
        // start a new ApplyPolicies run, so retries go through the apply button instead.
        if (started) return;
        started = true;
        start();
    }

    /**
     * Second stage: stores the enrollment JSON and calls Android11Helper.enroll. doInBackground
     * returns null on success or an error message on failure. The constructor argument is not
     * kept; the task uses the outer instance.
     */
    class ConfigureDevice extends AsyncTask<String, Void, String> {

        public ConfigureDevice(PolicyComplianceActivity a) {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                timeNote("ConfigureDevice [BEGIN]");

                // Prefers the provisioning extra and falls back to the copy saved under the
                // Enrollment flag.
                String payload = parameters.get("enrollment");
                if (payload == null ) {
                    payload = MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString());
                    AppLog.w(TAG, "Null enrollment => " + payload);
                }
                JSONObject enrollment = new JSONObject(payload);
                // Saves the payload so a later run without the extra can still find it through the
                // fallback above.
                MDMWrapper.storeString(PolicyComplianceActivity.this, Constants.Flags.Enrollment.toString(), enrollment.toString());
                // A missing "response" object throws here and ends the task through the catch
                // below with an error message.
                setWorkProfile(enrollment.optJSONObject("response").optString("provisioning_mode").equalsIgnoreCase("MANAGED_PROFILE"));

                JSONObject activation = enrollment.optJSONObject("activation");
                // Passes the activation string, whether a "kme" key is present, and the IMEI and
                // serial from the request section.
                Android11Helper.enroll(PolicyComplianceActivity.this,
                    activation.optString("activation"),
                    activation.has("kme"),
		    JS.s(JS.doc(enrollment,"request"),"imei"),
		    JS.s(JS.doc(enrollment,"request"),"serial")
		);
                timeNote("configuring device [END]");
            } catch (Throwable ex) {
                AppLog.e(TAG, ex.getMessage(), ex);
                // String.valueOf turns a null message into "null", so onPostExecute still sees a
                // non-null result and takes the failure path.
                return String.valueOf(ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure, continue is shown and enabled; pressing it calls complete again, which
            // reruns this task or reopens the identify panel.
            if (result != null) {
                progress.setVisibility(View.GONE);
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setEnabled(true);
                AppToast.makeText(1, PolicyComplianceActivity.this, result);
                return;
            }
            // On success, scheduling runs off the UI thread, and goodBye is posted back to the UI
            // thread afterwards.
            new Thread(() -> {
                launchWOrkers();
                runOnUiThread(PolicyComplianceActivity.this::goodBye);
            }).start();
        }
    }

    /**
     * First stage: posts the enroll request, executes the returned commands, and stores the reply
     * in answer for onPostExecute.
     */
    class ApplyPolicies extends AsyncTask<String, Void, String> {

        private final PolicyComplianceActivity parent;
        private String error;

        public ApplyPolicies(PolicyComplianceActivity b) {
            this.parent = b;
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts empty, so if anything throws before the POST, answer has no "status" and
            // onPostExecute takes the failure path.
            JSONObject result = new JSONObject();
            AppLog.w(TAG, "Applying policies... [BEGIN]");
            try {
                String payload = parameters.get("enrollment");
                if (payload == null) {
                    AppLog.w(TAG, "Null enrollment");
                    payload = MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString());
                    AppLog.w(TAG, "Null enrollment => " + payload);
                }
                enrollPayload = new JSONObject(payload);
                // getJSONObject and getString throw when request or sessionKey is missing, which
                // aborts the whole apply through the outer catch.
                MDMWrapper.getInstance().getDB().setString(Constants.Keys.LastSentSessionKey.name(), getEnrollPayload().getJSONObject("request").getString("sessionKey"));
                actSerial = JS.s(JS.doc(getEnrollPayload(),"activation"),"serial");
                actImei = JS.s(JS.doc(getEnrollPayload(),"activation"),"imei");
                JSONObject request = new JSONObject();

                request.put("mode", "POLICY_COMPLIANCE");
                request.put("client_version", ApplicationContext.getContext().getString(R.string.app_version));
                request.put("package_name", getApplicationContext().getPackageName());
                request.put("language", Locale.getDefault().getLanguage());
                // Sends "{UNDEFINED}" when the response has no device_unique_id.
                request.put("device_unique_id",getEnrollPayload().getJSONObject("response").optString("device_unique_id", "{UNDEFINED}"));
                request.put("token", getEnrollPayload().getJSONObject("request").getString("token"));

                // Base URL plus "/enroll.php"; for example, request_remote_url "X" gives
                // "X/enroll.php". A non-empty activation.url2 replaces it entirely, with no suffix
                // added.
                String postServer = getEnrollPayload().optString("request_remote_url") + "/enroll.php";
                JSONArray answers = new JSONArray();

                String postServer2 = JS.s(JS.doc(getEnrollPayload(),"activation"),"url2");
                if (postServer2.length()> 0)  {
                    postServer = postServer2;
                }
                BootAudit.i(TAG, "sending POST to " + postServer + ":" + request);

                long enrollStart = System.currentTimeMillis();
                result = WebServicesHelper.postInternalBasic(postServer, request.toString());
                long againEnrollStart = System.currentTimeMillis();
                timeNote("enroll.php to get the policies in " + (againEnrollStart - enrollStart) + " ms");

                android.util.Log.w(TAG, "Policies v6");
                timeNote("Answer " + result.toString(5));

                // A non-success reply throws with its error_description; result is already
                // assigned, so answer keeps the server's status and error for the toast.
                if (!JS.s(result,"status").equalsIgnoreCase("success")) {
                   throw new Exception(JS.s(result, "error_description"));
                }
                // Commands run in order, each in its own try, so one failing command is logged and
                // the next still runs.
                JSONArray commands = JS.array(result,"commands");

                timeNote("Executing enroll " + commands.length() + " commands...");
                for(int i=0;i<commands.length();i++) {

                    timeNote("Executing command " + i);

                    try {
                        JSONObject command = JS.child(commands,i);

                        AppLog.d(TAG, "Executing command:" + command);
                        if (JS.s(command,"name").equalsIgnoreCase("kme-setup-wizard")) {
                            // The setup wizard is accepted only on Samsung devices whose Knox
                            // version number is at least 280.
                            boolean accept = KNOX.isSamsungDevice() && KNOX3.getKNOXVersionNumber() >= 280;
                            // Status stored below: 0 means no wait was needed (command not
                            // accepted, or the license was already ready), 1 means the license
                            // was accepted during the wait, 2 means it was refused or the deadline
                            // passed without an answer.
                            int status = 1;
                            // Excludes work profiles on SDK 29 or lower, which includes Android
                            // 10.
                            if (accept && AFWHelper.isWorkProfile(parent) && Build.VERSION.SDK_INT <= 29) {
                                Log.w(TAG, "Skipping Android 10 WP");
                                accept = false;
                            }
                            if (accept) {
                                SetupWizard.enabled = true;
                                setupWizard = command;
                                if (!SetupWizard.kmeNoxReady) {
                                    triggerLicense();
                                    // Absolute deadline; with KME_TIMEOUT 150 it is now plus
                                    // 150000 ms.
                                    long wait = System.currentTimeMillis() + KME_TIMEOUT * 1000L;
                                    while (System.currentTimeMillis() <= wait) {
                                        if (SetupWizard.kmeNoxReady) {
                                            // Ready with any status other than "success" still
                                            // ends the wait, but without setting the activation
                                            // flag.
                                            if ("success".equals(SetupWizard.kmeKnoxLicenseStatus)) {
                                                MDMWrapper.setFlag(Constants.Flags.EnrollmentKnoxActivation.name(),PolicyComplianceActivity.this);
                                                AppLog.w(TAG, "knox license ready");
                                            }
                                            break;
                                        }
                                        Thread.sleep(500);
                                    }
                                    // Checked again after the loop because the loop can also end
                                    // by reaching the deadline, with the flag still false.
                                    if (!SetupWizard.kmeNoxReady || !"success".equals(SetupWizard.kmeKnoxLicenseStatus)) {
                                        status = 2;
                                        BootAudit.i(TAG, "Knox is required");
                                    }
                                } else {
                                    status = 0;
                                }
                            } else {
                                status = 0;
                            }
                            // The stored status is one of 0, 1 or 2.
                            MDMWrapper.getInstance().getDB().putLong("setup_wizard_knox_status", status);
                            // This local copy reads the field, which is set above only when the
                            // command was accepted.
                            JSONObject setupWizard = PolicyComplianceActivity.this.setupWizard;
                            JSONObject identify = JS.doc(setupWizard, "identify");
                            boolean identityMustBeChecked = JS.b(identify, "enabled");
                            // With identity required and both credentials present, assignment is
                            // tried automatically; a result of 0 clears setupWizard so complete
                            // skips the panel. Any other result, or missing credentials, keeps it,
                            // and the user is then asked through the panel.
                            if (identityMustBeChecked) {
                                String username = JS.s(JS.doc(getEnrollPayload(),"activation"),"username");
                                String password = JS.s(JS.doc(getEnrollPayload(),"activation"),"password");
                                String serial = JS.s(JS.doc(getEnrollPayload(),"activation"),"serial");
                                String imei = JS.s(JS.doc(getEnrollPayload(),"activation"),"imei");
                                if (Release.VERBOSE) {
                                    BootAudit.i(TAG, "username:" + username);
                                }
                                if (username.length()>0 && password.length()>0) {
                                    try {
                                        android.util.Log.w(TAG, "GlobalCreateProfileTask:" + JS.doc(PolicyComplianceActivity.this.setupWizard,"identify"));
                                    } catch (Throwable ignored) {}
                                    int profileAssignStatus = new GlobalCreateProfileTask().run(
                                        JS.doc(PolicyComplianceActivity.this.setupWizard,"identify"),
                                        username,
                                        password,
                                        serial,
                                        imei,
                                        PolicyComplianceActivity.this);
                                    BootAudit.i(TAG, "Profile assignation:" + profileAssignStatus);
                                    if (profileAssignStatus == 0) {
                                        PolicyComplianceActivity.this.setupWizard = null;
                                    }
                                }
                            } else {
                                // No identity check is needed, so complete goes straight to
                                // ConfigureDevice.
                                PolicyComplianceActivity.this.setupWizard  = null;
                            }
                        } else {
                            try {
                                BootAudit.i(TAG, "Executing command " + i + "/" + commands.length() + "# " + command);
				long start =  System.currentTimeMillis();
                                // Other commands run synchronously on this thread; each non-null
                                // answer is appended to answers.
                                JSONObject theAnswer = ServerNotificationHelper.executeInSameThreadWithContext(command, PolicyComplianceActivity.this);
				long end =  System.currentTimeMillis();
				timeNote("Command #" + i + " in " + (end - start) + " ms:=> " + theAnswer);
				if (theAnswer != null) {
                                    answers.put(theAnswer);
                                }
                            } catch (Throwable t) {
				AppLog.w(TAG, t.getMessage());
			    }
			}
                    } catch (Throwable ex) {
                        AppLog.w(TAG, ex.getMessage());
                    }
                }
                AppLog.w(TAG, "Applying policies... [END]");
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }
            AppLog.w(TAG, "Applying policies... [FINAL]");
            // Reached after success and after any caught failure, so answer is always set before
            // onPostExecute reads it.
            parent.setAnswer(result);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On success this moves on to complete; otherwise it shows the apply button for a
            // retry and toasts the server's error text.
            btnApply.setEnabled(true);
            progress.setVisibility(View.GONE);
            if (JS.s(parent.getAnswer(), "status").equalsIgnoreCase("success")) {
                btnOk.setEnabled(true);
                checkDebug();
                complete();
            } else {
                btnApply.setVisibility(View.VISIBLE);
                AppToast.makeText(1, parent, JS.s(parent.getAnswer(), "error_description"));
            }
        }
    }

    @Override
    public final void onClick(View src) {
        int id = src.getId();
        if (id == R.id.b_continue) {
            complete();
        } else if (id == R.id.b_apply) {
            start();
        }
    }

    /**
     * Checks the username first, so at most one field shows an error at a time; returns true only
     * when both values are non-empty.
     */
    private Boolean checkDataEntered(String username, String password) {
        TextView txtUsername = (TextView) findViewById(R.id.edit_username);
        TextView txtPassword = (TextView) findViewById(R.id.edit_password);
        if (isEmpty(username)) {
            txtUsername.setError("Username is required");
        } else if (isEmpty(password)) {
            txtPassword.setError("Password is required");
        } else {
            return true;
        }

        return false;
    }

    /**
     * Null and "" both count as empty, through TextUtils.isEmpty.
     */
    boolean isEmpty(String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        return false;
    }

    /**
     * Puts the screen in a busy state, then either configures the device directly or shows the
     * identify panel when setupWizard is still set.
     */
    private void complete() {
        final TextView txtUsername = (TextView) findViewById(R.id.edit_username);
        final TextView txtPassword = (TextView) findViewById(R.id.edit_password);
        btnApply.setEnabled(false);
        btnOk.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        btnApply.setVisibility(View.GONE);
        txtUsername.setEnabled(true);
        txtPassword.setEnabled(true);
        btnOk.setVisibility(View.GONE);
        checkDebug();
        // With no wizard pending, there is nothing to ask the user.
        if (setupWizard == null) {
            new ConfigureDevice(this).execute("");
            return;
        } else {
            ((TextView) findViewById(R.id.initial_text)).setVisibility(View.GONE);
            findViewById(R.id.identify_panel).setVisibility(View.VISIBLE);
        }

        // The panel now waits for input, so the progress bar is hidden again.
        progress.setVisibility(View.GONE);
        final Button btnOk2 = (Button) findViewById(R.id.b_continue_identify);
        // setOnClickListener replaces any earlier listener, so calling complete again does not
        // stack handlers.
        btnOk2.setOnClickListener(view -> {
            txtUsername.setEnabled(false);
            txtPassword.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            btnOk2.setEnabled(false);
            final String username = txtUsername.getText().toString();
            final String password = txtPassword.getText().toString();
            if (checkDataEntered(username, password)) {
                btnOk.setEnabled(false);
                new Thread(() -> {
                    long profileAssignStart = System.currentTimeMillis();
                    // The profile assignment runs on its own thread; its status code is handled
                    // back on the UI thread.
                    int status = new GlobalCreateProfileTask().run(JS.doc(setupWizard, "identify"), username, password, actSerial, actImei, PolicyComplianceActivity.this);
                    long profileAssignEnd = System.currentTimeMillis();
                    timeNote("GlobalCreateProfileTask in " + (profileAssignEnd - profileAssignStart) + " ms");
                    runOnUiThread(() -> {
                        // A status of 0 moves on to configuring the device. Codes 1, 2, 3, 5, 6
                        // and 7 map to specific messages, and any other code, such as 4, keeps the
                        // internal server error text. For example, status 3 shows the incorrect
                        // password message.
                        if (status == 0) {
                            new ConfigureDevice(PolicyComplianceActivity.this).execute("");
                        } else {
                            btnOk2.setEnabled(true);
                            txtUsername.setEnabled(true);
                            txtPassword.setEnabled(true);
                            progress.setVisibility(View.GONE);
                            String message = getString(R.string.message_create_profile_error_internal_server_error);
                            switch (status) {
                                case 1:
                                    message = getString(R.string.message_create_profile_error_device_assignment_failed);
                                    break;
                                case 2:
                                    message = getString(R.string.message_create_profile_error_user_not_found);
                                    break;
                                case 3:
                                    message = getString(R.string.message_create_profile_error_incorrect_password);
                                    break;
                                case 5:
                                    message = getString(R.string.message_create_profile_error_invalid_request);
                                    break;
                                case 6:
                                    message = getString(R.string.message_create_profile_error_device_not_found);
                                    break;
                                case 7:
                                    message = getString(R.string.message_create_profile_error_account_is_locked);
                                    break;
                            }
                            AppToast.makeText(31, PolicyComplianceActivity.this, message);
                        }
                    });
                }).start();
            } else {
                    // Invalid input re-enables the form; checkDataEntered has already marked the
                    // empty field.
                    txtUsername.setEnabled(true);
                    txtPassword.setEnabled(true);
                    btnOk2.setEnabled(true);
                    progress.setVisibility(View.GONE);
            }
        });
        // Prefills the username from the activation section of the enrollment payload.
        JSONObject activation = JS.doc(getEnrollPayload(), "activation");
        String suggestUsername = JS.s(activation, "username");
        txtUsername.setText(suggestUsername);
    }
    /**
     * In debug mode this re-enables both buttons after a step has disabled them, so each stage can
     * be triggered by hand.
     */
    private void checkDebug() {
        if (getDebug()) {
            btnApply.setEnabled(true);
            btnOk.setEnabled(true);
        }
    }

    private void start() {
        // Disable both buttons and apply the enrollment policies unless in debug mode.
        btnApply.setEnabled(false);
        btnOk.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        checkDebug();
        // In debug mode nothing runs automatically; the progress bar stays visible and the buttons
        // remain enabled through checkDebug.
        if (!getDebug()) {
            timeNote("Starting....");
            new ApplyPolicies(this).execute("");
        }
    }
}
