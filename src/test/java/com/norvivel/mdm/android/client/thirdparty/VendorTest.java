package com.norvivel.mdm.android.client.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.ConnectionTest;
import com.norvivel.mdm.android.client.EnrolmentTest;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.XmlParseShadow;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.samsung.android.knox.custom.CustomDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.server.ManagementServerStandIn;

/**
 * The vendor paths of an enrolled Samsung device (Build.MANUFACTURER set, so the code picks them), driven by the
 * documents the server pushes: the Knox licence, which the licence check refuses, FOTA, attestations, Exchange,
 * kiosk widgets and roaming.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class VendorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServerStandIn server;
    private Activity main;

    @Before
    public void samsung() {
        ShadowBuild.setManufacturer("samsung");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** One action of a document, as the server writes it. */
    private static String action(int ref, String pkg, String function, String parameters) {
        return "{\"ref\":\"" + ref + "\",\"package\":\"" + pkg + "\",\"function\":\"" + function + "\",\"parameters\":" + parameters + "}";
    }

    /** Enrols; the first connection gets the documents (name, then its actions), each pushed as the server pushes one. */
    private void enrolWith(String... documents) throws Exception {
        server = EnrolmentTest.server();
        for (int i = 0; i < documents.length; i += 2) {
            EnrolmentTest.queueDocument(20 + i, documents[i], "{\"actions\":[" + documents[i + 1] + "]}");
        }
        main = ConnectionTest.enrol(server);
    }

    /** What the device sent in its last connection. */
    private static String lastConnection() throws Exception {
        List<String> got = EnrolmentTest.received();
        got.removeIf(r -> !r.contains("engine.php"));
        return got.get(got.size() - 1);
    }

    /** The main button of the pending-actions row that shows that text. */
    private static View rowButton(Activity policies, String text) {
        ListView list = policies.findViewById(R.id.policies_actions);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.textview_left)).getText())) {
                return list.getChildAt(i).findViewById(R.id.btn1);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void licenceActivationEndsRefusedAndTheFotaRowAsksForTheUpdate() throws Exception {
        enrolWith("samsung-mdm", action(1, "EnterpriseLicenseModel", "activateLicenseAsync", "{\"key\":\"SAFE-KEY\",\"knoxLicense\":\"KNOX-KEY\"}")
                + "," + action(2, "EnterpriseLicenseModel", "reactivateLicense", "{\"key\":\"SAFE-KEY\"}")
                + "," + action(3, "FOTA", "requestUpdate", "{\"enable\":true}"));
        ConnectionTest.gridButton(main, "Notifications").performClick();
        Activity policies = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        rowButton(policies, app.getString(R.string.explain_why_needs_mdm_safe)).performClick();
        Activity licence = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        // The reactivated SAFE key was handed over and refused as a key (an empty one is refused with 101).
        assertTrue(AppStartTest.show(licence).contains("The licence could not be activated (error 102)."));
        licence.findViewById(R.id.b_continue).performClick();
        EnrolmentTest.until(() -> lastConnection().contains("extended_mdm_lib=SAFE4_LicenseActivationUnsupported\n"));
        assertTrue(lastConnection().contains("knox_state=ErrorActivatingLicense\n"));
        rowButton(policies, "Start E-FOTA upgrade").performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals("com.samsung.android.knox.intent.action.UPDATE_FIRMWARE", update.getAction());
        assertEquals("com.samsung.android.knox.efota", update.getPackage());
    }

    @Test
    public void attestationsReportTheirFailureToTheServer() throws Exception {
        enrolWith("samsung-mdm", action(1, "android.app.enterprise.SecurityPolicy", "startAttestation", "{\"nonce\":\"n-1\",\"AtsId\":\"a-1\"}"),
                "afw", action(1, "afw.basic.functions", "startPlayIntegrityAttestation", "{\"nonce\":\"n-2\"}")
                        + "," + action(2, "afw.basic.functions", "startSafetyNetAttestation", "{\"nonce\":\"n-3\",\"apiKey\":\"k\"}")
                        + "," + action(3, "afw.basic.functions", "startSafetyNetAttestation", "{\"nonce\":\"n-3\",\"apiKey\":\"k\",\"skipVersionTest\":true}"));
        EnrolmentTest.until(() -> String.join("", EnrolmentTest.received()).contains("safetynet_attestation_status"));
        String got = String.join("\n", EnrolmentTest.received());
        assertTrue(got, got.contains("content={\"action_results\":[{\"ref\":\"1\",\"status\":\"failure\",\"errorCode\":410018,"));
        assertTrue(got.contains("\"play_integrity_attestation_status\":\"Error7_PlayIntegrityGeneric\""));
        // No Play services on this host: the version test asks for them (410024 without the manifest's version).
        assertTrue(got.contains("{\"ref\":\"2\",\"status\":\"failure\",\"errorCode\":410018,\"message\":\"Prompt user to update Google Play services.\"}"));
        assertTrue(got.contains("\"safetynet_attestation_status\":\"Error4_SafetyNetApiException\""));
        EnrolmentTest.until(() -> lastConnection().contains("attestation_status=KnoxUnsupported\n"));
    }

    @Test
    public void exchangeAccountIsCreatedWithItsDataSyncs() throws Exception {
        String account = "\"easUser\":\"ana\",\"easDomain\":\"corp\",\"activeSyncHost\":\"mail.example.org\"";
        enrolWith("samsung-mdm", action(1, "android.app.enterprise.ExchangeAccountPolicy", "addNewAccount",
                        "{" + account + ",\"emailAddress\":\"ana@example.org\",\"serverAddress\":\"mail.example.org\",\"serverPassword\":\"pw\"}")
                + "," + action(2, "android.app.enterprise.ExchangeAccountPolicy", "setDataSyncs",
                        "{" + account + ",\"syncCalendar\":true,\"syncContacts\":false,\"syncTasks\":true,\"syncNotes\":true}")
                + "," + action(3, "android.app.enterprise.ExchangeAccountPolicy", "setDataSyncs",
                        "{\"easUser\":\"bob\",\"easDomain\":\"corp\",\"activeSyncHost\":\"mail.example.org\",\"syncCalendar\":true}"));
        String got = String.join("\n", EnrolmentTest.received());
        assertTrue(got, got.contains("content={\"action_results\":[{\"ref\":\"1\",\"value\":\"id:1\",\"status\":\"success\"},"
                + "{\"ref\":\"2\",\"status\":\"success\"},{\"ref\":\"3\",\"status\":\"failure\",\"errorCode\":410020,"));
        // Knox tells of the account it created; the client keeps its id and connects.
        long before = EnrolmentTest.received().stream().filter(r -> r.contains("engine.php")).count();
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.STATUS", "success")
                .putExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS", "ana@example.org")
                .putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", 1L));
        EnrolmentTest.until(() -> EnrolmentTest.received().stream().filter(r -> r.contains("engine.php")).count() > before);
        // Its data syncs as set: calendar, notes and tasks on, contacts off (left out).
        assertTrue(lastConnection().contains("\"accounts\":[{\"mEmailAddress\":\"ana@example.org\",\"mEmailNotificationVibrateAlways\":false,"
                + "\"mId\":1,\"mIsDefault\":false,\"mSyncCalendar\":1,\"mSyncNotes\":1,\"mSyncTasks\":1}]"));
    }

    @Test
    public void kioskRemovesOnlyTheNamedWidget() throws Exception {
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("org.example.clock", "org.example.clock.ClockWidget");
        clock.configure = new ComponentName("org.example.clock", "org.example.clock.ClockSettings");
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(clock);
        enrolWith("samsung-mdm", action(1, "android.app.enterprise.kioskmode.KioskMode", "removeWidget",
                "{\"package\":\"org.example.notes\",\"provider\":\"org.example.notes.NotesWidget\"}"));
        // The stand-in keeps the widgets removed through it.
        String widgets = ReflectionHelpers.getField(CustomDeviceManager.getInstance().getSystemManager(), "removedWidgets").toString();
        assertTrue(widgets, widgets.contains("org.example.notes/org.example.notes.NotesWidget") && !widgets.contains("org.example.clock"));
    }

    @Test
    public void aRoamingSetterIsAppliedAndAuditedAsDone() throws Exception {
        enrolWith("samsung-mdm", action(1, "android.app.enterprise.RoamingPolicy", "setRoamingData", "{\"enable\":false}")
                + "," + action(2, "android.app.enterprise.RoamingPolicy", "isRoamingDataEnabled", "{}"));
        assertTrue(String.join("\n", EnrolmentTest.received()).contains("{\"ref\":\"2\",\"value\":\"false\",\"status\":\"success\"}"));
        assertTrue(Files.readAllLines(app.getFileStreamPath("mdm_client.log").toPath()).stream()
                .anyMatch(l -> l.contains("AUDITLOG # ServerCommand Info OK ") && l.contains("RoamingPolicy.setRoamingData")));
    }

    /** An older build of this client (6.9.05 against 6.17.01) that the server sends to install is not handed to Knox. */
    @Test
    public void anOlderBuildOfThisClientIsNotInstalledOverIt() throws Exception {
        enrolWith();
        // A profile owner installs through Knox; a device owner would install through the package installer.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(null);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(MDMDeviceAdminReceiver.getComponentName(app));
        File apk = new File(Environment.getExternalStorageDirectory(), "client.apk");
        Files.write(apk.toPath(), new byte[]{1});
        PackageInfo older = new PackageInfo();
        older.packageName = app.getPackageName();
        older.versionName = "6.9.05";
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), older);
        Files.writeString(EnrolmentTest.dir.resolve("queue/30-files.xml"), "<fc id=\"31\" op=\"10\" d=\"M:\\client.apk\"/>");
        ConnectionTest.connects(() -> ConnectionTest.gridButton(main, "Connect").performClick());
        assertTrue(lastConnection().contains("fconf=31:0\n"));
        List<?> installs = ReflectionHelpers.getField(KNOX3.enterprise().getApplicationPolicy(), "installRequests");
        assertEquals(List.of(), installs);
    }
}
