package com.norvivel.mdm.android.client.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.PackageMonitorReceiver;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * Each worker run by WorkManager as the app's own code schedules it. WorkManager's classes are instrumented so that
 * its clock is Robolectric's and an initial delay passes when the main looper idles for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class WorkersTest {

    private Application app;
    private HttpServer server;
    private final StringBuffer received = new StringBuffer();

    @Before
    public void setUp() throws Exception {
        FreshInstall.reset();
        app = RuntimeEnvironment.getApplication();
        ApplicationContext.reinit(); // the app runs: else the first worker's reinit() cancels all work, itself too
        shadowOf(Looper.getMainLooper()).idle();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> reply(ex, 200, "APK-BYTES"));
        server.createContext("/mobile/gps.php", ex -> {
            received.append(read(ex.getRequestBody()));
            reply(ex, 200, "{\"status\":\"success\"}");
        });
        server.createContext("/", ex -> reply(ex, 404, "no"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** Idles the main looper (and the clock) until the work tagged with the worker's class has finished. */
    private WorkInfo await(Class<?> worker, Runnable meanwhile) throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (meanwhile != null) {
                meanwhile.run();
            }
            List<WorkInfo> infos = wm.getWorkInfosByTag(worker.getName()).get();
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) {
                return infos.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError(worker.getSimpleName() + " did not finish");
    }

    private void packageAdded() {
        MDM.DB().putLong(Constants.Keys.NotifyServerUpdates.name(), 1);
        new PackageMonitorReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.added")));
        assertEquals(1, MDM.DB().getCount(Constants.APP_UPDATES));
    }

    @Test
    public void appUpdatesAreReportedByAConnectionWhenEnrolled() throws Exception {
        MDMWrapper.storeString(app, "activation_code", "1234");
        packageAdded();
        WorkInfo info = await(AppUpdateWorker.class, null);
        assertEquals(1, info.getOutputData().getInt("count", -1));
        assertEquals(0, MDM.DB().getCount(Constants.APP_UPDATES));
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("connection-loop").get().isEmpty());
    }

    @Test
    public void appUpdatesWaitWhileNotEnrolled() throws Exception {
        packageAdded();
        WorkInfo info = await(AppUpdateWorker.class, null);
        assertEquals("notEnrolled", info.getOutputData().getString("result"));
        assertEquals(1, MDM.DB().getCount(Constants.APP_UPDATES));
    }

    private JSONObject download(String source) throws Exception {
        String list = Constants.Collections.PolicyUserCommandsList.toString();
        JSONObject entry = new JSONObject().put("key", "k1").put("type", "DownloadApp").put("source", url(source));
        MDM.DB().safePushAs(list, "k1", entry.toString(), 0);
        PeriodicScheduler.kickAppDownload("k1");
        await(DownloadWorker.class, null);
        return new JSONObject(MDM.DB().get(list, "k1").getValue());
    }

    @Test
    public void downloadedAppIsReadyToInstall() throws Exception {
        JSONObject entry = download("/app.apk");
        assertEquals("InstallDownloadedApp", entry.getString("type"));
        File file = new File(entry.getString("downloadFile"));
        assertEquals("APK-BYTES", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingDownloadGoesBackToDownloadAppWithError() throws Exception {
        JSONObject entry = download("/gone.apk");
        assertEquals("DownloadApp", entry.getString("type"));
        assertTrue(entry.has("error"));
        assertFalse(entry.has("downloadFile"));
    }

    @Test
    public void uninstallHintShowsOnceTheWorkProfileRuns() throws Exception {
        shadowOf(app.getSystemService(android.content.pm.CrossProfileApps.class)).addTargetUserProfile(
                android.os.UserHandle.getUserHandleForUid(10 * 100000));
        com.norvivel.mdm.android.client.ui.UninstallHelper.kick(null);
        assertTrue(await(UninstallWorker.class, null).getOutputData().getBoolean("notified", false));
        assertTrue(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(666) != null);
    }

    private void gpsFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        PeriodicScheduler.kickGps();
        WorkInfo info = await(GpsWorker.class, () -> { // a fix each second until the listener has one
            if (MDM.DB().getString("last_location_gps", null) == null) {
                shadowOf(lm).simulateLocation(fix);
            }
        });
        assertTrue(info.getOutputData().getString("result").contains("48.5\\2.25"));
        assertTrue(MDMWrapper.getInstance().sharedStorage.getLong(
                com.norvivel.mdm.android.client.base.data.SharedStorageUID.LAST_LOCATION_TIME, 0) > 0);
    }

    @Test
    public void locationIsPostedToTheServer() throws Exception {
        MDMWrapper.getInstance().activate(url("/mobile"), "pwd", "id1");
        gpsFix();
        assertTrue(received.toString(), received.toString().contains("48.5\\\\2.25"));
        assertEquals(0, MDM.DB().getCount(Constants.Collections.Locations.toString()));
    }

    @Test
    public void locationStaysQueuedWhileTheServerIsDown() throws Exception {
        MDMWrapper.getInstance().activate(url("/mobile"), "pwd", "id1");
        server.stop(0);
        gpsFix();
        assertEquals(1, MDM.DB().getCount(Constants.Collections.Locations.toString()));
    }
}
