/*
 * Settings screen of the device-management client, built from a preference XML resource whose
 * entries are looked up by key and wired to click and change listeners. Most actions don't act
 * directly: they set or clear flags on the MDMWrapper singleton or queue user requests through
 * UserRequestHelper, then log a notice and show a toast. While the activity is resumed, a Handler
 * loop reruns updateScreen every 500 ms. Each run recomputes enabled, checked and summary states
 * from the connection flag, the disable bitmask, the backup settings, the encryption status and
 * stored flags. Device details are gathered on a background thread and posted back to the UI
 * thread, and kiosk activation or deactivation is gated behind a lock-code dialog.
 */
package com.norvivel.mdm.android.client.ui.preferences;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.android.app.VersionInfo;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.KioskHelper;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.ui.MessageBox;
import com.norvivel.mdm.android.client.base.ui.MessageConfirmationBox;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.media.SoundService;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.thirdparty.samsung.knox.KnoxHelper;
import com.norvivel.mdm.android.client.ui.ActivityDetails;
import com.norvivel.mdm.android.client.ui.ActivityHelper;
import com.norvivel.mdm.android.client.ui.AppStorageMainActivity;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.CreateSecurityCodeActivity;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.EnrollmentActivity;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.LocationPolicyManager;
import com.norvivel.mdm.android.client.ui.NFCWizard;
import com.norvivel.mdm.android.client.ui.PoliciesActivity;
import com.norvivel.mdm.android.client.ui.SecurityCodeChange;
import com.norvivel.mdm.android.client.ui.SecurityCodeDialog;
import com.norvivel.mdm.android.client.ui.UserLog;
import com.norvivel.mdm.android.client.ui.UserRequestHelper;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class PreferencesActivity extends PreferenceActivity {
    private static final String TAG = Constants.TAG_PREFFIX + "Preferences";
    /**
     * Value of the CONNECTED_SUCCESFULLY_FLAG flag, read in resumeClients. updateScreen treats a
     * value above zero as connected and gates reset, force connection, policies, security-code
     * change and backup launch on it.
     */
    private long connectedAt;
    /**
     * Online/pause checkbox, assigned in setListeners and re-checked on every updateScreen tick
     * from the pause and resume request flags.
     */
    private CheckBoxPreference online;
    private Preference resetData;
    private Preference activate;
    private Preference activateKiosk;
    private Preference deactivateKiosk;
    /**
     * The backup category. Its enabled state, set from the manual-backups flag, decides in
     * updateScreen whether the calendar, contacts and launch-backup entries can be used.
     */
    private Preference backups;
    /**
     * Root screen and kiosk category, looked up with the plain findPreference, so they stay null
     * if their keys are absent. handleKioskManager removes the category from this screen when the
     * kiosk cannot be managed.
     */
    PreferenceScreen preferenceScreen;
    PreferenceCategory kioskManagerPrefCategory;

    // Information
    Preference preference_device_name;
    Preference preference_serial_number;
    Preference preference_imei1;
    Preference preference_imei2;
    Preference preference_activation_url;
    /**
     * The two vendor entries get a summary only when fillDeviceData sees the matching manufacturer
     * prefix; otherwise they keep the summary from the XML.
     */
    private Preference preference_huawei_mdm;
    private Preference preference_samsung_mdm;


    /**
     * Asks for confirmation first. Only a Yes queues RESET_DATA, then shows a toast, opens
     * DefaultActivity and logs the request. Returning true marks the click as handled whether or
     * not the user confirms.
     */
    private final Preference.OnPreferenceClickListener onPreferenceResetDataClicked = preference -> {
        new MessageConfirmationBox() {
            @Override
            public void onYesClicked() {
                UserRequestHelper.add(PreferencesActivity.this, MDMServiceClient.UserRequests.RESET_DATA);
                AppToast.makeText(8, PreferencesActivity.this, getString(R.string.message_mdm_was_reset));
                Intent intent = new Intent(PreferencesActivity.this, DefaultActivity.class);
                startActivity(intent);
                UserLog.append(UserLog.Type.NOTICE, getString(R.string.message_mdm_reset_data_requested));
            }
        }.show(PreferencesActivity.this,
                getString(R.string.message_reset_data_confirmation));
        return true;
    };

    private final Preference.OnPreferenceClickListener onPreferenceActivateClicked = preference -> {
        startActivity(new Intent(PreferencesActivity.this, EnrollmentActivity.class));
        return true;
    };

    /**
     * The stored kiosk configuration is read only to be logged. The PIN dialog opens only when
     * KioskHelper has a lock code, and any exception is printed and swallowed.
     */
    private final Preference.OnPreferenceClickListener onPreferenceActivateKioskClicked = preference -> {
        String kioskConfiguration = MDMWrapper.getInstance().getDB()
                .getString(Constants.Keys.KioskConfiguration.toString(), "");
        try {
            Log.d(TAG, "Kiosk Configuration: " + kioskConfiguration);
            if (KioskHelper.getLockCode() != null) {
                showActivationPinDialog(PreferencesActivity.this, KioskHelper.getLockCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    };

    /**
     * Same gate as activation: without a lock code the click does nothing.
     */
    private final Preference.OnPreferenceClickListener onPreferenceDeactivateClicked = preference -> {
        try {
            if (KioskHelper.getLockCode() != null) {
                showDeactivationPinDialog(PreferencesActivity.this, KioskHelper.getLockCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "### onPreferenceDeactivateClicked: Error: " + e.getMessage());
        }
        return true;
    };

    private final Preference.OnPreferenceClickListener onPreferenceNFCClicked = preference -> {
        startActivity(new Intent(PreferencesActivity.this, NFCWizard.class));
        return true;
    };

    private final Preference.OnPreferenceClickListener onPreferencePolicyClicked = preference -> {
        startActivity(new Intent(PreferencesActivity.this, PoliciesActivity.class));
        return true;
    };

    /**
     * Stops SoundService through the application context and clears the LOST_MODE flag. Returning
     * false on an exception tells the framework the click was not handled.
     */
    private final Preference.OnPreferenceClickListener onPreferenceStopSoundClicked = preference -> {
        try {
            Intent svc = new Intent(ApplicationContext.getContext(), SoundService.class);
            ApplicationContext.getContext().stopService(svc);
            Log.d(TAG, "### Stopping Sound with service");

            MDMWrapper.getInstance().removeFlag(MDMServiceClient.UserRequests.LOST_MODE.toString());
            return true;
        } catch (Exception e) {
            Log.d(TAG, "### Exception in onPreferenceStopSoundClicked: " + e.getMessage());
            return false;
        }
    };

    /**
     * Wraps onPreferenceClickSafe so any Throwable from it is reported through
     * AppLog.showUIException instead of escaping the click handler; the click counts as handled
     * either way.
     */
    private final Preference.OnPreferenceClickListener onPreferenceAppStorageClicked = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                onPreferenceClickSafe();
                return true;
            } catch (Throwable e) {
                AppLog.showUIException(TAG, e.getMessage(), e, PreferencesActivity.this);
                return true;
            }
        }

        public void onPreferenceClickSafe() {
            // When app storage is hidden, only a toast appears. When it is visible but the URL is
            // null, the click does nothing.
            if (!MDMWrapper.getInstance().getAppStorageVisibility()) {
                AppToast.makeText(9, PreferencesActivity.this.getApplicationContext(),
                        PreferencesActivity.this.getApplicationContext().getString(R.string.no_applications));

            } else {
                String appStorageNewXMLUrl = MDMWrapper.getInstance().getAppStorageNewXMLURL();
                if (appStorageNewXMLUrl != null) {
                    Intent intent = new Intent(PreferencesActivity.this, AppStorageMainActivity.class);
                    Bundle bundle = new Bundle();
                    // The URL travels as the "URL" string extra; the empty bundle added after it
                    // contributes no extras.
                    intent.putExtra("URL", appStorageNewXMLUrl);
                    intent.putExtras(bundle);
                    PreferencesActivity.this.startActivity(intent);
                }
            }
        }
    };

    /**
     * A client whose stored state is OFFLINE is first asked to go online, so SET_ONLINE_MODE is
     * queued ahead of FORCE_CONNECTION.
     */
    private final Preference.OnPreferenceClickListener onPreferenceForceConnectionClicked = preference -> {
        boolean offline = (MDMWrapper.getInstance().loadState() == MDMWrapper.HiddenState.OFFLINE);
        if (offline) {
            UserRequestHelper.add(PreferencesActivity.this, MDMServiceClient.UserRequests.SET_ONLINE_MODE);
        }

        UserRequestHelper.add(PreferencesActivity.this, MDMServiceClient.UserRequests.FORCE_CONNECTION);
        UserLog.append(UserLog.Type.NOTICE, getString(R.string.message_manual_force_connect));
        AppToast.makeText(10, PreferencesActivity.this, getString(R.string.message_forced_connection));
        return true;
    };

    private final Preference.OnPreferenceClickListener onPreferenceActivityDetails = preference -> {
        Intent intent = new Intent(PreferencesActivity.this, ActivityDetails.class);
        startActivity(intent);
        return true;
    };

    /**
     * newValue carries the checkbox's new state. Parsing its string form gives true only for
     * "true", ignoring case, so any other value stores false.
     */
    private final Preference.OnPreferenceChangeListener onPreferenceIncludeCalendarsSelected = (preference, newValue) -> {
        boolean startup_value = Boolean.parseBoolean(newValue.toString());
        MDMWrapper.getInstance().setIncludeCalendarsForBackup(startup_value);
        return true;
    };

    private final Preference.OnPreferenceChangeListener onPreferenceIncludeContactsSelected = (preference, newValue) -> {
        boolean startup_value = Boolean.parseBoolean(newValue.toString());
        MDMWrapper.getInstance().setIncludeContactsForBackup(startup_value);
        return true;
    };

    /**
     * Checking the box clears LOCATION_PRIVATE and unchecking sets it. This matches setListeners
     * and updateScreen, which show the box checked only while that flag reads negative.
     * LocationPolicyManager is then told that the user settings changed.
     */
    private final Preference.OnPreferenceChangeListener onPreferencePrivacyLocationSelected = (preference, newValue) -> {
        try {
            boolean startup_value = Boolean.parseBoolean(newValue.toString());
            if (startup_value) {
                MDMWrapper.getInstance().removeFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString());
            } else {
                MDMWrapper.getInstance().setFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString());
            }
            LocationPolicyManager.UI_OnUserSettingsChanged();
        } catch (Exception e) {
            trackUIException(e);
        }
        return true;
    };

    /**
     * Clears the opposing request's flag before queuing the new request, so updateScreen's
     * newest-request comparison cannot pick up a stale opposite request. Returning true lets the
     * checkbox keep its new state even when saving fails and the error box is shown.
     */
    private final Preference.OnPreferenceChangeListener onPreferenceOnlineSelected = (preference, newValue) -> {
        try {
            boolean startup_value = Boolean.parseBoolean(newValue.toString());
            if (startup_value) {
                MDMWrapper.getInstance().removeFlag(MDMServiceClient.UserRequests.SET_OFFLINE_MODE.toString());

                UserRequestHelper.add(PreferencesActivity.this, MDMServiceClient.UserRequests.SET_ONLINE_MODE);
                UserLog.append(UserLog.Type.NOTICE, getString(R.string.message_manual_set_online_mode));
            } else {
                MDMWrapper.getInstance().removeFlag(MDMServiceClient.UserRequests.SET_ONLINE_MODE.toString());
                UserRequestHelper.add(PreferencesActivity.this, MDMServiceClient.UserRequests.SET_OFFLINE_MODE);
                UserLog.append(UserLog.Type.NOTICE, getString(R.string.message_manual_set_offline_mode));
            }
        } catch (Exception e) {
            MessageBox.ShowError(PreferencesActivity.this, "MDMClient", getString(R.string.ui_preferences_error_failed_to_save_online_status));
        }
        return true;
    };

    /**
     * Passes the requested state to applyEncryption. The checkbox is disabled in setListeners and
     * is enabled again only by updateScreen, for the active and inactive encryption states.
     */
    private final Preference.OnPreferenceChangeListener onPreferenceEncryptionSelected = (preference, newValue) -> {
        try {
            boolean signalEncrypted = Boolean.parseBoolean(newValue.toString());
            MDMWrapper.getInstance().applyEncryption(PreferencesActivity.this, signalEncrypted);
        } catch (Exception e) {
            MessageBox.ShowError(PreferencesActivity.this, "MDMClient", getString(R.string.ui_preferences_error_failed_to_save_online_status));
        }
        return true;
    };

    /**
     * As with force connection, a client whose stored state is OFFLINE gets SET_ONLINE_MODE queued
     * before FORCE_BACKUP.
     */
    private final Preference.OnPreferenceClickListener onPreferenceLaunchBackupClicked = preference -> {
        boolean offline = (MDMWrapper.getInstance().loadState() == MDMWrapper.HiddenState.OFFLINE);
        if (offline) {
            UserRequestHelper.add(PreferencesActivity.this, MDMServiceClient.UserRequests.SET_ONLINE_MODE);
        }

        UserRequestHelper.add(PreferencesActivity.this, MDMServiceClient.UserRequests.FORCE_BACKUP);
        UserLog.append(UserLog.Type.NOTICE, getString(R.string.message_manual_set_online_mode));
        AppToast.makeText(11, PreferencesActivity.this, getString(R.string.message_forced_backup));
        return true;
    };

    /**
     * A missing securityCodeFirstTime entry reads as "0". CreateSecurityCodeActivity opens only
     * when that marker is not "2" and the stored code still equals the fixed value compared here;
     * otherwise SecurityCodeChange opens. For example, marker "0" with any other stored code leads
     * to SecurityCodeChange.
     */
    private final Preference.OnPreferenceClickListener onPreferenceChangeSecurityCodeClicked = preference -> {
        String secCodeFirstTime = MDMWrapper.getInstance().sharedStorage.getString("securityCodeFirstTime", "0");
        boolean iShoundMakeChange = (!secCodeFirstTime.equals("2") &&
                MDMWrapper.getInstance().getSecurityCode().equals("12345"));
        if (iShoundMakeChange) {
            startActivity(new Intent(PreferencesActivity.this, CreateSecurityCodeActivity.class));
        } else {
            startActivity(new Intent(PreferencesActivity.this, SecurityCodeChange.class));
        }
        return true;
    };
    /**
     * Created during construction on the activity's thread, so every tick of mUpdateTimeTask, and
     * with it updateScreen, runs on the main thread.
     */
    private final Handler mHandler = new Handler();
    private SecurityCodeDialog securityCode = null;
    /**
     * Runs one refresh and then reschedules itself 500 ms of uptime later, so the loop continues
     * until stopTimer removes the callback.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            PreferencesActivity.this.onLoop();
            long millis = SystemClock.uptimeMillis();
            PreferencesActivity.this.mHandler.postAtTime(this, millis + 500);
        }
    };
    /**
     * Nonzero while the refresh loop is scheduled; startTimer checks it so it never posts a second
     * copy of mUpdateTimeTask.
     */
    private long mStartTime = 0;

    /**
     * Every lookup uses findPreferenceWithException, so the first missing key aborts the rest of
     * the wiring and shows an error naming that key. Entries wired before that point keep their
     * listeners.
     */
    private void setListeners() {
        try {
            findPreferenceWithException(getString(R.string.key_preferences_activity_version)).
                    setOnPreferenceClickListener(clickedPreference -> {
                        // Requests the FCM registration token and shows a toast saying whether the
                        // request succeeded. Returning false leaves the click to default handling.
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                AppToast.makeText(12, PreferencesActivity.this, "PUSH FCM OK");
                            } else {
                                AppToast.makeText(12, PreferencesActivity.this, "PUSH FCM FAILED " + task.getException());
                            }
                        });
                        return false;
                    });

            Preference nameReferences = findPreferenceWithException(getString(R.string.key_preferences_activity_appname));
            // The install-mode toast is wired only in verbose builds.
            if (Release.VERBOSE) {
                nameReferences.setOnPreferenceClickListener(
                        (preference) -> {
                            // Device owner takes precedence over the work-profile check: a device
                            // owner shows "DO", a work profile "WP", and anything else "DA".
                            String managedProfileLength = AFWHelper.isWorkProfile(ApplicationContext.getContext()) ? "WP" : "DA";
                            if (AFWHelper.isDeviceOwner(ApplicationContext.getContext()))
                                managedProfileLength = "DO";
                            AppToast.makeText(13, PreferencesActivity.this,
                                    managedProfileLength + " @ " + ApplicationContext.getContext().getPackageName());
                            return false;
                        }
                );
            }

            backups = findPreferenceWithException(getString(R.string.key_preferences_category_backup));
            resetData = findPreferenceWithException(getString(R.string.key_preferences_activity_reset_data));
            resetData.setOnPreferenceClickListener(onPreferenceResetDataClicked);
            activate = findPreferenceWithException(getString(R.string.key_preferences_activity_activate));

            Preference privacyReferences = findPreferenceWithException(getString(R.string.key_preferences_legal_privacy));

            privacyReferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(PreferencesActivity.this, BrowserActivity.class);
                        startActivity(intent);
                    } catch (Throwable e) {
                        AppToast.makeText(1, PreferencesActivity.this, e.getMessage());
                    }
                    return true;
                }
            });

            // Looked up without the throwing helper, so these two fields stay null if the keys are
            // absent.
            preferenceScreen = (PreferenceScreen) findPreference("key_preferences_screen");
            kioskManagerPrefCategory = (PreferenceCategory) findPreference("key_manage_kiosk");
            activateKiosk = findPreferenceWithException(getString(R.string.key_preferences_activate_kiosk));
            deactivateKiosk = findPreferenceWithException(getString(R.string.key_preferences_deactivate_kiosk));
            activateKiosk.setOnPreferenceClickListener(onPreferenceActivateKioskClicked);
            deactivateKiosk.setOnPreferenceClickListener(onPreferenceDeactivateClicked);

            online = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_preferences_activity_online));
            findPreferenceWithException(getString(R.string.key_preferences_activity_activate)).
                    setOnPreferenceClickListener(onPreferenceActivateClicked);

            findPreferenceWithException(getString(R.string.key_preferences_activity_show_policies)).
                    setOnPreferenceClickListener(onPreferencePolicyClicked);

            findPreferenceWithException(getString(R.string.key_preferences_android_for_work_nfc)).
                    setOnPreferenceClickListener(onPreferenceNFCClicked);

            findPreferenceWithException(getString(R.string.key_preferences_activity_appstorage)).
                    setOnPreferenceClickListener(onPreferenceAppStorageClicked);

            findPreferenceWithException(getString(R.string.key_preferences_activity_connect)).
                    setOnPreferenceClickListener(onPreferenceForceConnectionClicked);

            // The online box starts checked unless the stored state is OFFLINE; updateScreen later
            // refines it from the pause and resume request flags.
            CheckBoxPreference onlinePref = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_preferences_activity_online));
            onlinePref.setChecked(MDMWrapper.getInstance().loadState() != MDMWrapper.HiddenState.OFFLINE);
            onlinePref.setOnPreferenceChangeListener(onPreferenceOnlineSelected);

            CheckBoxPreference locationPref = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_preferences_activity_update_location));
            // Checked means location is shared. This holds only while the LOCATION_PRIVATE flag
            // reads negative.
            locationPref.setChecked(MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString()) < 0);
            locationPref.setOnPreferenceChangeListener(onPreferencePrivacyLocationSelected);

            updateSecurityCodePrivacy();

            CheckBoxPreference encrPref = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_preferences_encryption));
            // Starts disabled; updateScreen enables it again only for the active and inactive
            // encryption states.
            encrPref.setEnabled(false);
            encrPref.setOnPreferenceChangeListener(onPreferenceEncryptionSelected);

            findPreferenceWithException(getString(R.string.key_preferences_activity_activity_details)).
                    setOnPreferenceClickListener(onPreferenceActivityDetails);

            CheckBoxPreference includeCalendarsInBackup = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_include_calendar_title));
            includeCalendarsInBackup.setChecked(MDMWrapper.getInstance().areCalendarsEnabledForBackup());
            includeCalendarsInBackup.setOnPreferenceChangeListener(onPreferenceIncludeCalendarsSelected);

            CheckBoxPreference includeContactsInBackup = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_include_contacts_title));
            includeContactsInBackup.setChecked(MDMWrapper.getInstance().areContactsEnabledForBackup());
            includeContactsInBackup.setOnPreferenceChangeListener(onPreferenceIncludeContactsSelected);

            findPreferenceWithException(getString(R.string.key_preferences_activity_privacy_change_sec_code)).
                    setOnPreferenceClickListener(onPreferenceChangeSecurityCodeClicked);

            findPreferenceWithException(getString(R.string.key_preferences_activity_lauch_backup)).
                    setOnPreferenceClickListener(onPreferenceLaunchBackupClicked);
            // The information entries are kept in fields because fillDeviceData fills their
            // summaries later from its background thread.
            preference_device_name = findPreferenceWithException("key_device_name");
            preference_serial_number = findPreferenceWithException("key_serial_no");
            preference_imei1 = findPreferenceWithException("key_imei1");
            preference_imei2 = findPreferenceWithException("key_imei2");
            preference_activation_url = findPreferenceWithException("key_server_url");
            preference_huawei_mdm = findPreferenceWithException(getString(R.string.key_preferences_extended_huawei));
            preference_samsung_mdm = findPreferenceWithException(getString(R.string.key_preferences_extended_samsung));

        } catch (Exception exception) {
            exception.printStackTrace();
            MessageBox.ShowError(PreferencesActivity.this, "MDMClient", getString(R.string.ui_preferences_error_preference_not_found) + exception.getMessage());
        }
    }

    /**
     * Posted to the UI thread because it changes the preference hierarchy. Both kiosk entries stay
     * only when there is a status, a non-empty lock code and one of the three known statuses. The
     * two activated statuses enable only Deactivate, "DeactivatedByAdmin" enables only Activate,
     * and every other case removes the whole kiosk category. Errors are logged and ignored.
     */
    public void handleKioskManager() {
        runOnUiThread(() -> {
            try {
                String kioskStatus = MDMWrapper.getInstance().getKioskStatus();
                String lockCode = KioskHelper.getLockCode();
                Log.d(TAG, "### KioskStatus: " + kioskStatus);
                Log.d(TAG, "### Kiosk Lock code: " + lockCode);

                if (kioskStatus != null && lockCode != null && !lockCode.isEmpty()) {

                    if (kioskStatus.equals("ActivatedByAdmin") || kioskStatus.equals("ActivatedFromUI")) {
                        deactivateKiosk.setEnabled(true);
                        activateKiosk.setEnabled(false);
                    } else if (kioskStatus.equals("DeactivatedByAdmin")) {
                        deactivateKiosk.setEnabled(false);
                        activateKiosk.setEnabled(true);
                    } else {
                        // If neither activate nor deactivate, remove
                        preferenceScreen.removePreference(kioskManagerPrefCategory);
                    }
                } else {
                    preferenceScreen.removePreference(kioskManagerPrefCategory);
                }
            } catch (Exception e) {
                Log.d("### Error", e.toString());
            }
        });

    }

    /**
     * Runs off the UI thread, started from onCreate, and touches preferences only inside the final
     * runOnUiThread block. If the application-info lookup or the ZIP open throws, the exception
     * leaves the method and no summary is set at all.
     */
    private void fillDeviceData() throws Throwable {
        MDMDeviceInfo mdmDeviceInfo = new MDMDeviceInfo(PreferencesActivity.this);

        // When the wrapper has no serial number, the stored enrollment JSON's request.serial is
        // used instead, if it is non-empty. Parse failures are only logged.
        String serialNumber = MDMWrapper.getSerialNumber();
        if (StringHelper.isEmpty(serialNumber)) {
            try {
                String json = MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString());
                if (json != null) {
                    JSONObject requestJSON = new JSONObject(json);
                    requestJSON = JS.doc(requestJSON, "request");
                    String loadedSerialNumber = JS.s(requestJSON, "serial");
                    if (loadedSerialNumber.length() > 0) serialNumber = loadedSerialNumber;
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        }

        String imei1 = "";
        String imei2 = "";

        // IMEIs are not read in a work profile, so both fall back to the not-available text there.
        // Each slot is read in its own try, so one failing slot does not lose the other.
        if (!AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
            try {
                imei1 = mdmDeviceInfo.getImeiBySlot(0);
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }

            try {
                imei2 = mdmDeviceInfo.getImeiBySlot(1);
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        }

        String storedActivationUrl = MDMWrapper.getInstance().getDB().getString(Constants.Keys.ActivationURL.toString(), "");

        String manufacturer = mdmDeviceInfo.getManufacturer();
        // Manufacturer and model are joined by a space and uppercased for display; for example
        // "acme" and "x1" give "ACME X1". The lowercase form drives the vendor checks below.
        String appName = manufacturer + " " + mdmDeviceInfo.getModelName();
        String deviceNameViewed = appName.toUpperCase();

        if (StringHelper.isEmpty(imei1))
            imei1 = getString(R.string.not_available);

        if (StringHelper.isEmpty(imei2))
            imei2 = getString(R.string.not_available);

        String annotationHuawei = null;
        String annotationSamsung = null;

        // Looks for the META-INF/HUAWEI.CER entry inside the app's own installed APK. The ZIP is
        // closed right after the lookup because only the entry's presence matters. With the entry
        // present, the summary reads available plus the SDK API version; a failure reading that
        // version turns it into unavailable with the error text.
        if ((appName.toLowerCase().startsWith("huawei"))) {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), 0);
            ZipFile zipObject = new ZipFile(ai.sourceDir);
            Log.i(TAG, ai.sourceDir);
            ZipEntry entry = zipObject.getEntry("META-INF/HUAWEI.CER");
            zipObject.close();

            try {
                if (entry != null) {
                    annotationHuawei = getString(R.string.available) + " (SDK " + VersionInfo.getApiVersion() + ")";
                } else {
                    Log.i(TAG, "file not found");
                }
            } catch (Throwable t) {
                annotationHuawei = getString(R.string.unavailable) + " ERR:" + t.getMessage();
            }
        }
        AppLog.i(TAG, "manufacturer:" + appName);
        // For a "samsung" prefix, the KNOX3 SDK version is formatted through
        // KnoxHelper.niceVersion. Any Throwable yields unavailable plus the error message.
        if (appName.toLowerCase().startsWith("samsung")) {
            try {
                String sdkVersion = KNOX3.getSDKVersion();
                AppLog.i(TAG, "sdkVersion:" + sdkVersion);
                annotationSamsung = getString(R.string.available) + " (SDK " + KnoxHelper.niceVersion("" + sdkVersion) + ")";
            } catch (Throwable e) {
                AppLog.e(TAG, e.getMessage(), e);
                annotationSamsung = getString(R.string.unavailable) + " ERR:" + e.getMessage();
            }
        }

        // Copies go into effectively final locals because the lambda passed to runOnUiThread can
        // capture only variables that are never reassigned.
        String serialNumberFinal = serialNumber;
        String imei1Final = imei1;
        String imei2Final = imei2;
        String annotationSamsungFinal = annotationSamsung;
        String annotationHuaweiFinal = annotationHuawei;
        runOnUiThread(() -> {
            try {
                preference_serial_number.setSummary(serialNumberFinal);
                preference_imei1.setSummary(imei1Final);
                preference_imei2.setSummary(imei2Final);
                preference_activation_url.setSummary(storedActivationUrl);
                preference_device_name.setSummary(deviceNameViewed);
                // A null annotation means that vendor check did not run, so that entry keeps its
                // existing summary.
                if (annotationSamsungFinal != null)
                    preference_samsung_mdm.setSummary(annotationSamsungFinal);
                if (annotationHuaweiFinal != null)
                    preference_huawei_mdm.setSummary(annotationHuaweiFinal);
            } catch (Throwable throwable) {
                AppLog.e(TAG, throwable.getMessage());
            }
        });
    }


    /**
     * Calls setEnabled only when the state actually changes, so the 500 ms refresh does not re-set
     * unchanged entries.
     */
    private void smartEnable(Preference pref, boolean state) {
        if (pref.isEnabled() != state) {
            pref.setEnabled(state);
        }
    }

    /**
     * The stored setting is a "0" or "1" string under the PreferencesSendSecurityCode name. A
     * missing entry reads as "0", which means unchecked, and any value other than "0" counts as
     * checked. The listener writes "1" or "0" back through sharedStorage.
     */
    private void updateSecurityCodePrivacy() throws Exception {
        String key = SharedStorageUID.Names.PreferencesSendSecurityCode.toString();
        CheckBoxPreference pref = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_preferences_priv_sec_code));
        boolean can_send_sec_code_in_info = !MDMWrapper.getInstance().getDB().getString(key, "0").equals("0");
        pref.setChecked(can_send_sec_code_in_info);

        pref.setOnPreferenceChangeListener((changedPref, input) -> {
            try {
                boolean startup_value = Boolean.parseBoolean(input.toString());

                MDMWrapper.getInstance().sharedStorage.putString(key, startup_value ? "1" : "0");
            } catch (Exception e) {
                trackUIException(e);
            }
            return true;
        });
    }

    /*--- Generic UI exception-catch handler ---*/
    private void trackUIException(Exception exception) {
        // Only prints the stack trace; the calling listeners still return true, so the user's
        // change stays on screen.
        exception.printStackTrace();
    }

    /**
     * One tick of the refresh loop started by startTimer.
     */
    private void onLoop() {
        updateScreen();
    }

    /**
     * Recomputes every entry's state from current wrapper data. An exception, such as a missing
     * key, is logged as a warning and skips the remaining updates for that tick only.
     */
    private void updateScreen() {

        try {
            if (Release.VERBOSE) {
                try {
                    int sdkVersion = getPackageManager().
                            getPackageInfo(getPackageName(), 0).
                            applicationInfo.targetSdkVersion;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            // Manual backups are allowed only when the flags value is exactly 1. The backups
            // category's resulting enabled state then picks the branch below.
            boolean manualBackupsAllowed = (MDMWrapper.getInstance().getManualBackupsFlags() == 1);
            smartEnable(backups, manualBackupsAllowed);

            boolean isAppStorageAvailable = MDMWrapper.getInstance().getAppStorageVisibility();

            Preference pref = findPreferenceWithException(getString(R.string.key_preferences_activity_appstorage));
            pref.setEnabled(isAppStorageAvailable);

            boolean incluedSMS = false;
            boolean includeCalendars = MDMWrapper.getInstance().areCalendarsEnabledForBackup();
            boolean includeContacts = MDMWrapper.getInstance().areContactsEnabledForBackup();

            if (backups.isEnabled()) {
                CheckBoxPreference preference = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_include_calendar_title));
                preference.setChecked(includeCalendars);
                preference.setEnabled(true);

                preference = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_include_contacts_title));
                preference.setChecked(includeContacts);
                preference.setEnabled(true);

                pref = findPreferenceWithException(getString(R.string.key_preferences_activity_lauch_backup));
                // Launch backup needs at least one included item and a successful connection. For
                // example, contacts on, calendars off and connectedAt 1 give an enabled entry with
                // an empty summary; connectedAt 0 gives a disabled entry with the no-items
                // summary.
                if ((incluedSMS || includeCalendars || includeContacts) && connectedAt > 0) {
                    pref.setEnabled(true);
                    pref.setSummary("");
                } else {
                    pref.setSummary(getString(R.string.no_items_selected));
                    pref.setEnabled(false);
                }

            } else {
                ((CheckBoxPreference) findPreferenceWithException(getString(R.string.key_include_calendar_title))).setEnabled(false);
                ((CheckBoxPreference) findPreferenceWithException(getString(R.string.key_include_contacts_title))).setEnabled(false);
                pref = findPreferenceWithException(getString(R.string.key_preferences_activity_lauch_backup));
                pref.setEnabled(false);
            }

            // Each feature has its own bit in the disable mask. For example, a mask of 0x28 sets
            // 0x20 and 0x08, so reset is disabled and the online box stays enabled only while
            // connectedAt is 0. Bit 0x01 is clear in that mask, so enrolment depends only on
            // AFWHelper.isNormalDevice.
            int disableFlags = MDMWrapper.getInstance().getDisabledFlags();

            // 0x20: reset data disabled
            boolean allow_reset = (connectedAt > 0 && ((disableFlags & 0x20) == 0));
            // Reset needs both a successful connection and bit 0x20 clear.
            smartEnable(resetData, allow_reset);

            // 0x01: enrollment disabled
            boolean can_enroll = ((disableFlags & 1) == 0 &&
                    AFWHelper.isNormalDevice(this));

            // Enrolment needs no connection: bit 0x01 clear and a device AFWHelper reports as
            // normal are enough.
            smartEnable(activate, can_enroll);

            // 0x08: pausing disabled
            boolean paused_always = connectedAt == 0 || ((disableFlags & 8) == 0);
            // Before any successful connection the pause toggle is usable whatever the mask says;
            // once connected, it needs bit 0x08 clear.
            smartEnable(online, paused_always);
            // Starts from the stored OFFLINE state; the explicit user requests below override it.
            boolean paused_now = (MDMWrapper.getInstance().loadState() == MDMWrapper.HiddenState.OFFLINE);

            long pausedByUserAt = MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.SET_OFFLINE_MODE.toString());
            long workingByUserAt = MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.SET_ONLINE_MODE.toString());
            long locationPrivateAt = MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString());

            // The most recent user request wins
            if (pausedByUserAt > 0 && workingByUserAt > 0) {
                // The larger flag value wins. For example, paused at 2000 and resumed at 1500
                // gives paused, so the online box is unchecked. If neither flag is above zero, the
                // stored state stands.
                paused_now = (pausedByUserAt > workingByUserAt);
            } else if (workingByUserAt > 0) {
                paused_now = false;
            } else if (pausedByUserAt > 0) {
                paused_now = true;
            }

            this.online.setChecked(!paused_now);
            CheckBoxPreference preferenceCheck = (CheckBoxPreference) findPreferenceWithException(getString(R.string.key_preferences_encryption));
            // ACTIVE and INACTIVE enable the box so the user can toggle it. ACTIVATING shows it
            // checked but locked. UNSUPPORTED and DEVICE_ADMIN_NOT_GRANTED both show the no-admin
            // summary, unchecked and disabled. Any other value leaves the box unchanged.
            switch (MDMWrapper.getInstance().getDeviceEncryptionStatus()) {
                case ENCRYPTION_STATUS_UNSUPPORTED: {
                    preferenceCheck.setSummary(getString(R.string.encryption_no_admin));
                    preferenceCheck.setChecked(false);
                    preferenceCheck.setEnabled(false);
                }
                break;
                case ENCRYPTION_STATUS_DEVICE_ADMIN_NOT_GRANTED: {
                    preferenceCheck.setSummary(getString(R.string.encryption_no_admin));
                    preferenceCheck.setChecked(false);
                    preferenceCheck.setEnabled(false);
                }
                break;
                case ENCRYPTION_STATUS_ACTIVE: {
                    preferenceCheck.setSummary(getString(R.string.encryption_active));
                    preferenceCheck.setChecked(true);
                    preferenceCheck.setEnabled(true);
                }
                break;
                case ENCRYPTION_STATUS_ACTIVATING: {
                    preferenceCheck.setSummary(getString(R.string.encryption_activating));
                    preferenceCheck.setChecked(true);
                    preferenceCheck.setEnabled(false);
                }
                break;
                case ENCRYPTION_STATUS_INACTIVE: {
                    preferenceCheck.setSummary(getString(R.string.encryption_inactive));
                    preferenceCheck.setChecked(false);
                    preferenceCheck.setEnabled(true);
                }
                break;
            }

            // Uses the nullable lookup, so a missing location entry is skipped rather than
            // aborting the tick.
            CheckBoxPreference pref_private_location = (CheckBoxPreference) findPreference(getString(R.string.key_preferences_activity_update_location));
            if (pref_private_location != null) {
                pref_private_location.setChecked(locationPrivateAt < 0);
                pref_private_location.setEnabled(true);
                pref_private_location.setSummary(getString(R.string.preferences_activity_update_location_summary));
            }

            findPreferenceWithException(getString(R.string.key_preferences_activity_privacy_change_sec_code)).
                    setEnabled(connectedAt > 0);

            // Policies open only after a successful connection and when PolicyHelper reports at
            // least one policy.
            boolean availablePolicies = PolicyHelper.getCount() > 0;
            findPreferenceWithException(getString(R.string.key_preferences_activity_show_policies)).
                    setEnabled(connectedAt > 0 && availablePolicies);

            // The work-profile entry is enabled only when an NFC provisioning payload has been
            // stored under AFW_NFC_Provisioning.
            String nfcMessage = MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_NFC_Provisioning.toString(), null);
            pref = findPreferenceWithException(getString(R.string.key_preferences_android_for_work));
            boolean isAFWEnabled = (nfcMessage != null);
            pref.setEnabled(isAFWEnabled);

            findPreferenceWithException(getString(R.string.key_preferences_activity_connect)).
                    setEnabled(connectedAt > 0);

        } catch (Exception exception) {
            AppLog.w(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * addPreferencesFromResource must come first, since every later lookup searches the inflated
     * hierarchy. resumeClients runs before updateScreen so that connectedAt is set when the first
     * refresh gates entries on it. Device data is gathered on a separate thread so the IMEI,
     * package and SDK lookups stay off the UI thread.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_activity);

        resumeClients();

        setListeners();
        updateScreen();

        Thread thread = new Thread(() -> {
            try {
                fillDeviceData();
            } catch (Throwable throwable) {
                AppLog.e(TAG, throwable.getMessage());
            }
        });
        thread.start();

        try {
            handleKioskManager();
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
        }
        try {
            // The action bar background changes only for one build identifier, compared ignoring
            // case. getActionBar can return null, and the catch absorbs that as a warning.
            if (Release.MDM_POST_PARAMTER_ID.equalsIgnoreCase("o2mdm")) {
                ActionBar actionBar = this.getActionBar();
                Drawable color = ContextCompat.getDrawable(this, R.color.top_bar_dark);
                actionBar.setBackgroundDrawable(color);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
        }
    }

    /**
     * Creates the security-code dialog only once, but rereads connectedAt on every call, so a
     * connection made while the screen was away is seen on resume.
     */
    private void resumeClients() {
        if (securityCode == null) securityCode = new SecurityCodeDialog(PreferencesActivity.this);
        connectedAt = MDMWrapper.getInstance().getFlag("CONNECTED_SUCCESFULLY_FLAG");
    }

    /**
     * Restarts the 500 ms loop, rereads the connection flag and refreshes right away rather than
     * waiting for the first tick.
     */
    @Override
    protected final void onResume() {
        super.onResume();

        try {
            startTimer();

            resumeClients();

            updateScreen();

        } catch (Exception exception) {
            MDMLogger.writeException(PreferencesActivity.this, "MDMClient", "Failed to resume main screen = ", exception);
        } catch (Throwable throwable) {
            MDMLogger.writeWarning("MDMClient", "Throwable catched at onResume:" + throwable.getMessage());
        }
    }

    /**
     * Stops the refresh loop so no ticks run while paused. The pause is passed on to the
     * security-code dialog only if it is showing.
     */
    @Override
    protected final void onPause() {
        super.onPause();

        try {
            stopTimer();

            if ((this.securityCode != null) && (this.securityCode.isLaunched())) {
                this.securityCode.onPause();
            }


        } catch (Exception exception) {
            MDMLogger.writeException(PreferencesActivity.this, "MDMClient", "Failed to onPause main screen = ", exception);
        } catch (Throwable throwable) {
            MDMLogger.writeWarning("MDMClient", "Throwable onPause at onResume:" + throwable.getMessage());
        }
    }

    /**
     * Turns a missing key into an Exception whose message is the key, which setListeners appends
     * to its error box.
     */
    private Preference findPreferenceWithException(String identifier) throws Exception {
        Preference pref = findPreference(identifier);
        if (pref == null) {
            throw new Exception(identifier);
        }
        return pref;
    }

    /**
     * Stores the new code under changed_security_code before queuing CHANGE_SECURITY_CODE, then
     * logs a notice.
     */
    public final void changeSecurityCode(String data) {
        MDMWrapper.storeString(ApplicationContext.getContext(), "changed_security_code", data);
        UserRequestHelper.add(PreferencesActivity.this, MDMServiceClient.UserRequests.CHANGE_SECURITY_CODE);

        UserLog.append(UserLog.Type.NOTICE, getString(R.string.message_security_code_changed));
    }

    /**
     * Exact, case-sensitive comparison. A null stored code never matches, and a null input never
     * matches a non-null code.
     */
    public final boolean matchesSecurityCode(String deviceSecurityCodeUserInput) {
        String currentSecurityCode = MDMWrapper.getInstance().getSecurityCode();
        MDMWrapper.getInstance().trace("current=" + currentSecurityCode);

        boolean isMatched = (currentSecurityCode != null && currentSecurityCode.equals(deviceSecurityCodeUserInput));

        return isMatched;
    }

    /**
     * Back goes to the default screen through ActivityHelper instead of the framework's default
     * finish.
     */
    @Override
    public final void onBackPressed() {
        ActivityHelper.goToDefault(PreferencesActivity.this);
    }

    /**
     * Resetting mStartTime lets the next startTimer schedule the loop again.
     */
    private void stopTimer() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mStartTime = 0;
    }

    /**
     * Only the first call after a stop schedules a tick. For example, two onResume calls without
     * an onPause post the task once, because mStartTime is already set. The removeCallbacks before
     * posting keeps just one pending copy.
     */
    private void startTimer() {

        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();

            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 500);
        }
    }

    /**
     * The entered text must equal the lock code exactly. On a match, kiosk activation runs on a
     * new thread after a wait toast, and the framework dismisses the dialog after the positive
     * click. On a mismatch, a codes-do-not-match toast appears and the dialog is dismissed.
     */
    private void showActivationPinDialog(Context context, String value) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("LOCKCODE");
        LayoutInflater inflater = LayoutInflater.from(context);
        View viewInput = inflater.inflate(R.layout.lockcode_popup, null);
        EditText editTextLockcode = (EditText) viewInput.findViewById(R.id.editTextLockCode);
        alertDialog.setView(viewInput);
        alertDialog.setPositiveButton("ACTIVATE",
                (dialog, which) -> {
                    if (editTextLockcode.getText().toString().equals(value)) {
                        Thread kioskActivator = new Thread(() -> {
                            try {
                                AppToast.makeText(8,
                                        PreferencesActivity.this,
                                        "Activating Kiosk. Please wait");
                                KioskHelper.activateKioskByAdmin();
                            } catch (Exception p_exception) {
                                p_exception.printStackTrace();
                            }
                        });
                        kioskActivator.start();
                    } else {
                        Toast.makeText(context, getString(R.string.codes_not_match), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

        alertDialog.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Same exact lock-code check as activation. After KioskHelper.deactivateKioskByAdmin returns
     * on the background thread, moveTaskToBack sends this task behind the others.
     */
    private void showDeactivationPinDialog(Context context, String value) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("LOCKCODE");
        LayoutInflater inflater = LayoutInflater.from(context);
        View viewInput = inflater.inflate(R.layout.lockcode_popup, null);
        EditText editTextLockcode = (EditText) viewInput.findViewById(R.id.editTextLockCode);
        alertDialog.setView(viewInput);
        alertDialog.setPositiveButton("Deactivate",
                (dialog, which) -> {
                    if (editTextLockcode.getText().toString().equals(value)) {
                        Thread kioskActivator = new Thread(() -> {
                            try {
                                KioskHelper.deactivateKioskByAdmin();
                                moveTaskToBack(true);
                            } catch (Exception deactivateException) {
                                deactivateException.printStackTrace();
                            }
                        });
                        kioskActivator.start();
                    } else {
                        Toast.makeText(context, getString(R.string.codes_not_match), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

        alertDialog.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Encryption status codes matched against getDeviceEncryptionStatus in the switch in
     * updateScreen.
     */
    private static final int ENCRYPTION_STATUS_UNSUPPORTED = 1;
    private static final int ENCRYPTION_STATUS_ACTIVE = 2;
    private static final int ENCRYPTION_STATUS_ACTIVATING = 3;
    private static final int ENCRYPTION_STATUS_INACTIVE = 4;
    private static final int ENCRYPTION_STATUS_DEVICE_ADMIN_NOT_GRANTED = 5;

}
