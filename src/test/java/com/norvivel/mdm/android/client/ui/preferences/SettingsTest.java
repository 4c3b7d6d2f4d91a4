package com.norvivel.mdm.android.client.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.ConnectionTest;
import com.norvivel.mdm.android.client.EnrolmentTest;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.XmlParseShadow;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import stubs.server.ManagementServerStandIn;

/**
 * The Settings screen of an enrolled client, opened from the main screen and used by taps on its rows and dialogs,
 * and the main screen's self-service button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServerStandIn server;
    private Activity main;

    @Before
    public void startServer() throws Exception {
        server = EnrolmentTest.server();
    }

    /** Enrols through the QR path with what is queued (file name, then its elements) and lets the first connection run. */
    private void enrol(String... queued) throws Exception {
        for (int i = 0; i + 1 < queued.length; i += 2) {
            Files.writeString(EnrolmentTest.dir.resolve("queue/" + queued[i]), queued[i + 1]);
        }
        main = ConnectionTest.enrol(server);
    }

    /** Opens Settings by the main screen's button. */
    private PreferencesActivity settings() {
        ConnectionTest.gridButton(main, "Settings").performClick();
        return (PreferencesActivity) AppStartTest.follow(shadowOf(app).getNextStartedActivity());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the enabled row showing that text, as a user does, and lets the screen's 500 ms refresh run. */
    private static void tap(ListView list, String text) {
        assertTrue(text + " is disabled", enabled(list, text));
        int i = shadowOf(list).findIndexOfItemContainingText(text);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Whether the row showing that text is enabled (a disabled one is greyed and ignores taps). */
    private static boolean enabled(ListView list, String text) {
        shadowOf(list).populateItems();
        int i = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue("no row " + text, i >= 0);
        return ((Preference) list.getItemAtPosition(i)).isEnabled();
    }

    /** Taps "Connect now" and waits for the connection it asks for; returns what the client sent. */
    private static String connectNow(PreferencesActivity settings) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        int before = EnrolmentTest.received().size();
        tap(settings.getListView(), "Connect now");
        EnrolmentTest.until(() -> EnrolmentTest.received().stream().skip(before).anyMatch(r -> r.contains("engine.php")));
        EnrolmentTest.runWork("connection-loop");
        return EnrolmentTest.received().stream().skip(before).filter(r -> r.contains("engine.php")).findFirst().get();
    }

    /** Types into the lock-code dialog the tap opened and taps its first button. */
    private static void lockCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextLockCode)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backUpNowAsksForABackupOfTheIncludedData() throws Exception {
        enrol("10-backup.xml", "<enablemanualbackup>1</enablemanualbackup>");
        PreferencesActivity settings = settings();
        tap(settings.getListView(), "Backup");
        ListView rows = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        tap(rows, "Include calendars");
        tap(rows, "Include contacts");
        assertFalse(enabled(rows, "Back up now"));
        assertEquals("Nothing selected", settings.findPreference(settings.getString(R.string.key_preferences_activity_lauch_backup)).getSummary());
        tap(rows, "Include contacts");
        tap(rows, "Back up now");
        assertEquals("A backup was requested.", ShadowToast.getTextOfLatestToast());
        EnrolmentTest.until(() -> EnrolmentTest.received().stream().anyMatch(r -> r.contains("br_operation=backup\n") && r.contains("br_data=contacts\n")));
    }

    @Test
    public void onlineUntickedPausesTheClientAndTickedAgainResumesIt() throws Exception {
        enrol();
        PreferencesActivity settings = settings();
        MDMWrapper client = MDMWrapper.getInstance();
        CheckBoxPreference online = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.key_preferences_activity_online));
        tap(settings.getListView(), "Online");
        // The screen's next refresh shows the pause; until then a tap would pause again.
        EnrolmentTest.until(() -> client.loadState() == MDMWrapper.HiddenState.OFFLINE && !online.isChecked());
        tap(settings.getListView(), "Online");
        EnrolmentTest.until(() -> client.loadState() == MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
    }

    @Test
    public void securityCodeIsCreatedThenChangedOnlyWithTheRightCurrentCode() throws Exception {
        enrol();
        PreferencesActivity settings = settings();
        tap(settings.getListView(), "Change the security code");
        Activity create = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        ((EditText) create.findViewById(R.id.edit_password1)).setText("13579");
        ((EditText) create.findViewById(R.id.edit_password2)).setText("13579");
        create.findViewById(R.id.b_continue).performClick();
        assertTrue(create.isFinishing());
        tap(settings.getListView(), "Change the security code");
        Activity change = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        EditText current = change.findViewById(R.id.edit_p1);
        current.setText("99999");
        ((EditText) change.findViewById(R.id.edit_p2)).setText("24680");
        ((EditText) change.findViewById(R.id.edit_password1)).setText("24680");
        change.findViewById(R.id.b_continue).performClick();
        assertEquals("The current security code is wrong.", String.valueOf(current.getError()));
        EnrolmentTest.until(() -> change.findViewById(R.id.b_continue).isEnabled());
        current.setText("13579");
        change.findViewById(R.id.b_continue).performClick();
        assertTrue(change.isFinishing());
        assertEquals("24680", MDMWrapper.getInstance().getSecurityCode());
    }

    @Test
    public void locationBoxSharesTheLocationOrKeepsItPrivate() throws Exception {
        enrol();
        PreferencesActivity settings = settings();
        tap(settings.getListView(), "Location");
        assertTrue(connectNow(settings).contains("\"isPrivateMode\":false"));
        tap(settings.getListView(), "Location");
        assertTrue(connectNow(settings).contains("\"isPrivateMode\":true"));
    }

    @Test
    public void encryptionBoxAsksTheSystemToEncryptAndToDecrypt() throws Exception {
        enrol();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        PreferencesActivity settings = settings();
        assertTrue(enabled(settings.getListView(), "Encryption is off"));
        tap(settings.getListView(), "Encryption");
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(settings.getListView(), "Encryption is on");
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void resetDataAsksFirstAndThenClearsTheConnectionState() throws Exception {
        enrol();
        PreferencesActivity settings = settings();
        tap(settings.getListView(), "Reset data");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(settings.getListView(), "Reset data");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The client data was reset.", ShadowToast.getTextOfLatestToast());
        assertEquals(DefaultActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        EnrolmentTest.until(() -> MDMWrapper.getInstance().getFlag("CONNECTED_SUCCESFULLY_FLAG") < 0);
        assertFalse(enabled(settings().getListView(), "Reset data"));
    }

    @Test
    public void kioskIsDeactivatedAndActivatedWithTheLockCodeOnly() throws Exception {
        // The kiosk the server set up (its app download is not part of this job).
        EnrolmentTest.queueDocument(31, "/sdcard/kiosk-activation.json", "{\"kioskLockCode\":\"2468\",\"kioskPackage\":\"com.example.kiosk\"}");
        enrol();
        EnrolmentTest.until(() -> MDMWrapper.getInstance().getKioskStatus() != null);
        PreferencesActivity settings = settings();
        assertFalse(enabled(settings.getListView(), "Activate kiosk"));
        tap(settings.getListView(), "Deactivate kiosk");
        lockCode("1111");
        assertEquals("The codes do not match.", ShadowToast.getTextOfLatestToast());
        tap(settings.getListView(), "Deactivate kiosk");
        lockCode("2468");
        EnrolmentTest.until(() -> "DeactivatedByAdmin".equals(MDMWrapper.getInstance().getKioskStatus()));
        settings = settings();
        assertFalse(enabled(settings.getListView(), "Deactivate kiosk"));
        tap(settings.getListView(), "Activate kiosk");
        lockCode("2468");
        EnrolmentTest.until(() -> "ActivatedByAdmin".equals(MDMWrapper.getInstance().getKioskStatus()));
    }

    @Test
    public void privacyPolicyOpensThePolicyPage() throws Exception {
        enrol();
        PreferencesActivity settings = settings();
        tap(settings.getListView(), "Privacy policy");
        Activity page = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        assertEquals("https://mdm.example/privacypolicy.html?locale=" + Locale.getDefault().toLanguageTag(),
                shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void selfServiceButtonOpensTheServersPortal() throws Exception {
        enrol("10-ssp.xml", "<ssp_enabled>1</ssp_enabled>");
        main = AppStartTest.follow(new Intent(app, DefaultActivity.class));
        ConnectionTest.gridButton(main, "Self service").performClick();
        Intent portal = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://127.0.0.1:" + server.port() + "/mdm/ssp/", portal.getDataString());
    }
}
