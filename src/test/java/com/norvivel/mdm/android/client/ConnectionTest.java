package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.firebase.FirebaseIntentMessagingService;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.ui.ActivityDetails;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.time.Duration;

import stubs.server.ManagementServerStandIn;

/** The connections of an enrolled client: what starts them, and what the main screen and the activity log show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class ConnectionTest {

    private ManagementServerStandIn server;
    private Activity main;

    /** Enrols through the QR path against the stand-in and lets the first connection run; the main screen shown. */
    public static Activity enrol(ManagementServerStandIn server) throws Exception {
        Activity main = AppStartTest.enrolByQr(AppStartTest.start(), "https://127.0.0.1:" + server.port(), EnrolmentTest.CODE);
        EnrolmentTest.runWork("connection-loop");
        return main;
    }

    @Before
    public void enrolAndConnect() throws Exception {
        server = EnrolmentTest.server();
        main = enrol(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The trigger makes the client connect to the stand-in (once at least a minute has passed since the last). */
    public static void connects(Runnable trigger) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        long before = connections();
        trigger.run();
        EnrolmentTest.until(() -> connections() > before);
        EnrolmentTest.runWork("connection-loop");
    }

    private static long connections() throws Exception {
        return EnrolmentTest.received().stream().filter(r -> r.contains("engine.php")).count();
    }

    /** The main screen's grid button under that label. */
    public static View gridButton(Activity a, String label) {
        for (int i = 1; i <= 9; i++) {
            TextView text = a.findViewById(a.getResources().getIdentifier("label_" + i, "id", a.getPackageName()));
            if (label.contentEquals(text.getText())) {
                return a.findViewById(a.getResources().getIdentifier("image_" + i, "id", a.getPackageName()));
            }
        }
        throw new AssertionError("no " + label + " button");
    }

    @Test
    public void bootPushAndConnectButtonEachConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connects(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())));
        connects(() -> Robolectric.buildService(FirebaseIntentMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server").addData("body", "ping").build()));
        connects(() -> gridButton(main, "Connect").performClick());
    }

    /** A changed device password, as Android 8+ reports it to the admin, is audited and makes the client connect. */
    @Test
    public void aChangedPasswordIsAuditedAndConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connects(() -> app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED)
                .setComponent(MDMDeviceAdminReceiver.getComponentName(app)).putExtra(Intent.EXTRA_USER, Process.myUserHandle())));
        assertTrue(Files.readString(app.getFileStreamPath("mdm_client.log").toPath()).contains("AUDITLOG # PasswordChange Info"));
    }

    /** The kiosk app the server set is started again after a boot. */
    @Test
    public void aBootRelaunchesTheKioskApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.kiosk");
        ResolveInfo kiosk = new ResolveInfo();
        kiosk.activityInfo = new ActivityInfo();
        kiosk.activityInfo.packageName = "com.example.kiosk";
        kiosk.activityInfo.name = "com.example.kiosk.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, kiosk);
        EnrolmentTest.queueDocument(21, "/sdcard/afw.json", "{\"actions\":[{\"package\":\"afw.basic.functions\",\"function\":\"setKiosk\","
                + "\"parameters\":{\"packages\":\"com.example.kiosk\"}}]}");
        connects(() -> gridButton(main, "Connect").performClick());
        assertTrue(kioskStarted());
        connects(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())));
        EnrolmentTest.until(ConnectionTest::kioskStarted);
    }

    /** Whether the kiosk app was started since the last look. */
    private static boolean kioskStarted() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && "com.example.kiosk".equals(started.getComponent().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /** A failed connection is counted, so the next one waits; a successful one sets the count back to 0. */
    @Test
    public void aFailedConnectionMakesTheNextWait() throws Exception {
        MDMWrapper client = MDMWrapper.getInstance();
        // Interval 0: a connection is due at every run, so only the back-off holds the next one back.
        Files.writeString(EnrolmentTest.dir.resolve("settings.xml"), "<nc>0</nc>");
        connects(() -> gridButton(main, "Connect").performClick());
        int port = server.port();
        server.stop();
        gridButton(main, "Connect").performClick();
        EnrolmentTest.until(() -> failures() > 0);
        EnrolmentTest.runWork("connection-loop");
        assertEquals(1, failures());
        assertEquals(1, client.getNumConnectionAttempts());
        assertEquals(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR, client.loadState());
        server = EnrolmentTest.standIn(port, EnrolmentTest.dir).start();
        connects(() -> gridButton(main, "Connect").performClick());
        assertEquals(0, client.getNumConnectionAttempts());
    }

    private static long failures() throws Exception {
        String log = Files.readString(RuntimeEnvironment.getApplication().getFileStreamPath("mdm_client.log").toPath());
        return log.split("message \\[Connection failed\\]", -1).length - 1;
    }

    @Test
    public void mainScreenAndActivityLogShowTheConnection() throws Exception {
        Activity shown = AppStartTest.follow(new Intent(RuntimeEnvironment.getApplication(), DefaultActivity.class));
        String texts = String.join("|", AppStartTest.show(shown));
        assertTrue(texts, texts.matches("(?s).*The system is active.*Next connection:\n.*\\d.*Last connection:\n.*\\d.*"));
        shown.findViewById(R.id.b_next_error).performClick();
        Activity log = AppStartTest.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ActivityDetails.class, log.getClass());
        assertTrue(AppStartTest.show(log).contains("Connection OK"));
    }

    /** The certificate pin a connection brings is stored, the next pin replaces it and "@" removes it. */
    @Test
    public void theServersCertificatePinIsStoredReplacedAndRemoved() throws Exception {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        String key = Constants.Keys.CertificatePin.toString();
        for (String pin : new String[]{"pin-1", "pin-2", "@"}) {
            Files.writeString(EnrolmentTest.dir.resolve("queue/30-pin.xml"), "<capin>" + pin + "</capin>");
            connects(() -> gridButton(main, "Connect").performClick());
            assertEquals(pin.equals("@") ? null : pin, db.getString(key, null));
        }
    }
}
