/*
 * Drives the device-management client's main screen: it shows the enrollment and connection
 * status, the next and last connection times, and a grid of up to six command buttons. A periodic
 * onLoop callback from LoopActivity repaints the screen, refreshes the options menu when the
 * policy count or the hidden state changes, and nudges the background scheduler when the service
 * loop looks stalled. onLoop also routes the user to other activities when stored flags ask for
 * that, such as uninstall, deactivation, managed-profile provisioning, pending policies or an
 * untrusted server. Resume resets per-visit state and creates the security code dialog, which
 * pause and onLoop later close. A hidden debug menu offers diagnostic actions.
 */
package com.norvivel.mdm.android.client.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.MDMClient;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.exceptions.ViewNotFoundException;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.KioskHelper;
import com.norvivel.mdm.android.client.base.receivers.PauseConnections;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WaitForPhoneConfirmation;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.base.ui.MessageBox;
import com.norvivel.mdm.android.client.daemon.AllTimePeriodic;
import com.norvivel.mdm.android.client.daemon.PostActions;
import com.norvivel.mdm.android.client.filecommands.FileTools;
import com.norvivel.mdm.android.client.helpers.DeviceConfigurationHelper;
import com.norvivel.mdm.android.client.helpers.FlagHelper;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.VisualStatus;
import com.norvivel.mdm.android.client.main.VisualStatusHelper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.security.Util;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.DownloadHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.knox.KnoxHelper;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;
import com.norvivel.mdm.android.client.ui.preferences.PreferencesActivity;
import com.norvivel.mdm.android.client.util.AlertUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Main status activity; it also listens for clicks on the menu views and the last-error button.
 * The fields keep the last rendered states so that the menu is invalidated only when something
 * actually changed.
 */
@SuppressLint("SetTextI18n")
public class DefaultActivity extends LoopActivity implements View.OnClickListener {

    public static final String TAG = Constants.TAG_PREFFIX + "DATY";

    /**
     * Created anew on every resume; onPause and onLoop call into it, so both depend on
     * safeOnResume having run first.
     */
    private SecurityCodeDialog security_code = null;
    private TextView labelState;

    /**
     * Cleared on each resume and rebuilt on every updateScreen as a semicolon- and comma-joined
     * snapshot of status, state, success flag and the three timestamps.
     */
    private String previousUIState = "";
    /**
     * Zero means no state seen yet, so the first updateNotification always invalidates the menu,
     * because it only ever computes 1 or 2.
     */
    private int previousNotificationState = 0;
    /**
     * Starts as UNKNOWN so that the first loop seeing any other state invalidates the options
     * menu.
     */
    private MDMWrapper.HiddenState previousState = MDMWrapper.HiddenState.UNKNOWN;

    /**
     * Counts loop ticks between background AllTimePeriodic runs; it resets to zero when a run
     * starts.
     */
    private int connectionChangePolicyCount;
    /**
     * Set by the background thread while AllTimePeriodic runs, so that onLoop does not start a
     * second one.
     */
    private boolean connectionChangePolicyRun;
    /**
     * Millisecond timestamp of the last scheduler trigger sent by forceLoops; zero until the first
     * one.
     */
    private long lastForcedLoopTrigger;

