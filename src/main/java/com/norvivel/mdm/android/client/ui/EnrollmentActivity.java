/*
 * Runs the enrollment screen, where the user enrolls by typing a code or scanning a QR code.
 * onStart asks for any missing permissions. onResume first handles a pending uninstall request,
 * then clears the status and starts an inbox scan. A click on the QR button runs the camera
 * permission check and then the ZBar scanner, and onActivityResult takes the scan result into
 * provision. provision turns the code into an ActivationPayload and hands it to
 * ActivationLogic.evolve. The QR and typed-code buttons are disabled while an attempt is running
 * and are turned back on when a scan is cancelled, provisioning fails or the encoded value is
 * null.
 */
package com.norvivel.mdm.android.client.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.enroll.EnrollHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.util.AlertUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class EnrollmentActivity extends ActivationActivity implements View.OnClickListener {

    private static final String TAG = Constants.TAG_PREFFIX + "EA";
    private Button btnQR;
    private Button btnAlpha;

    @Override
    public void onBackPressed() {
        tryBack(true);
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.deactivated);
        Log.w(TAG, "Hello!");
        btnQR = (Button) this.findViewById(R.id.b_qr);
        btnAlpha = (Button) this.findViewById(R.id.b_alpha);
        // Zero means no request is outstanding; onActivityResult overwrites it with each request
        // code and resets it to zero on cancel or failure.
        lastOperation = 0;
        Log.d(TAG, "onCreate [END]");
        // Hidden here, so the log-export branch of onClick runs only if something makes the button
        // visible again.
        this.findViewById(R.id.b_logs).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume [END]");
        // Checked before any screen setup. The flag is removed before the uninstall screen opens,
        // so coming back to this activity does not prompt again.
        if (MDMWrapper.getFlag(this, Constants.Flags.RequestUninstall.toString()) > 0) {
            MDMWrapper.removeFlag(Constants.Flags.RequestUninstall.toString(),this);
            Uri packageUri = Uri.parse("package:" + getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            startActivity(uninstallIntent);
            finish();
            return;
        }

        // Only checks and never asks, because asking is left to onStart; with the empty list from
        // getPerm this always passes.
        if (check(getPerm())) {
            setupScreen();
        }
        // Runs on every resume, including a return from the scanner or the provisioning screens.
        new AsyncInboxScan(this).execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any permission request made here comes back through onRequestPermissionsResult with
        // MY_PERMISSIONS_REQUEST_PHONE_STATE, which that method ignores.
        checkPermissions();
        Log.d(TAG, "onStart [END]");
    }

    private void checkPermissions() {
        if (ensurePermission(getPerm(), MY_PERMISSIONS_REQUEST_PHONE_STATE)) {
            Log.d(TAG, "all permissions are OK");
            setupScreen();
        }
    }

    private void setupScreen() {
        setStatus("");
    }

    /**
     * Returns true for an empty array and false at the first permission that is not granted.
     */
    private boolean check(final String[] perms) {
        for (String p : perms) {
            int hasPerm = ContextCompat.checkSelfPermission(this, p);
            if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the permissions that are not yet granted and requests them in one call with the
     * given code. It returns true only when nothing is missing, so callers act at once only in
     * that case.
     */
    private boolean ensurePermission(String[] p, int code) {
        ArrayList<String> a = new ArrayList<String>();
        for (int x = 0; x < p.length; x++) {
            int hasPerm = ContextCompat.checkSelfPermission(this, p[x]);
            if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                a.add(p[x]);
            }
        }
        if (a.size() == 0) {
            return true;
        }

        String[] res = new String[a.size()];
        for (int x = 0; x < a.size(); x++) {
            res[x] = a.get(x);
            Log.d(TAG, "missing permission:" + res[x]);
        }
        ActivityCompat.requestPermissions(this, res, code);
        return false;
    }

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1001;
    private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 1002;
    /**
     * An empty list, so check returns true and ensurePermission makes no request.
     */
    private String[] getPerm() {
        return new String[] {
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is acted on. The scan starts when the first result is granted,
        // which is the single CAMERA permission requested in onClick.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == (PackageManager.PERMISSION_GRANTED)) {
                scanCode();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.b_alpha) {
            AndroidUI.showSingleInputDialog(this, this.getString(R.string.alphanumeric_enroll_title), "",
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, this.getString(R.string.enroll), this.getString(R.string.cancel), new SingleInputDialogListener() {
                        @Override
                        public void positiveCallback(String value) {
                                // The typed value goes straight to EnrollHelper, without the
                                // PayloadValidator step that scanned codes get.
                                EnrollHelper.start(EnrollmentActivity.this, value);
                        }
                        @Override
                        public void negativeCallback() {

                        }
                    });

        } else if (id == R.id.b_qr) {
            // Turned off before the permission check so a second tap cannot start another scan. It
            // is turned back on only when the scan is cancelled or the encoded value is null.
            btnQR.setEnabled(false);
            int hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                return;
            }

            scanCode();

        } else if (id == R.id.b_logs) {
            AlertUtil.showExportDialog(EnrollmentActivity.this);
        }
    }

    private static final int ZBAR_SCANNER_REQUEST = 102;

    private void scanCode() {
        Intent i = new Intent(this, ZBarScannerActivity.class);
        this.startActivityForResult(i, ZBAR_SCANNER_REQUEST);
    }

    /**
     * Decodes the scanned or typed text, builds an ActivationPayload with the given origin,
     * installs fresh AppSettings and passes the payload to ActivationLogic.evolve. A null value
     * ends the attempt and turns both buttons back on.
     */
    public void provision(String encoded, ActivationPayload.Origin origin) throws IOException {
        if (Release.VERBOSE) {
            AppLog.d(TAG, "encoded:" + encoded);
        }

        if (encoded == null) {
            btnQR.setEnabled(true);
            btnAlpha.setEnabled(true);
            return;
        }

        String extracted = ActivationLogic.decode(encoded);

        // check if the encoded payload is correct

        try {
            // Any exception from parsing, settings or evolve shows the invalid-code toast and
            // returns, and the buttons stay disabled.
            activationPayload = new ActivationPayload(extracted, origin);
            ApplicationContext.setAppSettings(new AppSettings(this));
            ActivationLogic.evolve( activationPayload, this);
        } catch (Exception err) {
            Log.w(TAG, "invalid payload: " + err.getMessage());
            AppToast.makeText(23, this, getString(R.string.deactivated_invalid_activation_code));
            return;
        }

        if (Release.VERBOSE) {
            Log.d(TAG, "provision with:" + extracted);
        }
    }

    /**
     * Besides setting the text, this always hides the progress bar, so an empty message leaves
     * neither text nor spinner.
     */
    private void setStatus(String msg) {
        TextView tv = (TextView) findViewById(R.id.status);
        tv.setText(msg);
        ProgressBar p = (ProgressBar) findViewById(R.id.progressBar1);
        p.setVisibility(View.GONE);
    }

    private int lastOperation;

    /**
     * Request codes for the managed-profile provisioning screen and the write-settings screen;
     * onActivityResult also receives the scanner's code 102.
     */
    public final static int REQUEST_PROVISION_MANAGED_PROFILE = 0x60;
    public final static int REQUEST_ACCEPT_WRITE_SETTINGS = 0x61;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recorded before any branch runs, so it holds the code even when a later step throws and
        // the catch swallows it.
        lastOperation = requestCode;
        try {
            Log.i(TAG, "onActivityResult: " + requestCode+" "+resultCode);

            if (requestCode == REQUEST_PROVISION_MANAGED_PROFILE) {
                // On success this activity passes RESULT_OK to its own caller and closes. On any
                // other result the user can try again.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    btnQR.setEnabled(true);
                    btnAlpha.setEnabled(true);
                    lastOperation = 0;
                    AppToast.makeText(24, this, "provisioning failed");
                }

                return;
            }
            // Finishes this activity and runs the next activation step with the payload stored by
            // provision, whatever the result code is.
            if (requestCode == REQUEST_ACCEPT_WRITE_SETTINGS) {
                finish();
                ActivationLogic.evolve(activationPayload,this);
                return;
            }

            if (requestCode == ZBAR_SCANNER_REQUEST) {
                if (resultCode == RESULT_OK) {
                    int type = data.getIntExtra("SCAN_RESULT_TYPE", 0);
                    // Only results of type 64 are handled. A successful scan of any other type
                    // returns without turning the buttons back on.
                    if (type == 64) {
                        String qr = data.getStringExtra("SCAN_RESULT");
                        System.out.println(Build.FINGERPRINT + ":" + qr);
                        // When the build fingerprint contains the emulator string and the code
                        // carries the admin component field, it skips provision. Instead it opens
                        // GetProvisioningModeActivity with fixed IMEI and serial strings and the
                        // scanned fields.
                        if (Build.FINGERPRINT.contains("google/sdk_gphone64_arm64/emu64a") && qr.contains("PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME")) {
                            Intent b = new Intent(this, GetProvisioningModeActivity.class);
                            b.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            b.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_IMEI, "IMEI_EMULATOR");
                            b.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER, "SERIAL_EMULATOR");

                            // copy every top-level field of the scanned JSON into the bundle
                            PersistableBundle bundle = new PersistableBundle();
                            // Each top-level value is stored as a string through optString. For
                            // example, {"a":1} becomes the key a with the value "1".
                            JSONObject j = new JSONObject(qr);
                            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                                String k = it.next();
                                bundle.putString(k, j.optString(k));
                            }

                            b.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle.toString());
                            // The bundle and activation value go to static fields of
                            // GetProvisioningModeActivity. The intent extra holds only the
                            // bundle's string form.
                            GetProvisioningModeActivity.BUNDLE = bundle;
                            GetProvisioningModeActivity.ACTIVATION = JS.s(JS.doc(JS.parse(qr),DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE),"activation");
                            Log.w(TAG,"Activation:"+GetProvisioningModeActivity.ACTIVATION);
                            startActivity(b);
                        } else {

                            // On the normal path the scanned text must pass PayloadValidator
                            // before it reaches provision.
                            if (PayloadValidator.valid(this, qr, ActivationPayload.Origin.QR)) {
                                provision(qr, ActivationPayload.Origin.QR);
                            }
                        }
                    }
                    return;
                }
                // Reached when the scan does not return RESULT_OK. The buttons come back on and no
                // request is outstanding.
                btnQR.setEnabled(true);
                btnAlpha.setEnabled(true);
                lastOperation = 0;

            }
        } catch (Exception ignored) {
        }
    }
}
