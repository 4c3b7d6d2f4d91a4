package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WaitForPhoneConfirmation;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the provisioning extras from its launching intent, asks the enrollment server which
 * provisioning mode to use, and returns that mode together with the admin extras bundle as the
 * activity result.
 */
public class GetProvisioningModeActivity extends Activity implements View.OnClickListener {
    private ProgressBar progress;
    private Button btnEnroll;
    private Button btnOk;
    private Button btnDO;
    private Button btnWPCO;

    private View standardT;
    private View userSelectionLayout;

    private Intent resultIntent;
    public HashMap<String, String> parameters = new HashMap<>();
    /**
     * When BUNDLE is non-null, onCreate uses it and ACTIVATION in place of the intent extras, and
     * continueTo also opens PolicyComplianceActivity.
     */
    public static PersistableBundle BUNDLE = null;
    private PersistableBundle bbundle;
    public static String ACTIVATION = "";

    private JSONObject answer;

    public JSONObject getAnswer() {
        return answer;
    }

    public void setAnswer(JSONObject answer) {
        this.answer = answer;
    }
    public static final String FULLY_MANAGED_DEVICE = "FULLY_MANAGED_DEVICE";
    private EditText edit;

    /**
     * Builds the result intent for mode a and stores the server answer in the admin extras under
     * "enrollment". Both bbundle and answer must be non-null here.
     */
    private void continueTo(int a) {
        Intent intent = new Intent();
        BootAudit.i(TAG, "Fully managed");

        // EXTRA_PROVISIONING_MODE and the skip-education extra exist only from API 29 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, a);
        }
        this.bbundle.putString("enrollment", answer.toString());