    /**
     * Only logs the key and its event; handling is left entirely to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.i(TAG, "on key down:" + keyCode + ":" + event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the screen, paints it once straight away, and handles the policy-compliance launch
     * action. Any exception during setup is logged and shown to the user in an error box instead
     * of crashing the activity.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate [BEGIN]");

        try {
            // The layout must be set before any of the view lookups below, because findViewOrFail
            // throws ViewNotFoundException when an id is absent.
            setContentView(R.layout.default_activity);

            if (null != getActionBar()) {
                getActionBar().hide();
            }

            // Looked up with plain findViewById, so this field may be null if the layout lacks the
            // view, unlike the fields below it.
            lastErrorButton = (Button) findViewById(R.id.b_next_error);
            labelState = (TextView) ViewNotFoundException.findViewOrFail(this, R.id.service_status);
            tv_next_conn = (TextView) ViewNotFoundException.findViewOrFail(this, R.id.service_activity_next_connection);
            // Paints the status and buttons once so the screen is filled before the first onLoop
            // tick.
            updateScreen();


            // Removes any activation.qr file each time the activity is created.
            FileTools.safeDelete("activation.qr");

            addTop();

            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                AppLog.i(TAG, "intent:" + action + ":" + intent.getType());

                // When the system launches this screen to check policy compliance, the profile
                // unlock runs on a new thread so that onCreate does not block the main thread.
                if (StringHelper.equals(action, DevicePolicyManager.ACTION_CHECK_POLICY_COMPLIANCE)) {
                    new Thread(() -> {
                        PolicyHelper.unlockProfile(DefaultActivity.this);
                    }).start();
                }
            }

        } catch (Exception pMDMException) {
            Log.w(TAG, pMDMException.getMessage(), pMDMException);
            BootAudit.e(TAG, pMDMException.getMessage(), pMDMException);

            Log.e(TAG, pMDMException.getMessage(), pMDMException);
            // And then telling the user what happened
            MessageBox.ShowError(this, "MDMClient", getString(R.string.ui_default_activity_error_failed_to_start) + pMDMException.getMessage());
        }

        Log.w(TAG, "onCreate [END]");
    }

    /**
     * Rebuilds the command grid from the current state and settings, then switches the surrounding
     * views between the portrait and landscape arrangements. Connect and Settings are always
     * added, and at most four optional buttons join them, so items.size() is always between 2 and
     * 6 and every size has a matching case below.
     */
    private void displayButtons() throws ViewNotFoundException {
        MDMWrapper.HiddenState state = getW().loadState();

        ArrayList<VirtualButton> items = new ArrayList<>();

        // Connect always takes the first slot; when the state does not allow connecting it shows a
        // disabled icon instead of disappearing, so later buttons keep their positions.
        if (StateHelper.showConnectIcon(state)) {
            items.add(new VirtualButton(R.string.connect, R.drawable.sync, VirtualButton.Command.Connect));
        } else {
            items.add(new VirtualButton(R.string.connect, R.drawable.sync_disabled, VirtualButton.Command.ConnectDisabled).setDisabled(true));
        }

        if (MDMWrapper.getInstance().getAppStorageVisibility()) {
            items.add(new VirtualButton(R.string.app_storage, R.drawable.app_storage_icon, VirtualButton.Command.AppStorage));
        }

        // The SSP button appears only when the stored flag is the string "1"; a missing key
        // defaults to "0" and hides it.
        boolean isEnabled = getDB().getString(Constants.Keys.SSPEnabled.toString(), "0").equals("1");
        if (isEnabled) {
            items.add(new VirtualButton(R.string.ssp, R.drawable.person_icon, VirtualButton.Command.SSP));
        }

        if (PolicyHelper.getCount() > 0) {
            items.add(new VirtualButton(R.string.notification, R.drawable.notification_icon, VirtualButton.Command.Notifications));
        }

        if (MDMWrapper.VERBOSE) {
            items.add(new VirtualButton(R.string.debug, R.drawable.information_icon, VirtualButton.Command.Debug));
        }

        // Settings is always added last, so it always gets the highest position number passed to
        // display.
        items.add(new VirtualButton(R.string.settings, R.drawable.settings_icon, VirtualButton.Command.Settings));

        TableLayout table = (TableLayout) ViewNotFoundException.findViewOrFail(this, R.id.table_1);

        TextView statusLeft = (TextView) ViewNotFoundException.findViewOrFail(this, R.id.status_landscape_left);
        TextView statusRight = (TextView) ViewNotFoundException.findViewOrFail(this, R.id.status_landscape_right);
        TextView nextError = (TextView) ViewNotFoundException.findViewOrFail(this, R.id.b_next_error);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        LinearLayout title = (LinearLayout) ViewNotFoundException.findViewOrFail(this, R.id.portrait_title);
        TextView client_name_2 = (TextView) ViewNotFoundException.findViewOrFail(this, R.id.client_name2);

        LinearLayout status_landscape_left_layer = (LinearLayout) ViewNotFoundException.findViewOrFail(this, R.id.status_landscape_left_layout);
        LinearLayout status_landscape_right_layer = (LinearLayout) ViewNotFoundException.findViewOrFail(this, R.id.status_landscape_right_layout);

        // Portrait shows the title bar, the last-error view and the combined text block; landscape
        // hides those and shows the side status panels and the second client-name label.
        if (portrait()) {
            // ------------------------- Portrait

            title.setVisibility(View.VISIBLE);
            client_name_2.setVisibility(View.GONE);
            nextError.setVisibility(View.VISIBLE);

            statusLeft.setVisibility(View.GONE);
            statusRight.setVisibility(View.GONE);

            status_landscape_left_layer.setVisibility(View.GONE);
            status_landscape_right_layer.setVisibility(View.GONE);

            tv_next_conn.setVisibility(View.VISIBLE);

            table.setPadding(6,0,6, 0);

            // arguments are 1-based button positions for the cells 7, 8, 9, 4, 5, 6, 1, 2, 3 (0 = hidden)
            switch (items.size()){
                case 2:
                    display(items, 1, 0, 2, 0, 0, 0, 0, 0, 0);
                    break;
                case 3:
                    display(items, 1, 0, 2, 0, 3, 0, 0, 0, 0);
                    break;
                case 4:
                    display(items, 1, 0, 2, 3, 0, 4, 0, 0, 0);
                    break;
                case 5:
                    display(items, 1, 0, 2, 3, 0, 4, 0, 5, 0);
                    break;
                case 6:
                    display(items, 1, 0, 2, 3, 0, 4, 5, 0, 6);
                    break;
            }
        }
        else {

            // Side padding is 10% of the longer screen edge; for example, a 1920x1080 display
            // gives 192 pixels on each side.
            int padding = (int)(Math.max(width,height) * 0.1);
            table.setPadding(padding,0,padding, 0);

            tv_next_conn.setVisibility(View.VISIBLE);

            title.setVisibility(View.GONE);
            client_name_2.setVisibility(View.VISIBLE);
            status_landscape_left_layer.setVisibility(View.VISIBLE);
            status_landscape_right_layer.setVisibility(View.VISIBLE);
            nextError.setVisibility(View.GONE);

            statusLeft.setVisibility(View.VISIBLE);
            statusRight.setVisibility(View.VISIBLE);

            // Landscape fills the top row 7, 8, 9 first and then row 4, 5, 6, so up to six buttons
            // fit in two rows; for example, five buttons take 7, 8, 9, 4 and 6, leaving the centre
            // empty.
            switch (items.size()){
                case 2:
                    display(items, 1, 0, 2, 0, 0, 0, 0, 0, 0);
                    break;
                case 3:
                    display(items, 1, 2, 3, 0, 0, 0, 0, 0, 0);
                    break;
                case 4:
                    display(items, 1, 0, 2, 3, 0, 4, 0, 0, 0);
                    break;
                case 5:
                    display(items, 1, 2, 3, 4, 0, 5, 0, 0, 0);
                    break;
                case 6:
                    display(items, 1, 2, 3, 4, 5, 6, 0, 0, 0);
                    break;
            }
        }
    }

