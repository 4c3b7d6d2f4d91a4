package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.receivers.ReceiversTest;
import com.norvivel.mdm.android.client.firebase.FirebaseIntentMessagingService;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import stubs.server.ManagementServerStandIn;

/** Commands the server sends an enrolled device: by push, by SMS, and as documents queued in the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XmlParseShadow.class, DevicePolicyShadow.class})
public class ServerCommandsTest {

    /** The report of that command that reached push_report.php. */
    private static String report(int id) throws Exception {
        return EnrolmentTest.received().stream().filter(r -> r.contains("push_report") && r.contains("\nid=" + id + "\n"))
                .findFirst().orElse("no report").replace('"', '\'');
    }

    /** A push as Firebase delivers it (type may be null). */
    private static void push(String body, String type) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("server").addData("body", body);
        if (type != null) {
            message.addData("type", type);
        }
        Robolectric.buildService(FirebaseIntentMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private static String notificationTexts() {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder texts = new StringBuilder();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.append(n.extras.get(Notification.EXTRA_TITLE)).append(':').append(n.extras.get(Notification.EXTRA_TEXT)).append('|');
        }
        return texts.toString();
    }

    @Test
    public void pushesLockUnlockRebootResetTheSecurityCodeAndWipeOnceReported() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            DevicePolicyShadow.wipes = DevicePolicyShadow.reboots = 0;
            ConnectionTest.enrol(server);
            String code = MDMWrapper.getInstance().getSecurityCode();
            push("lock", "Lock");
            push("unlock", "Unlock");
            push("reboot", "Reboot");
            push("new code", "ResetSecurityCode");
            EnrolmentTest.runWork("connection-loop");
            assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
            assertEquals("", shadowOf(app.getSystemService(DevicePolicyManager.class)).getLastSetPassword());
            assertEquals(1, DevicePolicyShadow.reboots);
            String newCode = MDMWrapper.getInstance().getSecurityCode();
            assertNotEquals(code, newCode);
            assertTrue(notificationTexts(), notificationTexts().contains("(" + newCode + ")."));
            // The client connects at most once a minute.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            push("wipe", "Wipe");
            EnrolmentTest.runWork("connection-loop");
            // The wipe waits until the server has been told (wipe_state=2) and a later connection succeeded.
            assertEquals(0, DevicePolicyShadow.wipes);
            assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("engine") && r.contains("\nwipe_state=2\n")));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            push("hello", "Explode"); // no such command: it only asks for a connection
            EnrolmentTest.runWork("connection-loop");
            assertEquals(1, DevicePolicyShadow.wipes);
        } finally {
            server.stop();
        }
    }

    @Test
    public void refreshedTokenIsSentToTheServerAndAnInlinePushRunsAtOnce() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            ConnectionTest.enrol(server);
            Robolectric.buildService(FirebaseIntentMessagingService.class).create().get().onNewToken("token-2");
            assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("service")
                    && r.contains("{\"action\":\"setFirebaseToken\",\"newToken\":\"fcm|success|token-2\"}")));
            push("@{broken", null); // no JSON: dropped
            push("@{'name':'generic-mdm','content':{'actions':[{'package':'PolicyManagement','function':'toast','parameters':{'message':'Meeting at 5'}}]}}"
                    .replace('\'', '"'), null);
            assertTrue(notificationTexts(), notificationTexts().contains(":Meeting at 5|"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void afwDocumentLocksUnlocksRebootsWipesAndSetsPoliciesAndAnUnknownFunctionFails() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            DevicePolicyShadow.wipes = DevicePolicyShadow.reboots = 0;
            String afw = "{'package':'afw.basic.functions','ref':";
            EnrolmentTest.queueDocument(11, "afw", "{'actions':[" + afw + "'lock','function':'lockDevice','parameters':{'password':'2580'}},"
                    + afw + "'camera','function':'setCameraDisabled','parameters':{'disabled':true}},"
                    + afw + "'length','function':'setPasswordMinimumLength','parameters':{'num':6}},"
                    + afw + "'unknown','function':'brewCoffee'}," + afw + "'unlock','function':'unlockDevice'},"
                    + afw + "'reboot','function':'reboot'}," + afw + "'wipe','function':'wipeDevice'},"
                    + afw + "'carrier','function':'setCarrierConfig','parameters':{'key':'hide_enable_2g_bool','value_type':'Boolean','value':true}},"
                    + afw + "'carrier-type','function':'setCarrierConfig','parameters':{'key':'hide_enable_2g_bool','value_type':'Float','value':1}}]}");
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            PersistableBundle carrier = new PersistableBundle();
            carrier.putBoolean(CarrierConfigManager.KEY_CARRIER_CONFIG_APPLIED_BOOL, true);
            shadowOf(app.getSystemService(CarrierConfigManager.class)).setConfigForSubId(SubscriptionManager.getDefaultSubscriptionId(), carrier);
            ConnectionTest.enrol(server);
            DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(app);
            assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
            assertEquals("", shadowOf(dpm).getLastSetPassword());
            assertTrue(dpm.getCameraDisabled(admin));
            assertEquals(6, dpm.getPasswordMinimumLength(admin));
            assertEquals(1, DevicePolicyShadow.reboots);
            assertEquals(1, DevicePolicyShadow.wipes);
            String report = report(11);
            assertTrue(report, report.contains("{'ref':'lock','status':'success'}") && report.contains("{'ref':'wipe','status':'success'}"));
            assertTrue(report, report.contains("{'ref':'unknown','status':'failure','errorCode':410026"));
            // The carrier's config can be read but only the carrier's own app applies it.
            assertTrue(report, report.contains("{'ref':'carrier','status':'failure'") && report.contains("{'ref':'carrier-type','status':'failure','errorCode':410413"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void afwDocumentSetsAPasswordQualityByNameAndRemovesTheNamedWifiOnly() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            WifiManager wifi = app.getSystemService(WifiManager.class);
            for (String ssid : new String[] {"Office Guest", "Office"}) {
                WifiConfiguration network = new WifiConfiguration();
                network.SSID = '"' + ssid + '"';
                wifi.addNetwork(network);
            }
            String afw = "{'package':'afw.basic.functions','function':";
            EnrolmentTest.queueDocument(17, "afw", "{'actions':[" + afw + "'setDevicePasswordPolicy','parameters':{'qualityByName':'numeric'}},"
                    + afw + "'removeSuggestedNetwork','parameters':{'ssid':'Office'}}]}");
            ConnectionTest.enrol(server);
            assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
                    app.getSystemService(DevicePolicyManager.class).getPasswordQuality(MDMDeviceAdminReceiver.getComponentName(app)));
            assertEquals(List.of("\"Office Guest\""), wifi.getCallerConfiguredNetworks().stream().map(n -> n.SSID).collect(Collectors.toList()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void genericDocumentShowsANotificationAndHidesTheAppIcon() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            EnrolmentTest.queueDocument(12, "generic-mdm", "{'actions':[{'package':'PolicyManagement','function':'showNotification',"
                    + "'parameters':{'title':'IT desk','ticker':'Update tonight'}},"
                    + "{'ref':'typo','package':'PolicyManagment','function':'showAppIcon','parameters':{'enabled':true}},"
                    + "{'package':'PolicyManagement','function':'showAppIcon','parameters':{'enabled':false}}]}");
            ConnectionTest.enrol(server);
            assertTrue(notificationTexts(), notificationTexts().contains("IT desk:Update tonight|"));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Splash.class)));
            assertTrue(report(12), report(12).contains("{'ref':'typo','status':'failure','errorCode':410030"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void samsungDocumentSetsARestrictionAndReadsItBack() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            String policy = "{'package':'android.app.enterprise.RestrictionPolicy','ref':";
            String apn = "{'package':'android.app.enterprise.ApnSettingsPolicy','ref':";
            EnrolmentTest.queueDocument(13, "samsung-mdm", "{'actions':[" + policy + "'set','function':'allowFactoryReset','parameters':{'enable':false}},"
                    + policy + "'unknown','function':'allowTimeTravel'}," + policy + "'read','function':'isFactoryResetAllowed'},"
                    + apn + "'apn','function':'createApnSettings','parameters':{'name':'Office','apn':'office.example'}},"
                    + apn + "'apn-update','function':'updateApnSettings','parameters':{'apnId':1,'name':'Office','apn':'branch.example'}},"
                    + apn + "'apn-read','function':'getApnSettings','parameters':{'apnId':1}}]}");
            ConnectionTest.enrol(server);
            String report = report(13);
            assertTrue(report, report.contains("{'ref':'set','status':'success'}") && report.contains("{'ref':'read','value':'false','status':'success'}"));
            assertTrue(report, report.contains("{'ref':'unknown','status':'failure','errorCode':410026"));
            assertTrue(report, report.contains("{'ref':'apn','value':'id:1','status':'success'}") && report.contains("{'ref':'apn-update','status':'success'}"));
            assertTrue(report, report.contains("\\'apn\\':\\'branch.example\\'"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void huaweiDocumentSetsARestrictionAndReadsItBack() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            String policy = "{'package':'android.app.enterprise.RestrictionPolicy','ref':";
            String email = "{'package':'android.app.enterprise.EmailPolicy','ref':", account = "{'name':'ana@example.org','type':'org.example.mail'}";
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ana@example.org", "org.example.mail"));
            EnrolmentTest.queueDocument(14, "huawei-mdm", "{'actions':[" + policy + "'set','function':'setMicrophoneState','parameters':{'enable':false}},"
                    + "{'ref':'typo','package':'android.app.enterprise.RestrictionPolice','function':'isMicrophoneEnabled'},"
                    + policy + "'read','function':'isMicrophoneEnabled'},"
                    + policy + "'usb-set','function':'setUsbDebuggingEnabled','parameters':{'enable':false}}," + policy + "'usb-read','function':'isAdbEnabled'},"
                    + email + "'delete','function':'deleteAccount','parameters':" + account + "}," + email + "'delete-again','function':'deleteAccount','parameters':" + account + "}]}");
            ConnectionTest.enrol(server);
            String report = report(14);
            assertTrue(report, report.contains("{'ref':'set','status':'success'}") && report.contains("{'ref':'read','value':'false','status':'success'}"));
            assertTrue(report, report.contains("{'ref':'typo','status':'failure','errorCode':410030"));
            assertTrue(report, report.contains("{'ref':'usb-read','value':'false','status':'success'}"));
            assertTrue(report, report.contains("{'ref':'delete','status':'success'}") && report.contains("{'ref':'delete-again','status':'failure'"));
            // Factory reset is not disabled, so the device reports it allowed.
            assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("\"restrictionPolicy\":{\"isFactoryResetAllowed\":true}")));
        } finally {
            server.stop();
        }
    }

    /** A Zebra profile (configure, then start) whose XML is given; the EMDK's answer is kept for the command. */
    private static void queueZebraProfile(int id, String xml) throws Exception {
        EnrolmentTest.queueDocument(id, "zebra-mdm", "{'actions':[{'package':'EMDK','function':'configure','parameters':{'name':'Wi-Fi',"
                + "'xmlContent':'" + xml + "'}},{'package':'EMDK','function':'start'}]}");
    }

    @Test
    public void zebraDocumentAppliesAGoodProfileAndABrokenOneFails() throws Exception {
        ShadowBuild.setManufacturer("Zebra Technologies");
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            queueZebraProfile(15, "<wap-provisioningdoc><parm>Wi-Fi</parm></wap-provisioningdoc>");
            ConnectionTest.enrol(server);
            // The EMDK answers on the main thread, after the command.
            Callable<String> answer = () -> String.valueOf(MDMWrapper.getInstance().getDB()
                    .find(Constants.Collections.Policies.toString(), Constants.Keys.ZebraCallback.toString()));
            EnrolmentTest.until(() -> answer.call().contains(":15,"));
            assertEquals("{\"fileCommandId\":15,\"return_code\":0}", answer.call());
            queueZebraProfile(16, "<wap-provisioningdoc><parm>Wi-Fi</wap-provisioningdoc>");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            push("connect", null);
            EnrolmentTest.runWork("connection-loop");
            EnrolmentTest.until(() -> answer.call().contains(":16,"));
            assertEquals("{\"fileCommandId\":16,\"return_code\":411002}", answer.call());
        } finally {
            server.stop();
        }
    }

    @Test
    public void documentsTurnOnPushConfigureAnAppApplyAPolicyAndRemoveTheKiosk() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            EnrolmentTest.queueDocument(21, "push-notification", "{}");
            EnrolmentTest.queueDocument(22, "app-configuration", "{'fileName':'app.conf','fileContent':'mode=kiosk'}");
            EnrolmentTest.queueDocument(23, "app-configuration", "{'fileName':'../escape.conf','fileContent':'mode=kiosk'}");
            EnrolmentTest.queueDocument(24, "android-enterprise-apply-policy", "{'maximumTimeToLock':60000,'factoryResetDisabled':true,"
                    + "'addUserDisabled':true,'accountTypesWithManagementDisabled':'com.example',"
                    + "'installUnknownSourcesAllowed':false,'debuggingFeaturesAllowed':true}");
            EnrolmentTest.queueDocument(25, "remove-kiosk-by-admin", "{}");
            EnrolmentTest.queueDocument(26, "android-enterprise-get-device-info", "{}");
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            memory.totalMem = 8L << 30;
            memory.availMem = 1L << 30;
            shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
            ConnectionTest.enrol(server);
            assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
            File folder = Environment.getExternalStorageDirectory();
            assertEquals("mode=kiosk", Files.readString(new File(folder, "app.conf").toPath()));
            assertFalse(new File(folder.getParentFile(), "escape.conf").exists());
            assertTrue(report(23), report(23).contains("'status':'error'"));
            assertEquals(60000, app.getSystemService(DevicePolicyManager.class).getMaximumTimeToLock(MDMDeviceAdminReceiver.getComponentName(app)));
            assertTrue(report(24), report(24).contains("{'field':'accountTypesWithManagementDisabled','type':'Error'"));
            // The kiosk removal lifts the kiosk's restrictions (adding users), not the others.
            UserManager users = app.getSystemService(UserManager.class);
            assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
            assertFalse(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER));
            // "...Allowed" keys allow the feature when true: unknown sources are barred, debugging is not.
            assertTrue(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
            assertFalse(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
            assertEquals("DeactivatedByAdmin", MDMWrapper.getInstance().getKioskStatus());
            assertTrue(report(26), report(26).contains("'totalRam':" + (8L << 30)));
            assertTrue(report(26), report(26).contains("'totalInternalStorage':" + Environment.getDataDirectory().getTotalSpace()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void smsLockCommandLocksAnEnrolledDeviceAndAPersonalSmsIsLeftAlone() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ConnectionTest.enrol(server);
            // A device-admin enrolment made before Android 10: the app is the device's admin, not its owner.
            DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
            shadowOf(dpm).setDeviceOwner(null);

            ReceiversTest.sms(ReceiversTest.pdu("Hello, see you at 5", 0));
            assertEquals(0, MDM.DB().getCount(Constants.MESSAGES_TABLE_NAME));

            // command 20 (lock) with code 2468, for this device (mdm id 5), in one part, Base64-encoded
            String command = Base64.getEncoder().encodeToString("|20|1|2468".getBytes(StandardCharsets.UTF_8));
            ReceiversTest.sms(ReceiversTest.pdu("//MDM///" + new MDMDeviceInfo(app).getIMEI() + "/5/" + command + "/11/", 0));
            KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
            EnrolmentTest.until(keyguard::isDeviceLocked);
            assertEquals("2468", shadowOf(dpm).getLastSetPassword());
        } finally {
            server.stop();
        }
    }

    @Test
    public void smsNewSecurityCodeAndConnectCommandsArrivingTogetherBothRun() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ConnectionTest.enrol(server);
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(null);
            String code = MDMWrapper.getInstance().getSecurityCode();
            // command 18 (new security code), then command 3 (connect), both with an empty body, in one delivery
            String prefix = "//MDM///" + new MDMDeviceInfo(app).getIMEI() + "/5/";
            Base64.Encoder base64 = Base64.getEncoder();
            ReceiversTest.sms(ReceiversTest.pdu(prefix + base64.encodeToString("|18|".getBytes(StandardCharsets.UTF_8)) + "/11/", 0),
                    ReceiversTest.pdu(prefix + base64.encodeToString("|3|".getBytes(StandardCharsets.UTF_8)) + "/11/", 1));
            EnrolmentTest.until(() -> !code.equals(MDMWrapper.getInstance().getSecurityCode()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void queuedIssueCommandDocumentLocksSetsThePasswordAndIsReported() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            EnrolmentTest.queueDocument(31, "android-enterprise-issue-command", "[{'type':'LOCK'},{'type':'RESET_PASSWORD','newPassword':'2580'}]");
            ConnectionTest.enrol(server);
            assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
            assertEquals("2580", shadowOf(app.getSystemService(DevicePolicyManager.class)).getLastSetPassword());
            assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("push_report.php")
                    && r.contains("issueCommandsPolicy") && r.contains("fconf=31=0=")));
        } finally {
            server.stop();
        }
    }
}
