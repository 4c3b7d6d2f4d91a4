package com.norvivel.mdm.android.client.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.ConnectionTest;
import com.norvivel.mdm.android.client.DevicePolicyShadow;
import com.norvivel.mdm.android.client.EnrolmentTest;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.XmlParseShadow;
import com.norvivel.mdm.android.client.firebase.FirebaseIntentMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEuiccManager;

import java.nio.file.Files;
import java.time.Duration;

import stubs.server.ManagementServerStandIn;

/**
 * The pending-actions list (PoliciesActivity) as a user meets it: enrolled by QR against the server stand-in, the server
 * asks for actions, the list is opened from the main screen and its rows are tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class PendingActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServerStandIn server;
    private Activity main;

    @Before
    public void enrol() throws Exception {
        server = EnrolmentTest.server();
        main = ConnectionTest.enrol(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the main screen's Connect button; the connection runs what was queued. */
    private void connect() throws Exception {
        ConnectionTest.connects(() -> ConnectionTest.gridButton(main, "Connect").performClick());
    }

    /** Queues the fragment of the server's answer and connects. */
    private void connect(String fragment) throws Exception {
        Files.writeString(EnrolmentTest.dir.resolve("queue/50-item.xml"), fragment);
        connect();
    }

    /** Queues a document of one action for the named payload ("afw", "generic-mdm"), as the server pushes one. */
    private static void document(String payload, String pkg, String function, String parameters) throws Exception {
        EnrolmentTest.queueDocument(21, payload, "{\"actions\":[{\"package\":\"" + pkg + "\",\"function\":\"" + function
                + "\",\"parameters\":" + parameters + "}]}");
    }

    /** The list, opened with the main screen's Notifications button. */
    private Activity open() {
        ConnectionTest.gridButton(main, "Notifications").performClick();
        Activity list = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(PoliciesActivity.class, list.getClass());
        return list;
    }

    /** The button of the row whose text starts with the given one, once the list has refreshed; null: no such row. */
    private static View row(Activity list, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView rows = list.findViewById(R.id.policies_actions);
        for (int i = 0; i < rows.getCount(); i++) {
            rows.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rows.getChildAt(i - rows.getFirstVisiblePosition());
            if (((TextView) row.findViewById(R.id.textview_left)).getText().toString().startsWith(text)) {
                return row.findViewById(R.id.btn1);
            }
        }
        return null;
    }

    private static void tap(Activity list, String text) {
        View button = row(list, text);
        assertNotNull("no row " + text, button);
        button.performClick();
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void screenTimeoutFromTheServerIsAppliedInSecondsOnceTheUserAllowsWritingSettings() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        document("afw", "afw.basic.functions", "setTimeoutInSeconds", "{\"seconds\":120}");
        connect();
        Activity list = open();
        tap(list, list.getString(R.string.policy_enable_write_settings));
        IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    @Config(shadows = {XmlParseShadow.class, DevicePolicyShadow.class})
    public void batteryOptimisationRowStaysUntilTheUserAllowsIt() throws Exception {
        document("afw", "afw.basic.functions", "clearDeviceOwnerApp", "{}");
        connect();
        Activity list = open();
        String text = list.getString(R.string.antidoze_not_confirm_warning);
        for (boolean allowed : new boolean[]{false, true}) {
            tap(list, text);
            IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
            assertEquals(105, request.requestCode);
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), allowed);
            shadowOf(list).receiveResult(request.intent, allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            assertEquals(allowed, row(list, text) == null);
        }
    }

    @Test
    public void multiUserOwnershipAsksForThePhoneNumberAndSendsItToTheServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("214070000000001");
        connect("<ownership>3</ownership>");
        Activity list = open();
        tap(list, list.getString(R.string.ownership_identify_msisdn));
        Activity confirm = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(PhoneNumberConfirmationActivity.class, confirm.getClass());
        ((EditText) confirm.findViewById(R.id.edit_phone)).setText("+34600111222");
        confirm.findViewById(R.id.b_continue).performClick();
        EnrolmentTest.until(() -> EnrolmentTest.received().stream().anyMatch(r -> r.contains("service.php")
                && r.contains("\"action\":\"sendSms\"") && r.contains("+34600111222")));
    }

    /** Plays the eUICC service: the download needs the user's consent, asked for through the download callback. */
    @Implements(EuiccManager.class)
    public static class ConsentAskingEuiccManager extends ShadowEuiccManager {
        static PendingIntent consent;

        @Implementation
        protected void downloadSubscription(DownloadableSubscription subscription, boolean switchAfterDownload,
                                            PendingIntent callback) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            consent = PendingIntent.getActivity(app, 0, new Intent("android.telephony.euicc.action.RESOLVE_ERROR"),
                    PendingIntent.FLAG_IMMUTABLE);
            callback.send(app, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR,
                    new Intent().putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_RESOLUTION_INTENT, consent));
        }
    }

    @Test
    @Config(shadows = {XmlParseShadow.class, ConsentAskingEuiccManager.class})
    public void esimRowOpensTheSystemsConsentScreen() throws Exception {
        document("afw", "esim", "download", "{\"activationCode\":\"LPA:1$smdp.example$CODE\"}");
        connect();
        Activity list = open();
        tap(list, "eSIM configuration");
        IntentSenderRequest request = shadowOf(list).getLastIntentSenderRequest();
        assertEquals(ConsentAskingEuiccManager.consent.getIntentSender(), request.intentSender);
        assertNull(row(list, "eSIM configuration"));
    }

    /** Queues the server's request that the user identifies, answered at the server's service.php. */
    private void identify() throws Exception {
        document("generic-mdm", "PolicyManagement", "userMustIdentifyClient", "{\"post_url\":\"https://127.0.0.1:"
                + server.port() + "/mdm/mobile/service.php\",\"Authorization\":\"token\"}");
    }

    private static void push(String text) {
        Robolectric.buildService(FirebaseIntentMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("server").addData("body", text).addData("type", "PushDisplayNotification").build());
    }

    @Test
    public void displayNotificationsLeaveOtherRowsAndShowOnceUntilAccepted() throws Exception {
        identify();
        connect();
        for (int i = 0; i < 2; i++) {
            push("Meeting at ten");
            EnrolmentTest.runWork("connection-loop");
        }
        Activity list = open();
        assertNotNull(row(list, list.getString(R.string.user_identification)));
        tap(list, "Meeting at ten");
        assertNull(row(list, "Meeting at ten"));
        assertNotNull(row(list, list.getString(R.string.user_identification)));
    }

    @Test
    public void permissionRowStaysWhenDeniedAndGoesWhenAllowed() throws Exception {
        Activity list = open();
        String text = list.getString(R.string.policy_enable_permission_read_phone_state);
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        for (boolean allowed : new boolean[]{false, true}) {
            tap(list, text);
            PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
            assertArrayEquals(phone, request.requestedPermissions);
            if (allowed) {
                shadowOf(app).grantPermissions(phone);
            }
            list.onRequestPermissionsResult(request.requestCode, phone,
                    new int[]{allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            assertEquals(allowed, row(list, text) == null);
        }
    }

    @Test
    public void appToInstallOpensTheStoreAndOnceInstalledItsOpenRowStartsIt() throws Exception {
        String pkg = "com.example.notes";
        document("generic-mdm", "ThirdPartyApp", "promptOpenApp", "{\"appTitle\":\"Notes\",\"packageName\":\"" + pkg + "\"}");
        connect("<fc id=\"31\" op=\"10\" d=\"market://details?id=" + pkg + "\"/>");
        Activity list = open();
        tap(list, pkg);
        assertEquals("market://details?id=" + pkg, shadowOf(app).getNextStartedActivity().getDataString());

        ComponentName notes = new ComponentName(pkg, pkg + ".Main");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(notes, launcher);
        connect();
        assertNull(row(list, pkg));
        assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("engine.php") && r.contains("fconf=31:0\n")));

        tap(list, list.getString(R.string.open_app));
        assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(row(list, list.getString(R.string.open_app)));
    }

    @Test
    public void identifyRowNeedsAPasswordThenAssignsTheDeviceAtTheServer() throws Exception {
        identify();
        connect();
        Activity list = open();
        tap(list, list.getString(R.string.user_identification));
        Activity form = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(CreateProfileActivity.class, form.getClass());
        EditText password = form.findViewById(R.id.edit_password);
        ((EditText) form.findViewById(R.id.edit_username)).setText("ann");
        form.findViewById(R.id.b_continue).performClick();
        assertEquals("Password is required", String.valueOf(password.getError()));
        password.setText("secret");
        form.findViewById(R.id.b_continue).performClick();
        EnrolmentTest.until(form::isFinishing);
        assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("service.php")
                && r.contains("\"action\":\"assignDevice\"") && r.contains("\"userName\":\"ann\"")));
        assertNull(row(list, list.getString(R.string.user_identification)));
    }
}