    /**
     * Each argument is a 1-based index into items, or 0 to hide a cell, for the cells 7, 8, 9, 4,
     * 5, 6, 1, 2, 3 in that order. An index larger than items.size() would throw
     * IndexOutOfBoundsException, so callers must pass only indices that exist.
     */
    private void display(ArrayList<VirtualButton> items,
                         final int a1, final int b1,
                         final int c1, final int d1,
                         final int e1, final int a2,
                         final int b2, final int c2,
                         final int d2) throws ViewNotFoundException {

        // Flat table with four ints per cell: button position, label id, image id and cell
        // container id. The loop below walks it in steps of four.
        int[] settings = new int[]{
                a1, R.id.label_7, R.id.image_7, R.id.icon_7,
                b1, R.id.label_8, R.id.image_8, R.id.icon_8,
                c1, R.id.label_9, R.id.image_9, R.id.icon_9,
                d1, R.id.label_4, R.id.image_4, R.id.icon_4,
                e1, R.id.label_5, R.id.image_5, R.id.icon_5,
                a2, R.id.label_6, R.id.image_6, R.id.icon_6,
                b2, R.id.label_1, R.id.image_1, R.id.icon_1,
                c2, R.id.label_2, R.id.image_2, R.id.icon_2,
                d2, R.id.label_3, R.id.image_3, R.id.icon_3,
        };

        for (int i = 0; i < settings.length; i += 4) {

            TextView label = (TextView) ViewNotFoundException.findViewOrFail(this, settings[i + 1]);
            ImageView image = (ImageView) ViewNotFoundException.findViewOrFail(this, settings[i + 2]);
            LinearLayout tablecell = (LinearLayout) ViewNotFoundException.findViewOrFail(this, settings[i + 3]);

            int row = settings[i];

            // A positive position binds that button's icon, text, enabled state and command; zero
            // disables the image, gives it a no-op listener and hides the whole cell.
            if (row > 0) {
                final VirtualButton button = items.get(row - 1);

                image.setBackground(getDrawable(button.getImage()));
                label.setText(getString(button.getText()));
                if (button.getDisabled()) {
                    image.setEnabled(false);
                } else {
                    image.setEnabled(true);
                }
                // The lambda captures this cell's button, so each click dispatches on that
                // button's command. ConnectDisabled falls to default and does nothing even if the
                // image receives a click.
                image.setOnClickListener(v -> {
                    switch (button.getCommand()) {
                        case AppStorage:
                            appsClicked();
                            break;
                        case SSP:
                            sspClicked();
                            break;
                        case Notifications:
                            notificationsClicked();
                            break;
                        case Debug:
                            debugClicked();
                            break;
                        case Settings:
                            settingsClicked();
                            break;
                        case Connect:
                            connectClicked();
                            break;
                        default:
                            break;
                    }
                });
                tablecell.setVisibility(View.VISIBLE);
            } else {
                // The image is disabled and its listener replaced as well as the cell hidden, so a
                // cell that showed a button in an earlier layout keeps no stale action.
                image.setEnabled(false);
                image.setOnClickListener(v -> {

                });
                tablecell.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides by the resource configuration's orientation only; a square or undefined orientation
     * counts as landscape.
     */
    private boolean portrait() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        AppLog.i(TAG, "onRequestPermissionsResult:" + requestCode);

        // Only request 1004 is acted on: if the first grant result is granted, the logs are
        // exported with a progress bar. Other request codes, including the location request made
        // from the debug menu, are only logged.
        if (requestCode == 1004) {
            // Check if the only required permission has been granted
            if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission has been granted, the logs can be exported
                AppLog.exportWithProgressBar(this);
            } else {
                Log.i(TAG, "Permission has been denied by user");
            }
        }
    }

    /**
     * Handles the menu item views and the last-error button by view id, reusing the same handlers
     * that the grid buttons use.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.b_next_error) {
            // launch activity
            Intent i = new Intent(this, ActivityDetails.class);
            startActivity(i);
        } else if (id == R.id.menu_item_settings) {
            settingsClicked();
        } else if (id == R.id.menu_item_debug) {
            debugClicked();
        } else if (id == R.id.menu_item_notification) {
            notificationsClicked();
        } else if (id == R.id.menu_item_ssp) {
            sspClicked();
        } else if (id == R.id.menu_item_apps) {
            appsClicked();
        } else if (id == R.id.menu_item_connect) {
            connectClicked();
        }
    }

    /**
     * Opens the policies list; any failure, including one thrown by startActivity, is only logged.
     */
    private void notificationsClicked() {
        try {
            Intent i = new Intent(this, PoliciesActivity.class);
            startActivity(i);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
        }
    }

    /**
     * Saves the time of the manual request before forcing the connection, so anything that reads
     * LastManualForceConnect sees the request even while the connection is still running.
     */
    private void connectClicked() {
        // Remember when the connection was forced manually
        MDMWrapper.getInstance().getDB().setLong(Constants.Keys.LastManualForceConnect.name(), System.currentTimeMillis());
        // And force the connection
        MainActionHelper.forceConnection(this, PeriodicScheduler.Source.OnManualConnection);
        // Telling the user about this
        AppToast.UI_makeText(33, this, getString(R.string.message_forced_connection));
    }

    /**
     * Opens the app storage screen only when a storage URL is known; with no URL the click does
     * nothing.
     */
    private void appsClicked() {
        String appStorageNewXMLURL = getW().getAppStorageNewXMLURL();
        if (null != appStorageNewXMLURL) {
            Intent intent = new Intent(this, AppStorageMainActivity.class);
            Bundle b = new Bundle();
            intent.putExtra("URL", appStorageNewXMLURL);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    /**
     * Tries to open the self-service endpoint in an external viewer. If getting the endpoint,
     * parsing it or starting the activity throws, it falls back to the built-in SSPActivity.
     */
    private void sspClicked() {
        try {
            String landingPageUrl = WebServicesHelper.getSPSServiceEndPoint();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(landingPageUrl));
            startActivity(i);
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
            Intent intent = new Intent(this, SSPActivity.class);
            startActivity(intent);
        }
    }

    private void settingsClicked() {
        Intent i = new Intent(this, PreferencesActivity.class);
        startActivity(i);
    }

    /**
     * The dialog passes the 0-based position of the chosen entry, so entries 0 to 7 map to cases 0
     * to 7 below in list order. Each case catches every Throwable, logs it and shows it in a
     * toast, so a failing diagnostic never closes the activity.
     */
    private void debugClicked() {
        CharSequence[] items = {
                "Remove client",
                "Export logs...",
                "Show config",
                "Show keys",
                "Logout",
                "Enable verbosity",
                "Request location",
                "Export kiosk logs"
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Make your selection");
        builder.setItems(items, (dialog, item) -> {
            Log.i(TAG, "selecting option:" + item);
            switch (item) {
                case 41:
                    try {
                        File dir = new File(Util.getPublicFolder().getPath() + "/.mdm/");
                        boolean mkdirs = dir.mkdirs();
                        Log.i(TAG, "mkdir:" + mkdirs);
                        File entryPoint = new File(dir.getAbsolutePath() + "/XXXXX.sms");

                        Log.i(TAG, "Testing file hash:" + entryPoint.getAbsolutePath());
                        if (entryPoint.exists()) {
                            Log.i(TAG, "skipping hash:XXXXX");
                        }
                        if (!entryPoint.createNewFile()) {
                            Log.w(TAG, "file was not created");
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                case 61:
                    try {
                        String packageName = getPackageName();
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                        AppLog.i(TAG, "battery " + powerManager.isIgnoringBatteryOptimizations(packageName));
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                case 433:
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    File file = DownloadHelper.downloadToTempFile("https://mdm-static.example/kiosk-6.16.01-62-configurable.apk",
                                            "temp.apk");
                                    AppLog.i(DefaultActivity.TAG, "Install with intent:" + file.getAbsolutePath());
                                    KioskDebug.install(file);
                                    AppLog.i(DefaultActivity.TAG, "Install with intent [END]:" + file.getAbsolutePath());
                                } catch (Throwable e) {
                                    AppLog.e(DefaultActivity.TAG, e.getMessage(), e);
                                }
                            }
                        }).start();
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                case 611:
                    try {
                        Intent intent = new Intent(this, GetProvisioningModeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("android.app.extra.PROVISIONING_IMEI", "IMEI_EMULATOR");
                        intent.putExtra("android.app.extra.PROVISIONING_SERIAL_NUMBER", "SERIAL_EMULATOR");
                        PersistableBundle bundle = new PersistableBundle();
                        JSONObject extras = new JSONObject("{\"activation\":\"DeviceOwner:1234,https:\\/\\/emm-dev.example,dev_user,443,ACTIVATION_ID,,AI_ACTIVATION_ID,00000001,12345,1,0\"}\n");
                        Iterator<String> keys = extras.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            bundle.putString(key, extras.optString(key));
                        }
                        intent.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", bundle.toString());
                        GetProvisioningModeActivity.BUNDLE = bundle;
                        GetProvisioningModeActivity.ACTIVATION = JS.s(JS.doc(JS.parse("{\"activation\":\"DeviceOwner:1234,https:\\/\\/emm-dev.example,dev_user,443,ACTIVATION_ID,,AI_ACTIVATION_ID,00000001,12345,1,0\"}\n"),
                                "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE"), "activation");
                        Log.w(TAG, "Activation:" + GetProvisioningModeActivity.ACTIVATION);
                        startActivity(intent);
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                case 61111:
                    try {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                // Enable verbosity: sets the global verbose switch, then writes the platform
                // version, app version and the storage, data, cache and files directories to the
                // app log.
                case 5:
                    try {
                        ApplicationContext.VERBOSE = true;

                        AppLog.w(TAG, "STATUS@public folder:" + Util.getPublicFolder().getAbsolutePath());
                        AppLog.w(TAG, "STATUS@sdkint:" + Build.VERSION.SDK_INT);
                        AppLog.w(TAG, "STATUS@release:" + Build.VERSION.RELEASE);
                        AppLog.w(TAG, "STATUS@codename:" + Build.VERSION.CODENAME);
                        AppLog.w(TAG, "STATUS@app-version:" + getString(R.string.app_version));
                        AppLog.w(TAG, "STATUS@storagedirectory:" + Environment.getExternalStorageDirectory());
                        AppLog.w(TAG, "STATUS@datadirectory:" + Environment.getDataDirectory());
                        AppLog.w(TAG, "STATUS@downloadcachedir:" + Environment.getDownloadCacheDirectory());
                        AppLog.w(TAG, "STATUS@cachedir:" + ApplicationContext.getContext().getCacheDir());
                        AppLog.w(TAG, "STATUS@datadir:" + ApplicationContext.getContext().getDataDir());

                        AppLog.w(TAG, "STATUS@filesdir:" + ApplicationContext.getContext().getFilesDir());
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;
                // Logout: opens LogoutActivity.
                case 4:
                    try {
                        startActivity(new Intent(this, LogoutActivity.class));
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;
                // Show keys: asks the encrypted storage to show its keys.
                case 3:
                    try {
                        ThreadSafeEncryptedNoSQLStorage.getInstance().showKeys();
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                // Show config: adds a line break after every closing brace and logs each piece
                // with a 1-based counter. For example, "{a}{b}" becomes "{a}\n{b}\n" and is logged
                // as "1:{a}" and "2:{b}".
                case 2:
                    try {
                        String conf = DeviceConfigurationHelper.load(MDMWrapper.getInstance());
                        String replace = conf.replace("}", "}\n");
                        String[] split = replace.split("\\n");

                        int i = 0;
                        for (String st : split) {
                            i++;
                            Log.i(TAG, i + ":" + st);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                // Export logs: opens the export dialog.
                case 1:
                    try {
                        AlertUtil.showExportDialog(this);
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                // Remove client: asks for confirmation before uninstalling.
                case 0:
                    try {
                        debugUninstallME();
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                // Request location: if the permission is already granted it only says so; if a
                // rationale should be shown it only says that; otherwise it requests fine location
                // with code 1313.
                case 6:
                    try {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            note("PERMISSION GRANTED");
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            note("Explain rationale");
                        } else {
                            note("request permissions");
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1313);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;

                // Export kiosk logs: starts the kiosk log upload test.
                case 7:
                    try {
                        KioskHelper.testUploadLogs(this);
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        note("ERROR:" + t.getMessage());
                    }
                    break;
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Short toast used by the debug actions; 19 is the caller tag passed on to AppToast.
     */
    private void note(String s) {
        AppToast.makeText(19, this, s);
    }

    /**
     * Extended command dialog with a single entry, which stores a new random device id in the
     * database.
     */
    private void showExtendedCommands() {
        CharSequence[] items = {
                "Create a new random IMEI"
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Make your selection");
        builder.setItems(items, (dialog, item) -> {
            Log.i(TAG, "selecting option:" + item);
            switch (item) {
                case 0:
                    try {
                        // Builds the id as "RND" followed by a 12-character seed and saves it
                        // under RandomImei; any failure is shown in a toast.
                        String seed = WaitForPhoneConfirmation.getRandomHexStringSeed(12);
                        String randomImei = "RND" + seed;
                        MDM.DB().setString(Constants.Keys.RandomImei.name(), randomImei);
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                        AppToast.makeText(20, this, "ERROR:" + t.getMessage());
                    }
                    break;

            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation; YES calls uninstallMe(true) and only logs a failure, and NO just
     * closes the dialog.
     */
    private void debugUninstallME() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("DEBUG-MODE")
                .setMessage("Do you really want to remove the app?")
                .setPositiveButton("YES",
                        (dialog, which) -> {
                            try {
                                MDMClient.uninstallMe(true);
                            } catch (Exception e) {
                                AppLog.e(TAG, e.getMessage(), e);
                            }
                        }).setNegativeButton("NO", null)
                .show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Any Exception goes to the MDM logger as an error, and any other Throwable as a warning, so
     * resume never crashes the screen.
     */
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "onResume [BEGIN]");

        try {
            safeOnResume();
        } catch (Exception ex) {
            MDMLogger.writeException(this, "MDMClient", "Failed to resume main screen = ", ex);
        } catch (Throwable ex) {
            MDMLogger.writeWarning("MDMClient", "Throwable catched at onResume:" + ex.getMessage());
        }
        Log.w(TAG, "onResume [END]");
    }

    /**
     * Resets per-visit state, recreates the security code dialog, refreshes the last-error button,
     * then triggers the scheduler. When Release.VERBOSE is false the trigger fires on every
     * resume; when it is true it fires only if no check is stored (0) or the stored time is more
     * than one hour (3,600,000 ms) old.
     */
    private void safeOnResume() {

        // Clearing the snapshot means the next updateScreen starts from an empty previous state.
        previousUIState = "";
        this.security_code = new SecurityCodeDialog(this);
        // Configuring the last icon error
        DefaultActivityHelper.processLastErrorButton(this);

        long lastCheck = MDMWrapper.getFlag(this, Constants.Flags.LastActiivtyCheck.name());
        if (!Release.VERBOSE ||
                (lastCheck == 0 || ((System.currentTimeMillis() - lastCheck) > (1* 60 * 60 * 1000)) )) {
            // Records the check before triggering, so a second resume within the hour finds a
            // fresh value when verbose mode is on.
            MDMWrapper.setFlag(Constants.Flags.LastActiivtyCheck.name(), this);
            PeriodicScheduler.trigger(PeriodicScheduler.Source.OnMainActivity);
        }
    }

    /**
     * Result code 0x60 goes to the work-profile helper. Other codes go to the superclass, and a
     * null data Intent is first replaced with an empty one so that the superclass never receives
     * null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        if (data == null) {
            data = new Intent();
        }

        if (requestCode == 0x60) {
            AFWHelper.onActivityResult(resultCode, getW(), this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs once per LoopActivity tick. It always refreshes the screen, the menu state and the
     * stall check first. It then stops early if an uninstall is handled or the device was
     * deactivated, and otherwise takes at most one navigation step based on stored flags.
     */
    @Override
    protected void onLoop() {
        updateScreen();
        updateNotification();
        forceLoops();

        // Uninstall is checked before deactivation, and either one ends this tick; deactivation
        // also replaces the whole task with the enrollment screen and finishes this activity.
        if (PostActions.checkUninstall(this)) {
            AppLog.d(TAG, "check uninstall [done]");
            return;
        }
        else  if (ActivationLogic.hasBeenDeactivated(this)) {

            Intent intent = new Intent(this, EnrollmentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Reloaded after the checks above, because they may have changed the stored state; the
        // menu is invalidated only on a real change.
        final MDMWrapper.HiddenState state = getW().loadState();
        if (state != previousState) {
            previousState = state;
            invalidateOptionsMenu();
        }

        boolean lastConnectionAttemptOk;

        // Only CONNECTING, WAIT_FOR_NEXT_CONNECTION and OFFLINE allow the flag-driven navigation
        // further down; every other state skips it.
        switch (state) {
            case CONNECTING:
            case WAIT_FOR_NEXT_CONNECTION:
            case OFFLINE:
                lastConnectionAttemptOk = true;
                break;
            default:
                lastConnectionAttemptOk = false;
                break;
        }

        // When no run is active the counter rises each tick; it first exceeds 10 on the 11th tick,
        // which starts AllTimePeriodic on a new thread and resets the count. So runs start at most
        // every 11 ticks.
        if (!connectionChangePolicyRun) {
            connectionChangePolicyCount++;
            if (connectionChangePolicyCount > 10) {
                connectionChangePolicyCount = 0;
                new Thread(() -> {
                    // The running flag is set inside the thread, so it stays false until the
                    // thread starts; the finally inside the catch and the line after it both clear
                    // it on the failing and normal paths.
                    connectionChangePolicyRun = true;
                    try {
                        AllTimePeriodic.run();
                    } catch (Throwable t) {
                        try {
                            AppLog.w(TAG, t.getMessage());
                        } finally {
                            connectionChangePolicyRun = false;
                        }
                    }
                    connectionChangePolicyRun = false;
                }).start();

            }
        }

        DefaultActivityHelper.processLastErrorButton(this);

        // The checks run in a fixed priority: work-profile provisioning, then the vendor helper
        // flags, then pending policies, then an untrusted server. Each one that opens a screen
        // returns, so one tick launches at most one activity.
        if (lastConnectionAttemptOk) {
            // takeFlag is called with 1023 and, going by its name, consumes the provisioning flag,
            // so provisioning starts once rather than on every tick.
            if (FlagHelper.takeFlag(getW(), Constants.Flags.AfwProfileProvisioning, 1023)) {
                AppLog.d(TAG, "taking provisioning flag");
                AFWHelper.launchProvisioning(getW(), this);
                return;
            }
            if (KnoxHelper.processFlags()) {
                return;
            }
            // With the ShowPoliciesActivity flag set, the list opens only if there are policies;
            // with none, the policy notification is removed instead.
            if (FlagHelper.has(Constants.Flags.ShowPoliciesActivity)) {
                if (PolicyHelper.getCount() > 0) {
                    Intent i = new Intent(this, PoliciesActivity.class);
                    startActivity(i);
                    return;
                } else {
                    PolicyHelper.removeNotification();
                }
            }
            if (FlagHelper.has(Constants.Flags.ServerUnstrusted)) {
                Intent i = new Intent(this, ServerUntrustedActivity.class);
                startActivity(i);
                return;
            }
        }

        // Outside the idle, connecting, deactivated and first-run states, an open security code
        // dialog is paused. This needs safeOnResume to have created security_code.
        switch (getW().loadState()) {
            case WAIT_FOR_NEXT_CONNECTION:
            case UNKNOWN:
            case OFFLINE:
            case CONNECTING:
            case DEACTIVATED:
            case FIRST_RUN:
                break;
            default:
                if (security_code.isLaunched()) {
                    security_code.onPause();
                }
                break;
        }
    }

    /**
     * Triggers the scheduler from the UI when the service loop has not finished for over a minute,
     * at most once every two minutes. A zero LastServiceLoopFinishedAt means the loop never
     * finished and never triggers anything. Any error is ignored.
     */
    private void forceLoops() {
        long startedAt;
        try {
            startedAt = System.currentTimeMillis();
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
            return;
        }

        try {
            long lastFinished = MDMWrapper.getInstance().getDB().getLong(Constants.Keys.LastServiceLoopFinishedAt.name(), 0);

            // when the difference is bigger than 1 minute, send a trigger

            long diff = startedAt - lastFinished;
            long LOOP_DELTA_TIME = 1 * 60 * 1000; // one minute basis

            // Example: the last finish was at 100,000 ms and now is 200,000 ms, so diff is 100,000
            // > 60,000. With no earlier trigger (0), 200,000 > 120,000, so it triggers and records
            // 200,000. A tick at 210,000 ms then finds only 10,000 ms since the trigger and skips.
            if (lastFinished > 0 && diff > LOOP_DELTA_TIME) {

                // but not more often than every two minutes
                if (startedAt - getLastForcedLoopTrigger() > 2 * LOOP_DELTA_TIME) {
                    setLastForcedLoopTrigger(startedAt);
                    PeriodicScheduler.trigger(PeriodicScheduler.Source.OnUI);
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Maps the policy count to state 2 (some policies) or 1 (none) and invalidates the menu only
     * when that state changes, so the menu is not rebuilt on every tick.
     */
    private void updateNotification() {
        try {
            int i;
            if (PolicyHelper.getCount() > 0) {
                i = 2;
            } else {
                i = 1;
            }

            if (previousNotificationState != i) {
                previousNotificationState = i;
                invalidateOptionsMenu();
            }

        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }
    }

    /**
     * Invalidates the options menu, logging rather than throwing on failure; updateScreen calls it
     * each time it repaints.
     */
    private void refreshMenu() {
        try {
            this.invalidateOptionsMenu();
        } catch (Throwable t) {
            AppLog.w(TAG, "refresh menu:" + t.getMessage());
        }
    }

    /**
     * Reads status, timestamps and state, then sets the state label, the combined portrait text
     * and the two landscape panels, refreshes the menu and rebuilds the button grid. Any exception
     * is swallowed, so whatever comes after the failing step keeps its previous content for this
     * tick.
     */
    private void updateScreen() {
        try {
            VisualStatus status = VisualStatusHelper.getStatus();
            long lastConnection = getW().getLastConnectionTime();
            long lastBackup = getW().getLastBackupTime();
            long nextConnection = getW().getNextConnectionTime();
            long connectedSuccesfully = getW().getFlag("CONNECTED_SUCCESFULLY_FLAG");

            MDMWrapper.HiddenState hiddenState = getW().loadState();

            previousUIState = status + ";" + hiddenState + "," + connectedSuccesfully + "," + lastConnection + "," + lastBackup + "," + nextConnection;

            String clientName;
            // DEACTIVATED falls through to the "please wait" text, like FIRST_RUN and UNKNOWN. For
            // the network states, the text depends on whether the connected-successfully flag is
            // positive.
            switch (hiddenState) {
                case DEACTIVATED:

                case FIRST_RUN:
                case UNKNOWN:
                    clientName = DefaultActivity.this.getString(R.string.please_wait);
                    break;

                case CONNECTING:
                case WITHOUT_NETWORK:
                case WAITING_AFTER_CONNECTION_ERROR:
                case WAIT_FOR_NEXT_CONNECTION:
                    if (connectedSuccesfully > 0) {
                        clientName = DefaultActivity.this.getString(R.string.system_is_active);
                    } else {
                        clientName = DefaultActivity.this.getString(R.string.service_not_active_mdm);
                    }
                    break;

                case OFFLINE:
                    clientName = DefaultActivity.this.getString(R.string.offline_mode_set);
                    break;

                default:
                    clientName = null;
                    break;
            }

            // Compares before setting, so an unchanged label is not set again on every tick.
            if (!clientName.contentEquals(labelState.getText())) {
                labelState.setText(clientName);
            }

            // we want to display couple of dates here from the above
            // settings
            DateFormat sDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
            DateFormat tFormat = android.text.format.DateFormat.getTimeFormat(this);

            String lDateFormat = getString(R.string.date_format);
            String lTimeFormat = getString(R.string.time_format);

            if (lDateFormat.length() > 0)
                sDateFormat = new SimpleDateFormat(lDateFormat, Locale.US);

            if (lTimeFormat.length() > 0)
                tFormat = new SimpleDateFormat(lTimeFormat, Locale.US);

            StringBuffer sb = new StringBuffer();

            // Portrait text order: next connection block, last connection block, a blank line,
            // then the translated status when one exists.
            addConection(this.getString(R.string.next_connection), sDateFormat, tFormat, nextConnection, sb);
            addConection(this.getString(R.string.last_connection), sDateFormat, tFormat, lastConnection, sb);


            StringBuffer sbs_l = new StringBuffer();
            StringBuffer sbs_r = new StringBuffer();

            // Landscape places next connection in the right panel and last connection in the left
            // panel.
            addConectionS(this.getString(R.string.next_connection), sDateFormat, tFormat, nextConnection, sbs_r);
            addConectionS(this.getString(R.string.last_connection), sDateFormat, tFormat, lastConnection, sbs_l);


            sb.append("\n");
            if (status != null) {
                String translatedStatus = VisualStatusHelper.translate(this, status);
                sb.append(translatedStatus);
            }

            if (MDMWrapper.VERBOSE) {
                String url = getW().getDB().find("server_url").getString("url");
                sb.append("\n");
                if (!PauseConnections.allowConnections()) {

                    // Remaining pause in whole seconds, shown in the largest fitting unit.
                    // Example: 150 s shows "2 minutes" because of integer division, and 5,400 s
                    // shows "1.5 hours".
                    long seconds = (PauseConnections.findPauseUntil() - System.currentTimeMillis()) / 1000;
                    if (seconds < 60) {
                        sb.append("Connections paused for ").append(seconds).append(" seconds");
                    } else if (seconds < 3600) {
                        sb.append("Connections paused for ").append(seconds / 60).append(" minutes");
                    } else {
                        sb.append("Connections paused for ").append(String.format("%.1f", seconds / 3600.0)).append(" hours");
                    }
                }
                // In verbose mode the stored server URL is appended after the pause note.
                sb.append(url).append("\n");
            }

            tv_next_conn.setText(sb.toString());

            TextView statusLeft = (TextView) ViewNotFoundException.findViewOrFail(this, R.id.status_landscape_left);
            TextView statusRight = (TextView) ViewNotFoundException.findViewOrFail(this, R.id.status_landscape_right);
            statusLeft.setText(sbs_l.toString());
            statusRight.setText(sbs_r.toString());

            refreshMenu();
            // The grid is rebuilt on every repaint, so buttons appear or vanish within one tick of
            // a state or settings change.
            displayButtons();
        } catch (Exception ex) {
        }
    }

    /**
     * Appends the title, a line break, then the date and time of the timestamp in milliseconds, or
     * the not-available text for zero or a negative value, and ends with a line break so that
     * blocks stack.
     */
    private void addConection(final String title, DateFormat sDateFormat, DateFormat tFormat, long nextConnection, StringBuffer sb) {
        sb.append(title);

        sb.append("\n");

        if (0 >= nextConnection) {
            sb.append(getString(R.string.not_available));
        } else {
            sb.append(sDateFormat.format(nextConnection)).append(" ").append(tFormat.format(nextConnection));

        }

        sb.append("\n");
    }

    /**
     * Landscape form: removes every colon from the title and adds no trailing line break, since
     * each panel holds a single entry.
     */
    private void addConectionS(final String title, DateFormat sDateFormat, DateFormat tFormat, long nextConnection, StringBuffer sb) {
        sb.append(title.replace(":",""));

        sb.append("\n");

        if (0 >= nextConnection) {
            sb.append(getString(R.string.not_available));
        } else {
            sb.append(sDateFormat.format(nextConnection)).append(" ").append(tFormat.format(nextConnection));
        }
    }

    /**
     * Pauses the security code dialog if it is open; any Throwable here, including one raised
     * before security_code exists, is ignored.
     */
    protected void onPause() {
        Log.w(TAG, "onPause [BEGIN]");
        try {
            super.onPause();

            if (this.security_code.isLaunched()) {
                this.security_code.onPause();
            }
        } catch (Throwable pIgnored) {
        }
        Log.w(TAG, "onPause [END]");
    }

    /**
     * Stores the new code, sets the user-request flag, then triggers the scheduler, so the service
     * picks up the change on its next run rather than waiting for the next periodic run.
     */
    public void newCodeEntered(String pNewCode) {
        getW().trace("newCodeEntered()");
        getW().setSecurityCode(pNewCode);
        getW().setFlag(MDMServiceClient.UserRequests.NEW_SECURITY_CODE_ENTERED.toString());
        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnNewCodeEntered);

        AppToast.makeText(21, this, this.getString(R.string.security_code_entered_ok));
    }

    /**
     * A null stored code never matches, so no input unlocks anything before a code has been set.
     */
    public boolean matchesSecurityCode(String pCode) {
        String lSecurityCode = getW().getSecurityCode();
        return lSecurityCode != null && lSecurityCode.equals(pCode);
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity stays in its
     * task.
     */
    public void onBackPressed() {
        // Not going back
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public long getLastForcedLoopTrigger() {
        return lastForcedLoopTrigger;
    }

    public void setLastForcedLoopTrigger(long lastForcedLoopTrigger) {
        this.lastForcedLoopTrigger = lastForcedLoopTrigger;
    }

    /**
     * Multi-line text holding the next and last connection times and the status; it is assigned in
     * onCreate before the first updateScreen.
     */
    private TextView tv_next_conn;
    Button lastErrorButton;
}
