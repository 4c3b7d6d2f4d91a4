package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.server.ManagementServerStandIn;

/** Enrolment through the QR path against the server stand-in, and the first connection it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class EnrolmentTest {

    public static final String CODE = "123456";
    public static Path dir;
    private static ManagementServerStandIn running;

    /** A stand-in on a free port in a new folder, with one certificate for the whole JVM, which trusts it. */
    public static ManagementServerStandIn server() throws Exception {
        return server(Files.createTempDirectory("mdm-stand-in"));
    }

    /** A stand-in on a free port in the given folder (one certificate for the whole JVM, which trusts it). */
    public static ManagementServerStandIn server(Path folder) throws Exception {
        return server(folder, 0);
    }

    /** The same on the given port (0: a free one). */
    static ManagementServerStandIn server(Path folder, int port) throws Exception {
        Path certs = Paths.get(System.getProperty("java.io.tmpdir"), "mdm-stand-in-certificate");
        if (!Files.exists(certs.resolve("truststore.p12"))) {
            new ManagementServerStandIn(0, CODE, certs).start().stop();
        }
        // The client trusts it as with -Djavax.net.ssl.trustStore, also when an earlier test made the JVM's default.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(certs.resolve("truststore.p12"))) {
            trust.load(in, ManagementServerStandIn.STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        dir = folder;
        for (String f : new String[]{"server.p12", "truststore.p12"}) {
            Files.copy(certs.resolve(f), dir.resolve(f));
        }
        running = standIn(port, dir).start();
        return running;
    }

    /** The stand-in, whose stop first waits for the work the app set off, so none of it reaches the next test. */
    public static ManagementServerStandIn standIn(int port, Path folder) {
        return new ManagementServerStandIn(port, CODE, folder) {
            @Override
            public void stop() {
                try {
                    FreshInstall.settle();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                super.stop();
            }
        };
    }

    /** Runs the work the app queued under that unique name, as WorkManager does once its delay has passed. */
    public static void runWork(String name) throws Exception {
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        until(() -> {
            List<WorkInfo> infos = wm.getWorkInfosForUniqueWork(name).get();
            return !infos.isEmpty() && infos.get(0).getState().isFinished();
        });
    }

    /** Lets time pass, with the network up, until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The network is up and validated, which WorkManager's CONNECTED constraint asks of it.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing happened");
    }

    /** What the stand-in stored, one text a request, in order. */
    public static List<String> received() throws Exception {
        // The stand-in answers a request before it stores it; its lock is held until it has.
        synchronized (running) {
            try (Stream<Path> files = Files.list(dir.resolve("received")).sorted()) {
                return files.map(f -> f.getFileName() + "\n" + read(f)).collect(Collectors.toList());
            }
        }
    }

    private static String read(Path f) {
        try {
            return Files.readString(f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Queues a document as the server pushes one: a push-document-to-device command whose data names it (the file name
     * picks the handler) and whose content is {"document": document} in Base64 (the document may write ' for ").
     */
    public static void queueDocument(int id, String data, String document) throws Exception {
        String content = Base64.getEncoder().encodeToString(("{\"document\":" + document.replace('\'', '"') + "}")
                .getBytes(StandardCharsets.UTF_8));
        Files.writeString(dir.resolve(String.format("queue/%02d-document.xml", id)), "<command id=\"" + id
                + "\" type=\"push-document-to-device\"><param name=\"data\">" + data + "</param><param name=\"content\">"
                + content + "</param></command>");
    }

    @Test
    public void qrEnrolmentEndsEnrolledAndTheFirstConnectionRunsWhatWasQueued() throws Exception {
        ManagementServerStandIn server = server();
        try {
            Activity enrolment = AppStartTest.start();
            File folder = dir.resolve("made-on-the-device").toFile();
            Files.writeString(dir.resolve("settings.xml"), "<nc>42</nc>");
            Files.writeString(dir.resolve("queue/01-folder.xml"), "<fc id=\"7\" op=\"1\" d=\"" + folder + "\"/>");
            Activity shown = AppStartTest.enrolByQr(enrolment, "https://127.0.0.1:" + server.port(), CODE);
            assertEquals(DefaultActivity.class, shown.getClass());
            assertTrue(SMSHelper.isEnrolled());
            runWork("connection-loop");
            MDMWrapper client = MDMWrapper.getInstance();
            assertEquals(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION, client.loadState());
            assertEquals(42, client.getServerConnectionInterval());
            assertEquals(client.getLastConnectionTime() + 42 * 60000, client.getNextConnectionTime());
            assertTrue(folder.isDirectory());
            List<String> got = received();
            assertTrue(got.get(0).contains("activationid=" + CODE + "\n"));
            assertTrue(got.stream().anyMatch(r -> r.contains("engine.php") && r.contains("fconf=7:0\n")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void wrongCodeIsRefusedByTheServer() throws Exception {
        ManagementServerStandIn server = server();
        try {
            Activity shown = AppStartTest.enrolByQr(AppStartTest.start(), "https://127.0.0.1:" + server.port(), "654321");
            until(() -> !received().isEmpty() && MDMWrapper.getInstance().loadState() == MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR);
            assertTrue(received().get(0).contains("answer: 200 refused"));
            String texts = String.join("|", AppStartTest.show(AppStartTest.follow(new Intent(shown, DefaultActivity.class))));
            assertTrue(texts, texts.contains("The service is not active") && texts.contains("Last connection:\nNot available"));
        } finally {
            server.stop();
        }
    }

    /** Types the code into the dialog the enrolment screen's code button opens, and taps Enrol. */
    private static void typeCode(Activity enrolment, String code) {
        enrolment.findViewById(R.id.b_alpha).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getChildAt(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The typed code is looked up on the enrolment host (mapped to the stand-in on port 443 by the test JVM's hosts file). */
    @Test
    public void typedCodeEnrolsThroughTheEnrolmentHostAndAnUnknownOneIsRefused() throws Exception {
        ManagementServerStandIn server = server(Files.createTempDirectory("mdm-stand-in"), 443);
        try {
            Activity enrolment = AppStartTest.start();
            typeCode(enrolment, "654321");
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(enrolment.getString(R.string.aplhanumeric_enrollment_failed), ShadowToast.getTextOfLatestToast());
            assertTrue(enrolment.findViewById(R.id.b_alpha).isEnabled());
            assertTrue(received().get(0).contains("answer: 404"));
            DevicePolicyManager dpm = enrolment.getSystemService(DevicePolicyManager.class);
            shadowOf(dpm).setDeviceOwner(MDMDeviceAdminReceiver.getComponentName(enrolment));
            typeCode(enrolment, CODE);
            until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            assertEquals(DefaultActivity.class, AppStartTest.acceptAdmin(enrolment).getClass());
            assertTrue(SMSHelper.isEnrolled());
        } finally {
            server.stop();
        }
    }
}
