/*
 * Shows the device-management tasks waiting for the user as list rows, one row per JSON object,
 * and runs each task's action when its button is pressed. setItems copies a JSONArray into the
 * shared list, and getView turns each object into a row whose texts, buttons, icon and progress
 * bar depend on its policy type. A button press reaches clickOn through onClick or clickOnItem,
 * which switches on the same type. The action may start an activity or settings screen, ask for a
 * permission, or remove or rewrite the task's record in the encrypted store. Several actions then
 * call updateUI so the activity rebuilds the list. The list and the last-applied JSON text are
 * read and written under this adapter's monitor.
 */
package com.norvivel.mdm.android.client.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.AppManager;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.core.providers.HuaweiDoze;
import com.norvivel.mdm.android.client.filecommands.LegacyBackupHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.ShortcutHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.SoundHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PoliciesAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Request code sent with the unknown-app-sources settings screen in the
     * CanRequestPackageInstalls action; it is public so whoever receives the activity result can
     * match it.
     */
    public static final int REQUEST_CODE_INSTALL = 13241;
    private static final String TAG = Constants.TAG_PREFFIX + "PA";
    /**
     * Holds one JSON object per row. setItems replaces its contents, and the synchronized getters
     * read them, so row data only changes under this adapter's lock.
     */
    final ArrayList<JSONObject> list = new ArrayList<>();
    private final PoliciesActivity _context;
    private final LayoutInflater _inflater;
    /**
     * JSON text of the last array applied by setItems. A JSONArray prints as at least "[]", so the
     * empty start value makes the first non-null array always apply.
     */
    private String previous = "";

    /**
     * Fails at construction when the activity gives back no inflater, so getNormalLayoutView can
     * inflate rows without a null check.
     */
    public PoliciesAdapter(final PoliciesActivity context) throws Exception {
        _context = context;

        _inflater = (LayoutInflater) _context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (_inflater == null) {
            throw new Exception("Couldn't create layout inflater!");
        }
    }

    /**
     * Formats a byte count with binary prefixes and one decimal, using the default locale; for
     * example 1536 gives "1.5 KiB" and 3145728 gives "3.0 MiB". Each threshold sits just under the
     * point where one decimal would round up to 1024.0 of the current unit, so the next unit
     * starts at "1.0".
     */
    public static String humanReadableByteCountBin(long bytes) {
        // Math.abs(Long.MIN_VALUE) overflows and stays negative, so that single value is mapped to
        // Long.MAX_VALUE to reach the EiB branch; the sign is still printed from the original
        // value.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + " B";
        }
        // 1023.95 × 1024 is 1048524.8. 1048524 bytes is about 1023.949 KiB and prints "1023.9
        // KiB", while 1048525 would print "1024.0 KiB", so it falls through and prints "1.0 MiB"
        // instead.
        if (absB <= 1048524L) {
            return String.format("%.1f KiB", bytes / 1024.0);
        }
        if (absB <= 1073689395L) {
            return String.format("%.1f MiB", bytes / 1048576.0);
        }
        if (absB <= 1099457940684L) {
            return String.format("%.1f GiB", bytes / 1073741824.0);
        }
        if (absB <= 1125844931261235L) {
            return String.format("%.1f TiB", bytes / 1099511627776.0);
        }
        if (absB <= 1152865209611504844L) {
            // Shifting right by 10 and then dividing by 2^40 divides by 2^50 in all. The EiB line
            // shifts by 20 and so divides by 2^60.
            return String.format("%.1f PiB", (bytes >> 10) / 1099511627776.0);
        }
        return String.format("%.1f EiB", (bytes >> 20) / 1099511627776.0);
    }

    /**
     * Reads the policy type of a row. "type" is read first, and a present "policyType" overrides
     * it. If neither key is present the result is UNKNOWN. A name that is not an enum constant
     * makes valueOf throw IllegalArgumentException, which every caller here catches.
     */
    public static Constants.PolicyType getPolicy(JSONObject table) {
        Constants.PolicyType type = Constants.PolicyType.valueOf(table.optString("type", Constants.PolicyType.UNKNOWN.toString()));

        if (table.has("policyType")) {
            type = Constants.PolicyType.valueOf(table.optString("policyType", Constants.PolicyType.UNKNOWN.toString()));
        }
        return type;

    }

    public PoliciesActivity get_context() {
        return _context;
    }

    /**
     * Returning false makes the ListView ask isEnabled for each position. BaseAdapter answers true
     * there, so every row stays clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object getItem(int pos) {
        return getItemObject(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is just the position, so a given row's id changes whenever setItems reorders or
        // shortens the list.
        return pos;
    }

    /**
     * Builds a fresh row for one JSON object. The switch picks the body text, button labels,
     * optional icon and download progress, and the common code after it applies them. If the type
     * is unknown to valueOf, or a required key is missing, the exception is swallowed. The row is
     * then returned with both buttons hidden and only the texts already set.
     */
    private View getNormalLayoutView(JSONObject table) {
        // - get main container view

        final View rowView = _inflater.inflate(R.layout.policy_item, null);
        // - get left label view

        final TextView bodyView = (TextView) rowView.findViewById(R.id.textview_left);

        // - get right label view

        final TextView statusView = (TextView) rowView.findViewById(R.id.textview_right);
        final Button buttonView = (Button) rowView.findViewById(R.id.btn1);
        final Button secondButtonView = (Button) rowView.findViewById(R.id.btn2);

        String bodyText = "";
        String statusText = " ";
        String buttonText = null;
        // Both buttons start hidden so that a row whose switch case throws never shows a button
        // with no action behind it.
        buttonView.setVisibility(View.GONE);
        secondButtonView.setVisibility(View.GONE);
        // The JSON object travels as the button's tag, so the single onClick handler can find
        // which row was pressed.
        buttonView.setOnClickListener(this);
        buttonView.setTag(table);

        // The secondary button reads its own tag at click time and goes to clickOnSecondary, which
        // only acts for the restore types.
        secondButtonView.setOnClickListener((v) -> clickOnSecondary((JSONObject) v.getTag()));

        secondButtonView.setTag(table);

        ProgressBar progressBarView = rowView.findViewById(R.id.progressBar3);

        LinearLayout progressLayoutView = rowView.findViewById(R.id.layout_progress);

        TextView progressRightView = rowView.findViewById(R.id.progress_right);
        TextView progressLeftView = rowView.findViewById(R.id.progress_left);

        String progressLeft = "";
        String progressRight = "";

        boolean showProgress = false;
        // -1 means no progress values to apply; only DownloadAppInProgress sets it to a real
        // percent.
        int progressValue = -1;

        ImageView imgView = rowView.findViewById(R.id.img1);
        boolean hideMainButton = false;

        String secondaryButtonText = "";

        try {
            // An unrecognised type name throws here, so none of the cases below runs.
            Constants.PolicyType p = getPolicy(table);

            switch (p) {
                case WriteExternalStoragePermission:
                    bodyText = _context.getString(R.string.policy_enable_permission_storage);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case ReadPhoneStatePermission:
                    bodyText = _context.getString(R.string.policy_enable_permission_read_phone_state);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case ReceiveSMSPermission:
                    bodyText = _context.getString(R.string.policy_enable_permission_receive_sms);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case ReadSMSPermission:
                    bodyText = _context.getString(R.string.policy_enable_permission_read_sms);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case LocationPermissions:
                    bodyText = _context.getString(R.string.policy_enable_location_permission);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case RequestHuaweiProtectedApp:
                    bodyText = _context.getString(R.string.huawei_protected_apps_request);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case CanRequestPackageInstalls:
                    bodyText = _context.getString(R.string.policy_enable_install_package_request);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case WriteSettings:
                    bodyText = _context.getString(R.string.policy_enable_write_settings);
                    buttonText = _context.getString(R.string.button_continue);
                    break;

                case AllowOverlay:
                    bodyText = "Allow overlay";
                    buttonText = _context.getString(R.string.button_continue);
                    break;

                case BatteryOptimization:
                    bodyText = "Test battery optimization for third party app";
                    buttonText = _context.getString(R.string.button_continue);
                    break;

                case RemoveBatteryOptimization:
                    bodyText = _context.getString(R.string.antidoze_not_confirm_warning);
                    buttonText = _context.getString(R.string.button_continue);
                    break;

                case AdminGranted:
                    bodyText = _context.getString(R.string.explain_why_needs_mdm);
                    buttonText = _context.getString(R.string.button_continue);
                    break;

                case ActivateSafe:
                    bodyText = _context.getString(R.string.explain_why_needs_mdm_safe);
                    buttonText = _context.getString(R.string.button_continue);
                    break;

                case PushDisplayNotification:
                    bodyText = table.optString("body");
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                // Both types take their body and button label straight from the server-sent
                // fields. A missing "buttonText" gives an empty string, so the button still shows,
                // with no label.
                case ExecuteService:
                case ExecuteIntent:
                    bodyText = table.optString("message");
                    buttonText = table.optString("buttonText");
                    break;

                case InstallAplication:
                    bodyText = table.optString("appName");
                    buttonText = _context.getString(R.string.install_required_app);
                    break;

                case UninstallAplication:
                    bodyText = table.optString("appName");
                    buttonText = _context.getString(R.string.uninstall_app);
                    break;

                case DownloadApp:
                    bodyText = table.optString("appName");
                    buttonText = _context.getString(R.string.download_required_application);
                    // The status column shows any stored download error for this app; with no
                    // "error" key it is blank.
                    statusText = table.optString("error", "");
                    break;

                case DownloadAppInProgress:
                    bodyText = table.optString("appName");
                    buttonText = _context.getString(R.string.download_required_application);
                    // Missing keys read as 0. For example, downloadPercent 42,
                    // downloadedSoFarBytes 1536 and fileSizeBytes 3145728 give "42%" on the left
                    // and "1.5 KiB/3.0 MiB" on the right. The main button is hidden while the
                    // download runs.
                    int percent = table.optInt("downloadPercent");
                    progressLeft = percent + "%";
                    showProgress = true;
                    progressValue = percent;
                    progressRight = humanReadableByteCountBin(table.optLong("downloadedSoFarBytes")) + "/" + humanReadableByteCountBin(table.optLong("fileSizeBytes"));
                    hideMainButton = true;
                    break;

                case InstallDownloadedApp:
                    bodyText = table.optString("appName");
                    buttonText = _context.getString(R.string.install_required_app);
                    // Once "downloadStarted" is true the install button stays hidden, even though
                    // its text is still set.
                    hideMainButton = table.optBoolean("downloadStarted");
                    break;

                case Restore:
                    bodyText = _context.getString(R.string.restore_local);
                    buttonText = _context.getString(R.string.button_accept);
                    // Only the two restore types fill in a secondary label, so only their rows
                    // show the cancel button.
                    secondaryButtonText = _context.getString(R.string.cancel);
                    break;

                case AskPermissionsAndThenRestore:
                    bodyText = _context.getString(R.string.policy_enable_permission_backup_restore);
                    buttonText = _context.getString(R.string.button_accept);
                    secondaryButtonText = _context.getString(R.string.cancel);
                    break;

                case CreateShortcut:
                    bodyText = table.optString("mainText");
                    buttonText = _context.getString(R.string.create_shortcut);
                    // The icon is built from the same JSON by the shortcut helper and shown only
                    // for this type; the status column is cleared.
                    imgView.setImageBitmap(ShortcutHelper.createIcon(table, get_context()));

                    imgView.setVisibility(View.VISIBLE);
                    statusText = "";
                    break;

                case LockTaskApp:
                    bodyText = table.optString("mainText");
                    buttonText = table.optString("buttonText");
                    statusText = "";
                    break;

                case OpenApp:
                    bodyText = _context.getString(R.string.open_app);
                    buttonText = table.optString("appName");
                    break;

                case OWNERSHIP_IDENTIFY_MSISDN:
                    bodyText = _context.getString(R.string.ownership_identify_msisdn);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case APN_GPRS_ADD:
                    bodyText = _context.getString(R.string.new_gprs_point_was_added) + ": " + table.optString("name", "N/A");
                    break;
                case APN_WIFI_ADD:
                    bodyText = _context.getString(R.string.new_wifi_point_was_added);
                    break;
                case APN_RESTRICT_GPRS:
                    bodyText = _context.getString(R.string.gprs_network_is_restricted);
                    break;
                case APN_RESTRICT_WIFI:
                    bodyText = _context.getString(R.string.wifi_network_is_restricted);
                    break;
                case SomeMandatoryApnsWhereRemoved:
                    // getInt throws when "count" is missing, which drops the row to the fallback
                    // state. A count of 3 prints "3 " before the plural text, and 1 or 0 uses the
                    // single-item text.
                    int count = table.getInt("count");
                    bodyText = count > 1 ? count + " " + _context.getString(R.string.some_mandatory_apns_where_removed)
                            : _context.getString(R.string.some_mandatory_apns_where_removed_single);
                    buttonText = _context.getString(R.string.button_accept);
                    break;
                case DEFINE_NEW_PASSWORD:
                    bodyText = _context.getString(R.string.policy_change_passcode);
                    buttonText = _context.getString(R.string.policy_define_new_password);
                    break;
                case DEFINE_NEW_PASSWORD_PARENT:
                    bodyText = _context.getString(R.string.policy_change_passcode_parent);
                    buttonText = _context.getString(R.string.policy_define_new_password);
                    break;
                case START_DEVICE_ENCRYPTION:
                    bodyText = _context.getString(R.string.device_encryption_action);
                    buttonText = _context.getString(R.string.policy_start_device_encryption);
                    break;

                case BLUETOOTH_ENABLE:
                    bodyText = _context.getString(R.string.bluetooth_enable_action);
                    buttonText = _context.getString(R.string.policy_open_bluetooth);
                    break;

                case BLUETOOTH_DISABLE:
                    bodyText = _context.getString(R.string.bluetooth_disable_action);
                    buttonText = _context.getString(R.string.policy_open_bluetooth);
                    break;

                case BLUETOOTH_CANCEL_DISCOVERY:
                    bodyText = _context.getString(R.string.bluetooth_cancel_discovery_action);
                    buttonText = _context.getString(R.string.policy_open_bluetooth);
                    break;

                case BLUETOOTH_START_DISCOVERY:
                    bodyText = _context.getString(R.string.bluetooth_start_discovery_action);
                    buttonText = _context.getString(R.string.policy_open_bluetooth);
                    break;

                case MISSING_MANDATORY_APP:
                    bodyText = _context.getString(R.string.mandatory_app) + " (" + table.optString("app") + ")";
                    break;

                case PRESENT_BLACKLISTED_APP:
                    // the uninstall button is offered only while the app is still installed
                    if (isPackageExisted(table.optString("app"))) {
                        bodyText = _context.getString(R.string.blacklisted_app) + " (" + table.optString("app") + ").";
                        buttonText = _context.getString(R.string.policy_uninstall_app);
                    } else {
                        bodyText = _context.getString(R.string.blacklisted_app_ok) + " (" + table.optString("app") + ").";
                    }
                    break;

                case FREE_MEMORY_NEEDED:
                    bodyText = _context.getString(R.string.memory_needed);
                    break;

                case FREE_PHONE_MASS_MEMORY_NEEDED:
                    bodyText = _context.getString(R.string.mass_memory_needed);
                    break;

                case FREE_PHONE_FLASH_MEMORY_NEEDED:
                    bodyText = _context.getString(R.string.flash_memory_needed);
                    break;

                case FREE_EXTERNNAL_MEMORY_NEEDED:
                    bodyText = _context.getString(R.string.external_memory_needed);
                    break;

                case PlaySound:
                    bodyText = _context.getString(R.string.press_accept_button_to_stop_sound);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case CREATE_PROFILE:
                    bodyText = _context.getString(R.string.user_identification);
                    buttonText = _context.getString(R.string.button_accept);
                    break;

                case GetMicrosoftAuthenticatorDeviceId:
                    bodyText = table.optString("message");
                    buttonText = table.optString("buttonText");
                    break;

                case KnoxFOTA:
                    bodyText = "Start E-FOTA upgrade";
                    buttonText = _context.getString(R.string.button_continue);
                    break;

                case ESIM:
                    bodyText = "eSIM configuration";
                    buttonText = _context.getString(R.string.button_continue);
                    break;

                case OpenIntent:
                    bodyText = table.optString("title");
                    buttonText = table.optString("buttonText");
                    break;

                case UNKNOWN:
                    bodyText = "Unknown";
                    break;

                default:
                    break;
            }

            // A row with no button text hides the main button.
            if (buttonText != null) {
                buttonView.setText(buttonText);
                // The label is set even when the button is hidden, so a row that becomes visible
                // later already has its text.
                buttonView.setVisibility(hideMainButton ? View.GONE : View.VISIBLE);
            } else {
                buttonView.setVisibility(View.GONE);
            }

            String comment = table.optString("comment");

            // Comments of one character or none are ignored. For body "Install app" and comment
            // "Needed for mail" the result is "Install app. Needed for mail." because a period is
            // added on both sides when missing.
            if (comment.length() > 1) {

                if (!bodyText.endsWith(".")) {
                    bodyText = bodyText + ".";
                }
                bodyText = bodyText + " " + comment;

                if (!bodyText.endsWith(".")) {
                    bodyText = bodyText + ".";
                }
            }

            if (secondaryButtonText.length() > 0) {
                secondButtonView.setText(secondaryButtonText);
                secondButtonView.setVisibility(View.VISIBLE);
            } else {
                secondButtonView.setVisibility(View.GONE);
            }


            // Progress values are applied only when a percent was read. showProgress then shows or
            // hides the whole progress block, so other row types never show a stale bar.
            if (progressValue >= 0) {
                progressBarView.setProgress(progressValue);
                progressLeftView.setText(progressLeft);
                progressRightView.setText(progressRight);
            }
            int visibility = showProgress ? View.VISIBLE : View.GONE;
            progressLayoutView.setVisibility(visibility);

            // - set the data into UI
            bodyView.setText(bodyText);
            statusView.setText(statusText);


        } catch (Exception e) {
        }

        // The row is returned even after a failure, so the list keeps one view per position.
        return rowView;
    }

    /**
     * Handles the secondary (cancel) button. Only Restore and AskPermissionsAndThenRestore do
     * anything, passing the row's JSON to the backup helper's cancel. Any other type, a parse
     * error or a thrown error is ignored.
     */
    private void clickOnSecondary(JSONObject table) {
        if (table == null) {
            return;
        }
        try {
            Constants.PolicyType p = getPolicy(table);

            switch (p) {
                case Restore:
                case AskPermissionsAndThenRestore:

                    LegacyBackupHelper.cancel(table, _context);
                    break;
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Searches the installed applications for an exact package-name match. Any error while listing
     * counts as not installed.
     */
    private boolean isPackageExisted(String targetPackage) {
        try {
            PackageManager pm = _context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(targetPackage)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds every row from scratch from the current JSON; convertView is not used.
        JSONObject table = getItemObject(position);

        if (table != null) {
            return getNormalLayoutView(table);
        } else {
            // A null entry becomes an empty text row so the ListView still gets a view for that
            // position.
            final View rowView = new TextView(_context);
            ((TextView) rowView).setText("");
            return rowView;
        }
    }

    /**
     * Replaces the rows with the array's children and notifies the list. When the array prints the
     * same text as last time and no force is asked for, nothing changes. A null array skips that
     * comparison and always goes on to rebuild.
     */
    public synchronized void setItems(final JSONArray arrayJSON, boolean forceUpdateAnyCase) {

        if (arrayJSON != null) {
            final String result = arrayJSON.toString();

            // Comparing the printed JSON lets repeated refreshes with unchanged data skip
            // notifyDataSetChanged. A key order change or any value change counts as new data.
            if (StringHelper.equals(result, previous) && !forceUpdateAnyCase) {
                return;
            } else {
                setPrevious(result);

            }
        }

        Log.i(PoliciesAdapter.TAG, "Policies adapter: update");

        // The new rows are gathered into a separate list first and then swapped in while this
        // method holds the adapter's lock.
        final ArrayList<JSONObject> jsonItems = new ArrayList<>();

        int count = JS.count(arrayJSON);

        for (int i = 0; i < count; i++) {
            jsonItems.add(JS.child(arrayJSON, i));
        }

        // - clear current data

        list.clear();

        // - set new data

        list.addAll(jsonItems);

        // - notify

        this.notifyDataSetChanged();
    }

    // - utilities

    private synchronized int getItemCount() {
        return list.size();
    }

    /**
     * A position outside the list gives an empty JSONObject instead of an exception. That object
     * has no "type", so getPolicy returns UNKNOWN and the row shows "Unknown" with no button.
     */
    private synchronized JSONObject getItemObject(int position) {
        try {
            return list.get(position);
        } catch (Throwable ex) {
            return new JSONObject();
        }
    }

    /**
     * Position-based entry point that runs the same action as pressing the row's main button.
     */
    public void clickOnItem(int position) {
        clickOn(getItemObject(position));
    }

    /**
     * Opens the system uninstall dialog for the package after informing the shortcut helper. When
     * the target is this client itself, its device admin is deactivated first, because Android
     * refuses to uninstall an active device admin app; a failure to deactivate is ignored.
     */
    private void uninstallApplication(String packageName) throws SecurityException {

        try {
            if (packageName.equals("com.norvivel.mdm.android.client")) {
                MDMDeviceAdmin admin = new MDMDeviceAdmin(_context);
                admin.deactivate();
            }
        } catch (Exception ex) {
            // maybe we had no deactivation at all
        }

        ShortcutHelper.onApplicationUninstalled(packageName);

        // ACTION_DELETE with a "package:" URI only asks the user; the uninstall happens only if
        // they confirm.
        Intent uninstallAppIntent = new Intent(Intent.ACTION_DELETE);
        uninstallAppIntent.setData(Uri.parse("package:" + packageName));
        _context.startActivity(uninstallAppIntent);
    }

    /**
     * Streams an APK file into a PackageInstaller session under the entry name "package". Offset 0
     * with length -1 tells the session that the size is not known in advance.
     */
    private void addApkToInstallSession(Activity context, String apkFilePath, final PackageInstaller.Session session)
            throws IOException {
        OutputStream packageInSession = session.openWrite("package", 0, -1);
        FileInputStream is = new FileInputStream(apkFilePath);

        // The file is copied in 16 KiB chunks until read returns -1 at end of file. Only the n
        // bytes read each time are written, so a short final chunk is copied exactly.
        byte[] buffer = new byte[16384];
        while (true) {
            int n = is.read(buffer);
            if (n < 0) {
                break;
            }
            packageInSession.write(buffer, 0, n);
        }
    }

    /**
     * Runs the action for one row by its policy type, usually starting an activity or settings
     * screen and updating the encrypted store. Any exception is logged and stops that action.
     * Afterwards the policy notification is removed when no policies are left; the branches that
     * return early skip that check.
     */
    private void clickOn(JSONObject table) {
        if (table == null) {
            return;
        }

        // Shared encrypted store holding the "Notifications" collection, addressed by "_id", and
        // the user-command list, addressed by "key"; most actions below remove or rewrite their
        // own record in it.
        ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();

        try {
            Constants.PolicyType p = getPolicy(table);

            AppLog.i(TAG, "executing " + p);

            switch (p) {
                // The flag is cleared first, then a broadcast with a fixed action is sent to a
                // single fixed package asking it to start a firmware update.
                case KnoxFOTA: {
                    PolicyHelper.setPolicy(Constants.PolicyType.KnoxFOTA, false);
                    Intent intent = new Intent("com.samsung.android.knox.intent.action.UPDATE_FIRMWARE");
                    intent.setPackage("com.samsung.android.knox.efota");
                    _context.sendBroadcast(intent);
                }
                break;

                case ActivateSafe: {
                    // The license activation runs only when the stored activation mode is exactly
                    // 3. A missing key reads as 0 and opens the compatibility layer's activation
                    // screen instead.
                    if (MDM.DB().getLong(Constants.Keys.KnoxActivationMode.name(), 0) == 3L) {
                        KnoxLicense.activate(_context);
                    } else {
                        KnoxCompatibilityLayer.showSafeActivation(_context);
                    }
                }
                break;

                case ESIM: {
                    // The notification record is deleted before the helper runs, so it is gone
                    // even if the helper fails.
                    instance.removeById("Notifications", table.optLong("_id"));
                    EsimHelper.UI_onContinue(_context, table);
                }
                break;

                case CreateShortcut: {
                    // The command is removed from the list before the shortcut is created.
                    instance.removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), table.optString("key"));
                    ShortcutHelper.create(table, get_context());
                }
                break;
                case ExecuteService: {
                    instance.removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), table.optString("key"));

                    // setPermissionGrantState needs this app to be device or profile owner;
                    // otherwise it throws SecurityException. That is caught at the end, and the
                    // command, already removed above, is never started.
                    ComponentName name = new ComponentName(_context, MDMDeviceAdminReceiver.class);

                    final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) _context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                    devicePolicyManager.setPermissionGrantState(name, table.optString("packageName"), Manifest.permission.WRITE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

                    Intent intent = new Intent();

                    intent.setComponent(new ComponentName(table.optString("packageName"), table.optString("className")));
                    Log.i(TAG, "component:" + intent.getComponent().toString());
                    intent.setAction(table.optString("action"));
                    // A missing "payload" object throws JSONException here, so this action needs a
                    // payload even though optString tolerates the other keys.
                    String payload = table.getJSONObject("payload").toString();
                    // The payload JSON goes as UTF-8, then Base64 with DEFAULT flags, which adds
                    // line breaks; "{}" becomes "e30=" followed by a newline.
                    intent.putExtra(table.optString("field"), new String(Base64.encode(payload.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8));

                    _context.startActivity(intent);

                    // After the command is removed from storage, the list is refreshed on the UI
                    // thread.
                    updateUI();
                }
                break;

                case ExecuteIntent: {
                    instance.removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), table.optString("key"));

                    String intentName = table.optString("intentName");


                    // "intentName" sets the initial action, and a present "action" then replaces
                    // it. A "field" key makes "payload" mandatory, encoded the same way as in
                    // ExecuteService.
                    Intent intent = new Intent(intentName);
                    if (table.has("action"))
                        intent.setAction(table.optString("action"));
                    if (table.has("field")) {
                        String payload = table.getJSONObject("payload").toString();
                        intent.putExtra(table.optString("field"), new String(Base64.encode(payload.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8));
                    }
                    if (table.has("uri")) {
                        String uri = table.getString("uri");
                        intent.setData(Uri.parse(uri));
                    }
                    // setFlags replaces any flags already on the intent with the stored integer.
                    if (table.has("flags")) {
                        int flags = table.getInt("flags");
                        intent.setFlags(flags);
                    }

                    _context.startActivity(intent);
                    updateUI();
                }
                break;
                case GetMicrosoftAuthenticatorDeviceId: {
                    new MS_Graph(this, table).run();
                }
                break;

                case InstallAplication: {
                    // A source starting with "market:" opens the store listing for "packageName"
                    // and remembers that package on the activity. Any other source is treated as a
                    // local file path and installed from there.
                    String source = table.optString("source", "");
                    AppLog.i(TAG, "source:" + source);
                    if (source.startsWith("market:")) {
                        _context.setLastPackageName(table.optString("packageName"));
                        try {
                            _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + table.optString("packageName"))));
                        } catch (ActivityNotFoundException anfe) {
                            // When no app handles the market: scheme, the same listing is opened
                            // as a web page instead.
                            _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + table.optString("packageName"))));
                        }
                    } else
                        AppManager.installExternalApk(_context, new File(source), "--", _context);
                }
                break;

                case OpenApp: {
                    AppLog.i(TAG, "CONTENT:" + table);
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launcher activity. The command is removed either way. Only the failure
                    // branch refreshes the list, and the success branch returns before the final
                    // notification check.
                    Intent intent = _context.getPackageManager().getLaunchIntentForPackage(table.optString("packageName"));
                    instance.removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), table.optString("key"));
                    if (intent != null) {
                        AppLog.i(TAG, "Intent exists");
                        _context.startActivity(intent);
                        return;
                    } else {
                        AppLog.w(TAG, "Intent does not exist");

                        updateUI();
                    }
                }
                break;

                case LockTaskApp: {
                    instance.removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), table.optString("key"));

                    // Lock task mode is requested only on API 28 and later; earlier versions start
                    // the app normally. The launch intent from the package manager already carries
                    // FLAG_ACTIVITY_NEW_TASK, which starting from the application context
                    // requires.
                    ActivityOptions activityOptions = ActivityOptions.makeBasic();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activityOptions.setLockTaskEnabled(true);
                    }

                    Intent startIntent = ApplicationContext.getContext().getPackageManager().getLaunchIntentForPackage(table.optString("packageName"));
                    if (startIntent != null) {
                        AppLog.w(TAG, "Starting intent of:" + table.optString("packageName"));
                        ApplicationContext.getContext().startActivity(startIntent, activityOptions.toBundle());
                    } else {
                        AppLog.w(TAG, "intent not found");
                    }
                }
                break;

                case DownloadApp: {
                    // The row's type is rewritten to DownloadAppInProgress and saved back under
                    // the same key, so the next rebuild shows the progress layout. The download
                    // scheduler is then started for that key.
                    table.put("type", "DownloadAppInProgress");
                    instance.safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), table.optString("key"), table.toString(), 0);
                    PeriodicScheduler.kickAppDownload(table.optString("key"));
                }
                break;

                case OpenIntent: {
                    OpenIntentHelper.run(_context, table);
                    instance.removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), table.optString("key"));
                    updateUI();
                }
                break;

                case InstallDownloadedApp: {
                    // The record is marked processed and saved before installing. If
                    // "downloadFile" is missing, getString throws after that save and no install
                    // starts.
                    table.put("processed", true);
                    instance.safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), table.optString("key"), table.toString(), 0);
                    AppManager.installExternalApk(_context, new File(table.getString("downloadFile")), table.optString("key"), get_context());
                }
                break;

                case UninstallAplication: {
                    // Shares the uninstall path, including admin deactivation when the target is
                    // this client.
                    uninstallApplication(table.optString("packageName"));
                }
                break;


                // Both types only need acknowledging, so pressing the button deletes the
                // notification record by "_id".
                case SomeMandatoryApnsWhereRemoved:
                case PushDisplayNotification:
                    instance.removeById("Notifications", table.optLong("_id"));
                    break;

                case OWNERSHIP_IDENTIFY_MSISDN: {
                    // The notification id is handed over through a static field, so it must be set
                    // before the activity starts.
                    PhoneNumberConfirmationActivity.notificationId = table.optLong("_id");

                    Intent intent = new Intent(_context, PhoneNumberConfirmationActivity.class);
                    _context.startActivity(intent);
                }
                break;

                case AdminGranted: {
                    MDMDeviceAdmin.forceActivation(_context, ApplicationContext.getContext());
                    break;
                }

                case LocationPermissions: {
                    // Returns at once, so the final notification check is skipped for this type.
                    LocationPolicyManager.UI_onAcceptPolicy(_context);
                    return;
                }

                case CanRequestPackageInstalls: {
                    PolicyHelper.setPolicy(Constants.PolicyType.CanRequestPackageInstalls, false);
                    // Opens the unknown-app-sources screen for this app's own package. The flag is
                    // cleared first, and the result returns under REQUEST_CODE_INSTALL.
                    _context
                            .startActivityForResult(
                                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                            .setData(
                                                    Uri.parse(String.format("package:%s",
                                                            _context.getPackageName()))), REQUEST_CODE_INSTALL);
                    break;
                }

                case WriteExternalStoragePermission: {
                    Log.i(TAG, "Requesting permission [BEGIN]");
                    // The storage, phone-state, receive-SMS and read-SMS requests all use request
                    // code 103, so the result handler cannot tell them apart by code alone.
                    ActivityCompat.requestPermissions(_context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
                    Log.i(TAG, "Requesting permission [END]");
                    break;
                }

                case ReadPhoneStatePermission: {
                    ActivityCompat.requestPermissions(_context, new String[]{Manifest.permission.READ_PHONE_STATE}, 103);
                    break;
                }

                case ReceiveSMSPermission: {
                    ActivityCompat.requestPermissions(_context, new String[]{Manifest.permission.RECEIVE_SMS}, 103);
                    break;
                }

                case Restore: {
                    LegacyBackupHelper.restore(_context, table);
                    break;
                }

                case AskPermissionsAndThenRestore: {
                    LegacyBackupHelper.clickPolicy(_context, table);
                    break;
                }

                case ReadSMSPermission: {
                    ActivityCompat.requestPermissions(_context, new String[]{Manifest.permission.READ_SMS}, 103);
                    break;
                }

                // The flag is cleared, the current exemption state is logged, and the system
                // dialog that asks to ignore battery optimizations opens for this app.
                case BatteryOptimization: {
                    PolicyHelper.setPolicy(Constants.PolicyType.BatteryOptimization, false);
                    Intent intent = new Intent();
                    final PowerManager pwrm = (PowerManager) this.get_context().getSystemService(Context.POWER_SERVICE);
                    Log.i(TAG, "igonring:" + pwrm.isIgnoringBatteryOptimizations(this.get_context().getPackageName()));
                    final String packageName = this.get_context().getPackageName();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    Log.i(TAG, "Sending request " + packageName);
                    this.get_context().startActivity(intent);
                    break;
                }

                // Opens the same dialog as above but for a result under code 105, and leaves the
                // policy flag unchanged.
                case RemoveBatteryOptimization: {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + ApplicationContext.getContext().getPackageName()));
                    _context.startActivityForResult(intent, 105);
                }
                break;

                case WriteSettings: {
                    // The flag is cleared before the helper opens the write-settings screen with
                    // request code 111.
                    PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
                    PolicyHelper.requestWriteSettings(_context, 111);
                    break;
                }

                case AllowOverlay: {
                    PolicyHelper.setPolicy(Constants.PolicyType.AllowOverlay, false);
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + _context.getApplicationContext().getPackageName()));
                    _context.startActivity(intent);
                    break;
                }

                // All four Bluetooth tasks open the same Bluetooth settings screen; the user
                // performs the change there.
                case BLUETOOTH_CANCEL_DISCOVERY:
                case BLUETOOTH_DISABLE:
                case BLUETOOTH_ENABLE:
                case BLUETOOTH_START_DISCOVERY: {
                    Intent intentBluetooth = new Intent();
                    intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    _context.startActivity(intentBluetooth);
                    break;
                }

                case PRESENT_BLACKLISTED_APP: {
                    // The package comes from "app", the same key used when the row was drawn.
                    uninstallApplication(table.optString("app"));
                    break;
                }

                case START_DEVICE_ENCRYPTION: {
                    Intent intentEncrypt = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
                    // The encryption screen returns its result under request code 2.
                    _context.startActivityForResult(intentEncrypt, 2);
                    break;
                }

                case DEFINE_NEW_PASSWORD: {
                    Intent intentEncrypt = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    _context.startActivity(intentEncrypt);
                    // Returns right after opening the password screen, so the final notification
                    // check is skipped.
                    return;
                }

                case DEFINE_NEW_PASSWORD_PARENT: {
                    Intent intentEncrypt = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
                    _context.startActivity(intentEncrypt);
                    return;
                }

                case RequestHuaweiProtectedApp: {
                    PolicyHelper.setPolicy(Constants.PolicyType.RequestHuaweiProtectedApp, false);
                    HuaweiDoze.askUser(_context);
                    break;
                }

                case PlaySound: {
                    // Stops the sound through the sound helper; the row itself stays in the list.
                    SoundHelper.acceptClicked();
                    Log.d(TAG, "### Stopping Sound with service");
                    break;
                }

                case CREATE_PROFILE: {
                    // The profile parameters come from the store, not from the row. If they are
                    // absent, an exception aborts the action and is logged, and
                    // CreateProfileActivity is not started.
                    String params = instance.getString(Constants.Keys.CreateProfilePolicy.toString(), null);

                    if (params == null) {
                        throw new Exception("INVALID PARAMETERS");
                    }
                    Intent intent = new Intent(_context.getApplicationContext(), CreateProfileActivity.class);
                    intent.putExtra("params", params);
                    _context.startActivity(intent);
                    break;
                }
            }

        } catch (Exception ex) {
            // Every failure in the switch ends here. The action stops, and the notification check
            // below still runs.
            AppLog.e(TAG, ex.getMessage(), ex);
        }

        // Once no policies remain, the policy notification is removed.
        if (PolicyHelper.getCount() == 0) {
            PolicyHelper.removeNotification();
        }
    }

    /**
     * Deletes one notification record by "_id" and removes the policy notification if no policies
     * remain; this is the same check that ends clickOn.
     */
    private void removeThis(JSONObject table, ThreadSafeEncryptedNoSQLStorage instance) {
        instance.removeById("Notifications", table.optLong("_id"));
        if (PolicyHelper.getCount() == 0) {
            PolicyHelper.removeNotification();
        }
    }

    /**
     * Posts the refresh to the UI thread and asks the activity to update its items with force set,
     * because clicks and helpers may run off the main thread.
     */
    public void updateUI() {
        _context.runOnUiThread(() -> _context.updateItems(true));
    }

    @Override
    public void onClick(View view) {

        // The tag set in getNormalLayoutView carries the row's JSON, so a click needs no position
        // lookup.
        JSONObject table = (JSONObject) view.getTag();

        clickOn(table);
    }

    public String getPrevious() {
        return this.previous;
    }

    /**
     * Setting the text to one that no JSONArray prints, such as "", makes the next non-null
     * setItems call rebuild even without the force flag.
     */
    public void setPrevious(String code) {
        previous = code;
    }
}