        BootAudit.i(TAG, "ANS:" + answer.toString());

        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, this.bbundle);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Skip provisioning education screens.
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_EDUCATION_SCREENS,true);
        }

        setResultIntent(intent);
        // In debug mode the intent is only stored, and the Continue button later calls complete().
        if (!debug) {
            complete();
            // This runs after complete() has called finish(), so the compliance screen is started
            // in a new task.
            if (BUNDLE!= null) {
                Intent i = new Intent(this, PolicyComplianceActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    public Intent getResultIntent() {
        return resultIntent;
    }

    public void setResultIntent(Intent i) {
        this.resultIntent = i;
    }

    private boolean debug;
    private boolean letUserDecide;

    public boolean getDebug() {
        return this.debug;
    }
    public void setDebug(boolean debug) { this.debug=debug;}

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a new request unless the user picks the mode with the buttons or
        // debug mode waits for the Enroll button.
        if (!letUserDecide) {
            if (!debug) {
                start();
            }
        }
    }

    /**
     * The task reads parameters and enrollment_type from this activity when it runs.
     */
    private void start() {
        btnEnroll.setEnabled(false);
        btnOk.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        (new GetProvisioningModeActivity.Enroll(this)).execute("");
    }

    public enum DeviceMode {
        UserSelects,
        DO,
        WPCO,
    }

    private DeviceMode deviceMode = DeviceMode.UserSelects;

    public GetProvisioningModeActivity.DeviceMode getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(GetProvisioningModeActivity.DeviceMode deviceMode) {
        this.deviceMode = deviceMode;
    }

    /**
     * The match is case-insensitive. FULLY_MANAGED_DEVICE maps to DO and USER to UserSelects. Any
     * other value, including an empty one, maps to WPCO and disables the Splash component.
     */
    private void TT_onMode(String mode) {
        if (mode.equalsIgnoreCase(FULLY_MANAGED_DEVICE)) {
            setDeviceMode(DeviceMode.DO);
        } else {
            if (mode.equalsIgnoreCase("USER")) {
                setDeviceMode(DeviceMode.UserSelects);
            } else {
                setDeviceMode(DeviceMode.WPCO);
                hideIcon();
            }
        }
    }

    /**
     * Stays -1 until a selection button sets it to 2 or 4. It is sent unchanged as
     * enrollment_type.
     */
    int enrollment_type = -1;

    /**
     * KME and KME_DO give 1, ZeroTouch gives 2, and any other or null origin gives 0. The result
     * is sent as enrollment_program.
     */
    private int convert(ActivationPayload.Origin origin) {
        if (origin!=null) {
            switch (origin) {
                case KME:
                case KME_DO:
                    return 1;
                case ZeroTouch:
                    return 2;
            }
        }

        return 0;
    }

    /**
     * DONT_KILL_APP keeps the running process alive while the Splash component is disabled.
     */
    private void hideIcon() {
        PackageManager p = getPackageManager();
        ComponentName componentName = new ComponentName(this, com.norvivel.mdm.android.client.ui.Splash.class);
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        MDMWrapper.setFlag(Constants.Flags.ClientHidden.toString(), this);
    }

    @Override
    public final void onCreate(Bundle onCreateGPM) {
        super.onCreate(onCreateGPM);
        ApplicationContext.reinit();

        // Any failure of these window changes is ignored so that creation continues.
        try {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Throwable t) {

        }
        setContentView(R.layout.get_provisinong_mode);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        btnDO = (Button) findViewById(R.id.button_do);
        btnWPCO = (Button) findViewById(R.id.button_wpco);

        // Both choices are disabled so that one tap starts only one request. The DO button sets
        // type 2 and the WPCO button sets type 4.
        btnDO.setOnClickListener((e)->{
             btnDO.setEnabled(false);
             btnWPCO.setEnabled(false);
             enrollment_type = 2;
                    start();
        });
        btnWPCO.setOnClickListener((e)->{
             btnDO.setEnabled(false);
             btnWPCO.setEnabled(false);
             enrollment_type = 4;
                    start();
        });




        btnOk = (Button) findViewById(R.id.b_continue);
        btnOk.setOnClickListener(this);

        this.standardT = findViewById(R.id.standardT);
        this.userSelectionLayout = findViewById(R.id.user_selects);

        btnEnroll = (Button) findViewById(R.id.b_enroll);
        btnEnroll.setOnClickListener(this);
        progress = (ProgressBar) findViewById(R.id.progressBar1);

        btnOk.setEnabled(false);
        btnEnroll.setEnabled(true);
        edit = (EditText) findViewById(R.id.b_editText);
        edit.setVisibility(View.GONE);
        try {
            StringBuilder b = new StringBuilder();
            String imei = null;
            String serial = null;

            // Both extras exist only from API 29 on; on older releases imei and serial stay null.
            // If extras is null, the outer catch ends this block and parameters stays empty.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                imei = extras.getString(DevicePolicyManager.EXTRA_PROVISIONING_IMEI);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                serial = extras.getString(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER);
            }
            // The server always gets a non-empty imei. The generated one is new on every creation.
            if (StringHelper.isEmpty(imei)) {
                imei = "RND"+ WaitForPhoneConfirmation.getRandomHexStringSeed(12);
            }

            this.parameters.put("imei", imei);
            this.parameters.put("serial", serial);
            try {
                String address = new MDMDeviceInfo(this).getWiFiMacAddress();
                if (address != null) {
                    this.parameters.put("WiFiMacAddress", address);
                }
            } catch (Throwable t) {
                Log.w(TAG, t.getMessage(), t);
            }

            b.append("IMEI:" + imei +
                    "\nSERIAL:" + serial +
                    "\nEXTRA:" + extras.getString("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE") +
                    "\n");
            Log.d(TAG, b.toString());

            // The static path discards the imei, serial and MAC collected above and keeps only the
            // activation entry.
            try {
                if (BUNDLE != null) {
                    bbundle = BUNDLE;
                    this.parameters = new HashMap<>();
                    this.parameters.put("activation", ACTIVATION);
                    Log.d(TAG, "Using static parameters");
                } else {
                    bbundle = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                }
                // add to params as well
                if (bbundle != null) {
                    Log.i(TAG, "bbundle received");
                    Set<String> keySet = bbundle.keySet();
                    // Keys are lowercased, so keys that differ only by case overwrite each other.
                    // A null value is stored as the text "null".
                    for (String key : keySet) {
                        Object v = bbundle.get(key);
                        Log.i(TAG, "key " + key + "=>" + v);
                        b.append("EXTRA " + key + ":" + v + "\n");
                        this.parameters.put(key.toLowerCase(), "" + v);
                    }
                }
                // This loop only logs the intent extras and does not change parameters.
                if (this.bbundle != null) {
                    Set<String> keys = extras.keySet();
                    for (String key : keys) {
                        Object o = extras.get(key);
                        Log.i(TAG, "key2 " + key + "=>" + o);
                        b.append("EXTRA2 " + key + ":" + o + "\n");
                    }
                }
                // Debug is on only when the value is exactly "true", with case counted.
                setDebug(this.parameters.getOrDefault("debug", "false").equals("true"));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            this.edit.setText(b.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        this.setLetUserDecide(false);

        // Character index 7, the eighth flag, set to '1' turns on user choice. Shorter or missing
        // flags, or a parse failure, leave it off.
        try {
            ActivationPayload payload = ActivationPayload.parse(
                    this.parameters.get("activation")
            );

            if (payload.getFlags() != null && payload.getFlags().length() >= 8) {
                if (payload.getFlags().charAt(7) == '1') {
                    this.setLetUserDecide(true);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Log.i(TAG, "set user decide:" + this.isLetUserDecide());
        // Enroll and Continue are shown only in debug mode, where the log text is visible too.
        if (!this.getDebug()) {
            this.btnEnroll.setVisibility(View.GONE);
            this.btnOk.setVisibility(View.GONE);
        } else {
            this.edit.setVisibility(View.VISIBLE);
        }

        // The selection layout is shown at once, and no request starts until a selection button is
        // pressed.
        if (this.letUserDecide) {
            this.progress.setVisibility(View.GONE);
            this.standardT.setVisibility(View.GONE);
            this.userSelectionLayout.setVisibility(View.VISIBLE);
        }
    }

    private static final String TAG = Constants.TAG_PREFFIX+"GPM";

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id == R.id.b_continue) {
            complete();
        } else if (id == R.id.b_enroll) {
            start();
        }
    }

    /**
     * Returns RESULT_OK with resultIntent, which is null if continueTo has not run yet.
     */
    private void complete() {
        btnOk.setEnabled(false);
        btnEnroll.setEnabled(false);

        setResult(RESULT_OK, this.getResultIntent());
        finish();
    }

    public void setLetUserDecide(boolean letUserDecide) {
        this.letUserDecide = letUserDecide;
    }

    public boolean isLetUserDecide() {
        return letUserDecide;
    }

    /**
     * Posts a GET_PROVISIONING_MODE request in the background and collects the request, response
     * and parameters in ans. onPostExecute applies the returned mode on the main thread.
     */
    class Enroll extends AsyncTask<String, Void, String> {
        private final GetProvisioningModeActivity parent;
        public Enroll(GetProvisioningModeActivity parent) {
            this.parent = parent;
        }

        private JSONObject lastRequest;

        private JSONObject ans;
        @Override
        protected String doInBackground(String[] params) {
            lastRequest = new JSONObject();
            ans = new JSONObject();
            JSONObject activation = new JSONObject();
            try {

                BootAudit.i(TAG, parameters.toString());
                ActivationPayload payload = ActivationPayload.parse(
                        parameters.get("activation"));
                String url = payload.getWeb()+":"+payload.getPort()+"/"+payload.getPage();
                if (!url.endsWith("/mobile")) {
                    url += "/mobile";
                }

                JSONObject v = new JSONObject();
                v.put("mode","GET_PROVISIONING_MODE");
                v.put("android_sdk", android.os.Build.VERSION.SDK_INT);
                v.put("imei", parameters.get("imei"));
                v.put("serial", parameters.get("serial"));
                v.put("sessionKey", MDMWrapper.getRawSessionKey());
                if (parameters.containsKey("tenant")) {
                    v.put("tenant",parameters.get("tenant"));
                }
                if (parameters.containsKey("extra")) {
                    try {
                        v.put("extra", parameters.get("extra"));
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                    }
                }
                v.put("manufacturer", android.os.Build.MANUFACTURER);
                v.put("model", android.os.Build.MODEL);
                v.put("package_name", getApplicationContext().getPackageName());

                // A kme parameter forces program 1 whatever the payload origin is.
                if (parameters.containsKey("kme")) {
                    v.put("enrollment_program", 1);
                } else {
                    v.put("enrollment_program", convert(payload.getOrigin()));
                }
                v.put("token", payload.getActivationId());

                v.put("enrollment_type", enrollment_type);

                v.put("language", Locale.getDefault().getLanguage());

                ans.put("request_remote_url", url);
                ans.put("request",v);

                String subUrl = url + "/enroll.php";

                if (parameters.containsKey("url1")) {
                    subUrl = parameters.get("url1");
                }

                BootAudit.i(TAG, "sending to " + subUrl + ":" + v);
                lastRequest = v;

                JSONObject json = WebServicesHelper.postInternalBasic(subUrl, v.toString());
                // This is a fixed 4-second pause on the background thread after every response.
                Thread.sleep(4 * 1000);

                ans.put("response",json);

                // Only status "success", compared without case, sets success and the mode.
                // Otherwise error_description, or the exception message from the catch, becomes
                // the toast text.
                if (JS.s(json,"status").equalsIgnoreCase("success")) {
                    TT_onMode(JS.s(json,"provisioning_mode"));
                    setSuccess(true);
                } else {
                    setErrorMessage(JS.s(json,"error_description"));
                }
                BootAudit.i(TAG, "ans:" + ans.toString());
            } catch (Throwable t) {
                setErrorMessage(t.getLocalizedMessage());
                BootAudit.e(TAG, t.getMessage(), t);
            }

            // The parameters are attached even after a failed request.
            try {
                // add all params as well as activation
                Set<Map.Entry<String,String>> params2 = parameters.entrySet();
                for (Map.Entry<String,String> e : params2) {
                    activation.put(e.getKey(), e.getValue());
                }
                ans.put("activation", activation);
            } catch (Throwable t) {
                BootAudit.e(TAG, t.getMessage(), t);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String resultString) {
            btnEnroll.setEnabled(true);
            progress.setVisibility(View.GONE);
            try {
                GetProvisioningModeActivity.this.edit.setText(lastRequest.toString(4) +"\n"+
                        GetProvisioningModeActivity.this.edit.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (success) {
                parent.setAnswer(ans);
                btnOk.setEnabled(true);

                // DO and WPCO continue only on API 29 and later; below that the only effect is the
                // enabled Ok button. After a selection in UserSelects, start runs again with
                // enrollment_type set.
                switch (getDeviceMode()) {
                    case DO: {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            continueTo(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
                        }
                        break;
                    }
                    case WPCO: {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            continueTo(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
                        }
                        break;
                    }
                    case UserSelects: {
                        progress.setVisibility(View.GONE);
                        standardT.setVisibility(View.GONE);
                        userSelectionLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                // show error
                btnOk.setEnabled(false);
                // Showing Enroll again lets the user retry the request.
                btnEnroll.setVisibility(View.VISIBLE);
                AppToast.makeText(26, this.parent,
                        this.getErrorMessage());
            }
        }

        private boolean success;
        /**
         * @return the success
         */
        public boolean getSuccess() {
            return success;
        }
        /**
         * @param success the success to set
         */
        public void setSuccess(boolean success) {
            this.success = success;
        }

        private String errorMessage;

        /**
         * @return the errorMessage
         */
        public String getErrorMessage() {
            return errorMessage;
        }
        /**
         * @param errorMessage the errorMessage to set
         */
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

}
