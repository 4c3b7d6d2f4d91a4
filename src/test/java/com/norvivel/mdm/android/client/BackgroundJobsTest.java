package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.android.shared.RemoteJSON;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.receivers.LoginReceiver;
import com.norvivel.mdm.android.client.base.receivers.LogoutReceiver;
import com.norvivel.mdm.android.client.base.receivers.OnModuleReceiver;
import com.norvivel.mdm.android.client.base.receivers.RemoteService;
import com.norvivel.mdm.android.client.firebase.FirebaseIntentMessagingService;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.thirdparty.generic.ConnectionChangePolicy;

import org.json.JSONObject;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import stubs.server.ManagementServerStandIn;

/**
 * Jobs an enrolled client runs in the background, each started as Android starts it (a broadcast, a bound
 * service, another app's request) with what the server stand-in sent it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XmlParseShadow.class, BackgroundJobsTest.ManagedUsersShadow.class})
public class BackgroundJobsTest {

    /**
     * The system's managed secondary users, which Robolectric's DevicePolicyManager lacks, on top of the shared shadow
     * (whose wipeDevice counts as wipeData).
     */
    @Implements(DevicePolicyManager.class)
    public static class ManagedUsersShadow extends DevicePolicyShadow {
        final List<UserHandle> users = new ArrayList<>();
        int logouts;
        int switches;

        @Implementation
        protected List<UserHandle> getSecondaryUsers(ComponentName admin) {
            return new ArrayList<>(users);
        }

        @Implementation
        protected UserHandle createAndManageUser(ComponentName admin, String name, ComponentName owner,
                                                 PersistableBundle extras, int flags) {
            UserManager um = RuntimeEnvironment.getApplication().getSystemService(UserManager.class);
            users.add(shadowOf(um).addUser(10 + users.size(), name, 0));
            return users.get(users.size() - 1);
        }

        @Implementation
        protected Set<String> getAffiliationIds(ComponentName admin) {
            return new HashSet<>(super.getAffiliationIds(admin)); // a copy, as the system hands one over
        }

        @Implementation
        protected int logoutUser(ComponentName admin) {
            logouts++;
            return 0;
        }

        @Implementation
        protected boolean switchUser(ComponentName admin, UserHandle user) {
            switches++;
            return true;
        }

        @Implementation
        protected boolean isAffiliatedUser() {
            return true; // the device owner's own user
        }

        @Implementation
        protected boolean isEphemeralUser(ComponentName admin) {
            return false;
        }
    }

    private ManagementServerStandIn server;
    private Application app;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        server = EnrolmentTest.server();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** A payload document of one action. */
    private static String action(String pkg, String function, String parameters) {
        return "{'actions':[{'package':'" + pkg + "','function':'" + function + "','parameters':" + parameters + "}]}";
    }

    private void enrol() throws Exception {
        ConnectionTest.enrol(server);
        EnrolmentTest.runWork("connection-offline-loop");
    }

    /** The client connects again, asked by a push, and runs what was queued. */
    private static void connect() throws Exception {
        ConnectionTest.connects(() -> Robolectric.buildService(FirebaseIntentMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server").addData("body", "ping").build()));
    }

    private static String lastConnection() throws Exception {
        List<String> engine = EnrolmentTest.received().stream().filter(r -> r.contains("engine.php")).collect(Collectors.toList());
        return engine.get(engine.size() - 1);
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device joins a network (Wi-Fi with that name, or mobile data with null) and the system says so. */
    private void joins(int type, String ssid) {
        if (ssid != null) {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID(ssid);
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        }
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void connectivityChangeRunsThePolicyOfTheNetworkJoined() throws Exception {
        String run = "'name':'generic-mdm','content':" + action("PolicyManagement", "sendBroadcastBasic",
                "{'action':'org.example.NET','field':'net','value':'%s'}");
        EnrolmentTest.queueDocument(1, "generic-mdm", action("PolicyManagement", "connectionChangePolicy", "{'Mobile':{" + String.format(run, "mobile")
                + "},'Wifi':{'inList':{'ssidList':'Office,Lab'," + String.format(run, "office") + "}}}"));
        enrol();
        try {
            shadowOf(app).clearBroadcastIntents();
            joins(ConnectivityManager.TYPE_WIFI, "Guest"); // not in the list: nothing runs
            joins(ConnectivityManager.TYPE_WIFI, "lab");
            joins(ConnectivityManager.TYPE_MOBILE, null);
            assertEquals(List.of("office", "mobile"),
                    broadcasts("org.example.NET").stream().map(i -> i.getStringExtra("net")).collect(Collectors.toList()));
            connect();
            assertTrue(lastConnection().matches("(?s).*\nconnection_policy=[^\n]*WifiInList:0:.*"));
            assertTrue(lastConnection().matches("(?s).*\nconnection_policy=[^\n]*Mobile:0:.*"));
        } finally {
            ConnectionChangePolicy.removePolicy(app); // its state is static: no later test gets it
        }
    }

    @Test
    public void lockedBootCallsHomeAndCarriesOutTheServersCommand() throws Exception {
        enrol();
        String device = EnrolmentTest.received().get(0).replaceAll("(?s).*\ndevice: (\\w+)\n.*", "$1");
        EnrolmentTest.queueDocument(1, "afw", action("afw.basic.functions", "BootAwareSave", "{'url':'https://127.0.0.1:" + server.port()
                + "/mdm/mobile/bootaware.php','auth':'Bearer " + device + "'}"));
        connect();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        long wiped = shadowOf(dpm).getWipeCalledTimes();
        send(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED)); // nothing asked: the device goes on
        EnrolmentTest.until(() -> EnrolmentTest.received().stream().anyMatch(r -> r.contains("bootaware.php")));
        Files.writeString(EnrolmentTest.dir.resolve("bootaware.txt"), "wipe");
        send(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        EnrolmentTest.until(() -> shadowOf(dpm).getWipeCalledTimes() > wiped);
        assertEquals(wiped + 1, shadowOf(dpm).getWipeCalledTimes());
        assertEquals(2, EnrolmentTest.received().stream().filter(r -> r.contains("bootaware.php")
                && r.contains("Authorization: Bearer " + device + "\n")).count());
    }

    @Test
    public void workProfileScheduleSwitchesAppsOffAndTheServerSwitchesThemOnAgain() throws Exception {
        // The local time is noon whenever the test runs: a night shift's 06:00 has passed, its 22:00 has not.
        TimeZone.setDefault(new SimpleTimeZone((int) (43200000 - System.currentTimeMillis() % 86400000), "noon"));
        String today = new SimpleDateFormat("EEEE").format(new Date()).toLowerCase();
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        EnrolmentTest.queueDocument(1, "afw", action("afw.basic.functions", "scheduleWorkProfile", "{'enabled':true,'days':{'" + today
                + "':{'starting_time':'22:00','ending_time':'06:00'}}}"));
        enrol();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(app);
        EnrolmentTest.until(() -> dpm.isPackageSuspended(admin, "org.example.notes"));
        EnrolmentTest.queueDocument(2, "afw", action("afw.basic.functions", "scheduleWorkProfile", "{'enabled':false}"));
        connect();
        assertFalse(dpm.isPackageSuspended(admin, "org.example.notes"));
    }

    /** A login companion's request to the client, as a broadcast to its receiver; the client's answer, if any. */
    private void login(String request) {
        send(new Intent().setClass(app, LoginReceiver.class).putExtra("request", request.replace('\'', '"')));
    }

    private String answer(int n) throws Exception {
        EnrolmentTest.until(() -> broadcasts("com.norvivel.android.mdm.integration.login.RESPONSE").size() >= n);
        return broadcasts("com.norvivel.android.mdm.integration.login.RESPONSE").get(n - 1).getStringExtra("response");
    }

    @Test
    public void managedUserLogsInToANewUserAndOut() throws Exception {
        enrol();
        shadowOf(app.getSystemService(UserManager.class)).setSupportsMultipleUsers(true);
        ManagedUsersShadow users = Shadow.extract(app.getSystemService(DevicePolicyManager.class));
        login("{'request':'signIn'}"); // no such request
        assertTrue(answer(1).contains("INVALID_REQUEST"));
        login("{'request':'login','username':'anna','password':'secret'}");
        assertTrue(answer(2).contains("success"));
        assertEquals(1, users.users.size());
        login("{'request':'isProfileReady'}");
        assertTrue(answer(3).contains("READY"));
        send(new Intent().setClass(app, LogoutReceiver.class));
        EnrolmentTest.until(() -> users.logouts == 1);
        List<String> got = EnrolmentTest.received();
        assertTrue(got.stream().anyMatch(r -> r.contains("\"mode\":\"createProfile\"") && r.contains("\"username\":\"anna\"")));
        assertTrue(got.stream().anyMatch(r -> r.contains("\"mode\":\"saveEnrollment\"")));
        assertTrue(got.stream().anyMatch(r -> r.contains("\"mode\":\"logout\"")));
    }

    @Test
    public void switchBackFromAnEphemeralUserIsReportedOnTheNextRun() throws Exception {
        enrol();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(MDMDeviceAdminReceiver.getComponentName(app));
        shadowOf(app.getSystemService(UserManager.class)).setSupportsMultipleUsers(true);
        ManagedUsersShadow users = Shadow.extract(app.getSystemService(DevicePolicyManager.class));
        login("{'request':'login','username':'anna','password':'secret'}");
        assertTrue(answer(1).contains("success"));
        MDM.DB().setLong(Constants.Keys.LastSecondaryUserEphemeral.name(), 1); // as a login to an ephemeral user stores it
        login("{'request':'switchUser'}");
        EnrolmentTest.until(() -> users.switches == 1);
        send(new Intent(DeviceAdminReceiver.ACTION_USER_SWITCHED).setClass(app, MDMDeviceAdminReceiver.class));
        connect();
        assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("\"mode\":\"removeSecondaryProfile\"")));
    }

    /** A kiosk app's request to the client, as that app broadcasts it; the client's answer. */
    private String kiosk(String request) {
        send(new Intent("com.norvivel.android.mdm.integration.kiosk.REQUEST").putExtra("request", request));
        List<Intent> answers = broadcasts("com.norvivel.android.mdm.integration.kiosk.RESPONSE");
        Intent last = answers.get(answers.size() - 1);
        assertEquals(request, last.getStringExtra("request"));
        return last.getStringExtra("response");
    }

    @Test
    public void kioskAppCollectsItsConfigurationAndReportsItsState() throws Exception {
        EnrolmentTest.queueDocument(1, "integrated-app-configuration", "{'remoteAppCode':'kioskv2','payload':{'apps':['org.example.pos'],'title':'Shop'}}");
        enrol();
        assertEquals("success:false", kiosk("isLocked"));
        assertTrue(kiosk("receiveConfiguration").matches("success:.*org\\.example\\.pos.*"));
        assertEquals("success", kiosk("receptionConfirmedWithSuccess"));
        assertEquals("error:invalidRequest", kiosk("lockScreen"));
        assertEquals("success", kiosk("sendState:{\"screen\":\"home\"}"));
        connect();
        assertTrue(lastConnection().contains("\nkiosk_state={\"screen\":\"home\"}\n"));
    }

    @Test
    public void openConnectGetsItsConfigurationWhenItAsks() throws Exception {
        PackageInfo vpn = new PackageInfo();
        vpn.packageName = "com.norvivel.openconnect";
        shadowOf(app.getPackageManager()).installPackage(vpn);
        EnrolmentTest.queueDocument(1, "generic-mdm", action("ThirdPartyApp", "sendOpenconnectVPNConfiguration", "{'serverName':'vpn.example','profileName':'Office'}"));
        enrol();
        Intent pushed = broadcasts("com.norvivel.android.mdm.openconnect.client.REQUEST").get(0);
        assertEquals("com.norvivel.openconnect", pushed.getPackage());
        assertTrue(pushed.getStringExtra("request").contains("vpn.example"));
        Intent ask = new Intent().setClass(app, OnModuleReceiver.class);
        send(ask.putExtra("request", "{\"command\":\"getVersion\"}")); // not one it knows
        send(ask.putExtra("request", "{\"command\":\"getConfiguration\",\"action\":\"com.norvivel.openconnect.CONFIG\"}"));
        EnrolmentTest.until(() -> !broadcasts("com.norvivel.openconnect.CONFIG").isEmpty());
        Intent config = broadcasts("com.norvivel.openconnect.CONFIG").get(0);
        assertEquals("com.norvivel.openconnect", config.getPackage());
        assertTrue(config.getStringExtra("request").matches(".*\"url\":\"vpn.example\".*\"profileName\":\"Office\".*"));
    }

    /** The Secure File Container's request over the bound Messenger, sealed with a key and the second; the answer. */
    private static JSONObject ask(Messenger service, String type, String key) throws Exception {
        long second = System.currentTimeMillis() / 1000;
        Bundle data = new Bundle();
        data.putSerializable("payload", new RemoteJSON(NoSQLObject.encryptWithKey(key + second, "{\"type\":\"" + type + "\"}")));
        Message request = Message.obtain();
        request.setData(data);
        Message[] reply = new Message[1];
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> (reply[0] = Message.obtain(m)) != null));
        service.send(request);
        shadowOf(Looper.getMainLooper()).idle();
        if (reply[0] == null) {
            return null;
        }
        String answer = ((RemoteJSON) reply[0].getData().getSerializable("payload")).getPayload();
        return new JSONObject(NoSQLObject.decryptWithKey(Constants.getKey() + second, answer));
    }

    @Test
    public void secureFileContainerCollectsItsSettingsOnceOverTheMessenger() throws Exception {
        EnrolmentTest.queueDocument(1, "secure-file-container", "{'server':'files.example','user':'anna'}");
        EnrolmentTest.queueDocument(2, "sfc-bookmark-update", "{'bookmarks':[{'name':'Plans','url':'https://files.example/plans'}]}");
        enrol();
        Messenger service = new Messenger(Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
        assertNull(ask(service, "activate-secure-file-container", "not the key")); // sealed wrongly: no answer
        assertEquals("files.example", ask(service, "activate-secure-file-container", Constants.getKey()).getString("server"));
        assertNull(ask(service, "activate-secure-file-container", Constants.getKey())); // handed over once
        assertTrue(ask(service, "bookmarks-update-secure-file-container", Constants.getKey()).toString().contains("Plans"));
    }
}
