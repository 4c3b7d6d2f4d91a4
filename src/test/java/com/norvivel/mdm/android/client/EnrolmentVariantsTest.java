package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.receivers.ReceiversTest;
import com.norvivel.mdm.android.client.firebase.FirebaseIntentMessagingService;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.ActivateUMC;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.EnrollmentActivity;
import com.norvivel.mdm.android.client.ui.GetProvisioningModeActivity;
import com.norvivel.mdm.android.client.ui.NFCBump;
import com.norvivel.mdm.android.client.ui.NFCWizard;
import com.norvivel.mdm.android.client.ui.PinConfirmationActivity;
import com.norvivel.mdm.android.client.ui.PolicyComplianceActivity;
import com.norvivel.mdm.android.client.ui.ProvisioningSuccessActivity;
import com.norvivel.mdm.android.client.ui.Splash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import stubs.server.ManagementServerStandIn;

/** The ways a device gets enrolled besides the QR code on the enrolment screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class EnrolmentVariantsTest {

    private ManagementServerStandIn server;
    private Application app;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        server = EnrolmentTest.server();
        FreshInstall.reset();
        app = RuntimeEnvironment.getApplication();
        admin = MDMDeviceAdminReceiver.getComponentName(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An activation payload for the stand-in: PIN, server, page, port, password, -, activation id, flags, code, -, extra. */
    private String payload(String pin, String code, String flags, String extra) {
        return pin + ",https://127.0.0.1,mdm," + server.port() + ",,," + code + "," + flags + "," + code + ",," + extra;
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private DevicePolicyManager dpm() {
        return app.getSystemService(DevicePolicyManager.class);
    }

    /** The first connection ran and reached the stand-in with the activation code. */
    private void connected() throws Exception {
        EnrolmentTest.runWork("connection-loop");
        assertEquals(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION, MDMWrapper.getInstance().loadState());
        assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("engine.php") && r.contains("activationid=" + EnrolmentTest.CODE + "\n")));
    }

    /** The system asks the app which provisioning mode to use, handing it the admin extras of the provisioning QR code. */
    private GetProvisioningModeActivity provisioningMode(String payload) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("activation", base64(payload));
        Intent intent = new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE).setClass(app, GetProvisioningModeActivity.class)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_IMEI, "350000000000001")
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER, "SN1")
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        return Robolectric.buildActivity(GetProvisioningModeActivity.class, intent).setup().get();
    }

    /**
     * Fully managed provisioning with the operator's enrolment commands: the mode is asked, the device made the app's
     * own, then policy compliance runs with the admin extras the mode screen returned, until it hands back to the system.
     */
    private void comply(String commands) throws Exception {
        Files.writeString(EnrolmentTest.dir.resolve("compliance.json"), commands);
        Activity mode = provisioningMode(payload("1234", EnrolmentTest.CODE, "00000000", ""));
        EnrolmentTest.until(mode::isFinishing);
        shadowOf(dpm()).setDeviceOwner(admin);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE).setClass(app, PolicyComplianceActivity.class)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                        (PersistableBundle) shadowOf(mode).getResultIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE));
        Activity compliance = Robolectric.buildActivity(PolicyComplianceActivity.class, intent).setup().get();
        EnrolmentTest.until(compliance::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).getResultCode());
    }

    @Test
    public void anActivationLeftOnTheDeviceIsTakenWhenTheEnrolmentScreenOpens() throws Exception {
        // From Android 10 the scan reads no SMS inbox (its own gate); it still takes an activation left in activation.qr.
        shadowOf(dpm()).setDeviceOwner(admin);
        Environment.getExternalStorageDirectory().mkdirs();
        Files.writeString(Environment.getExternalStorageDirectory().toPath().resolve("activation.qr"),
                "{" + base64(payload("1234", EnrolmentTest.CODE, "00000000", "")) + "}");
        Activity enrolment = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        EnrolmentTest.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DefaultActivity.class, AppStartTest.acceptAdmin(enrolment).getClass());
        assertTrue(SMSHelper.isEnrolled());
    }

    @Test
    public void aWrongPinDisablesContinueUntilTheWaitIsOver() throws Exception {
        shadowOf(dpm()).setDeviceOwner(admin);
        Activity enrolment = AppStartTest.start();
        AppStartTest.scan(enrolment, payload("4321", EnrolmentTest.CODE, "00000000", ""));
        Activity pin = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(PinConfirmationActivity.class, pin.getClass());
        EditText code = pin.findViewById(R.id.edit_password);
        View ok = pin.findViewById(R.id.b_continue);
        code.setText("1111");
        ok.performClick();
        assertFalse(ok.isEnabled());
        EnrolmentTest.until(ok::isEnabled);
        code.setText("4321");
        ok.performClick();
        assertEquals(DefaultActivity.class, AppStartTest.acceptAdmin(pin).getClass());
        assertTrue(SMSHelper.isEnrolled());
    }

    @Test
    public void adminExtrasEnrolTheDeviceWithTheActivationTheyCarry() throws Exception {
        shadowOf(dpm()).setActiveAdmin(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin)
                .putExtra("ENROLLMENT_PAYLOAD", base64(payload("1234", EnrolmentTest.CODE, "00000000", "")))
                .putExtra("PRIMARY_USER_ID", "0").putExtra("MDM_SERIAL", "SN1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SN1", MDMWrapper.loadString(app, "MDM_SERIAL"));
        assertEquals("QR:" + payload("1234", EnrolmentTest.CODE, "00000000", ""), MDMWrapper.loadString(app, "activation_code"));
        assertEquals(DefaultActivity.class, AppStartTest.follow(shadowOf(app).getNextStartedActivity()).getClass());
        connected();
    }

    @Test
    public void theNfcWizardHandsItsWifiSettingsToTheBump() throws Exception {
        MDMWrapper.getInstance().getDB().setString(Constants.Keys.AFW_NFC_Provisioning.toString(),
                "{\"WIFI_SSID\":\"office\",\"WIFI_PASSWORD\":\"secret\",\"WIFI_SECURITY_TYPE\":\"WEP\",\"LOCALE\":\"de_DE\"}");
        Activity wizard = AppStartTest.follow(new Intent(app, NFCWizard.class));
        EditText ssid = wizard.findViewById(R.id.edit_url);
        assertEquals("office", ssid.getText().toString());
        assertEquals("WEP", ((Spinner) wizard.findViewById(R.id.wifi_security_type)).getSelectedItem());
        ssid.setText("");
        wizard.findViewById(R.id.b_continue).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        ssid.setText("office-5g");
        wizard.findViewById(R.id.b_continue).performClick();
        Activity provisioning = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        provisioning.findViewById(R.id.b_continue).performClick();
        IntentForResult scan = shadowOf(provisioning).getNextStartedActivityForResult();
        shadowOf(app).getNextStartedActivity();
        scan.intent.putExtra("SCAN_RESULT", "{\"android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION\":"
                + "\"https://127.0.0.1/client.apk\",\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":\"{\\\"activation\\\":\\\"A1\\\"}\"}");
        Activity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, scan.intent).setup().get();
        shadowOf(provisioning).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        NFCBump bump = (NFCBump) AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        String sent = new String(bump.createNdefMessage(null).getRecords()[0].getPayload(), StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.contains("PROVISIONING_WIFI_SSID=\"office-5g\"\n"));
        assertTrue(sent, sent.contains("PROVISIONING_WIFI_SECURITY_TYPE=WEP\n"));
        assertTrue(sent, sent.contains("PROVISIONING_WIFI_PASSWORD=secret\n"));
        assertTrue(sent, sent.contains("PROVISIONING_LOCALE=de_DE\n"));
    }

    @Test
    public void theBumpHandsItsPayloadToTheNfcAdapter() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MDMWrapper.getInstance().getDB().setString(Constants.Keys.AFW_NFC_Provisioning.toString(), "{}");
        MDMWrapper.getInstance().getDB().setString(Constants.Keys.AFW_NFC_Wizard.toString(), "{\"wifi_ssid\":\"office\"}");
        MDMWrapper.getInstance().getDB().setString(Constants.Keys.AFW_NFC_QRActivation.toString(),
                "{\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":\"{\\\"activation\\\":\\\"A1\\\"}\"}");
        Activity bump = AppStartTest.follow(new Intent(app, NFCBump.class));
        NfcAdapter.CreateNdefMessageCallback callback = shadowOf(NfcAdapter.getDefaultAdapter(bump)).getNdefPushMessageCallback();
        String sent = new String(callback.createNdefMessage(null).getRecords()[0].getPayload(), StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.contains("PROVISIONING_WIFI_SSID=\"office\"\n"));
    }
    @Test
    public void getProvisioningModeAsksTheServerAndAWorkProfileHidesTheLauncherUntilItIsGone() throws Exception {
        Activity wrong = provisioningMode(payload("1234", "654321", "00000000", ""));
        EnrolmentTest.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid activation code", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.b_enroll).getVisibility());
        // Flag 8 lets the user choose between a fully managed device and a work profile.
        Activity mode = provisioningMode(payload("1234", EnrolmentTest.CODE, "00000001", ""));
        assertEquals(View.VISIBLE, mode.findViewById(R.id.user_selects).getVisibility());
        mode.findViewById(R.id.button_wpco).performClick();
        EnrolmentTest.until(mode::isFinishing);
        Intent result = shadowOf(mode).getResultIntent();
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, result.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, 0));
        PersistableBundle extras = result.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertTrue(extras.getString("enrollment").contains("\"provisioning_mode\":\"MANAGED_PROFILE\""));
        ComponentName launcher = new ComponentName(app, Splash.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
        // With the work profile gone (one profile left), the next SMS the personal side receives shows the client again.
        ReceiversTest.sms(ReceiversTest.pdu("H", 1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
    }

    @Test
    public void policyComplianceRunsTheOperatorsCommandsAndEnrols() throws Exception {
        comply("[{\"name\":\"no-such-document\",\"content\":{}},"
                + "{\"name\":\"afw-nfc-provisioning\",\"content\":{\"WIFI_SSID\":\"office\"}}]");
        assertTrue(MDMWrapper.getInstance().getDB().getString(Constants.Keys.AFW_NFC_Provisioning.toString(), "").contains("office"));
        assertTrue(SMSHelper.isEnrolled());
        connected();
    }

    @Test
    public void policyComplianceOffersApplyAgainWhenTheServerCannotBeReached() throws Exception {
        Activity mode = provisioningMode(payload("1234", EnrolmentTest.CODE, "00000000", ""));
        EnrolmentTest.until(mode::isFinishing);
        shadowOf(dpm()).setDeviceOwner(admin);
        server.stop();
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE).setClass(app, PolicyComplianceActivity.class)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                        (PersistableBundle) shadowOf(mode).getResultIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE));
        Activity compliance = Robolectric.buildActivity(PolicyComplianceActivity.class, intent).setup().get();
        EnrolmentTest.until(() -> compliance.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, compliance.findViewById(R.id.b_apply).getVisibility());
        assertFalse(compliance.isFinishing());
    }

    @Test
    public void aKnoxLicenceRefusedAtSetupIsNotRecordedAsAccepted() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        comply("[{\"name\":\"kme-setup-wizard\",\"knoxLicense\":\"KLM-0001\"}]");
        connected();
        assertNotEquals(KNOX.KnoxStatus.LicenseAccepted, KNOX.getKnoxState());
        // No connection reports the refused licence as accepted.
        String sent = String.join("#", EnrolmentTest.received());
        assertFalse(sent, sent.contains("knox_state=LicenseAccepted") || sent.contains("knox_license_state"));
        // It reports that Knox was required and not had (2).
        assertTrue(sent, sent.contains("setup_wizard_knox_status=2\n"));
    }

    @Test
    public void anAfwActivationProvisionsAWorkProfileThatEnrolsItself() throws Exception {
        ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "com.android.managedprovisioning.ProvisioningActivity");
        IntentFilter filter = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(provisioning);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(provisioning, filter);
        Activity enrolment = AppStartTest.start();
        AppStartTest.scan(enrolment, payload("1234", EnrolmentTest.CODE, "00000000", "afw:Sales"));
        IntentForResult provision = shadowOf(enrolment).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provision.intent.getAction());
        PersistableBundle extras = provision.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("sales", extras.getString("profileName"));
        shadowOf(enrolment).receiveResult(provision.intent, Activity.RESULT_OK, null);
        assertTrue(enrolment.isFinishing());
        // In the new profile the app is its owner, and the system tells it provisioning is complete.
        shadowOf(dpm()).setProfileOwner(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DefaultActivity.class, AppStartTest.follow(shadowOf(app).getNextStartedActivity()).getClass());
        connected();
    }

    @Test
    public void provisioningSuccessfulStoresTheActivationAndOpensTheMainScreen() throws Exception {
        shadowOf(dpm()).setDeviceOwner(admin);
        PersistableBundle extras = new PersistableBundle();
        // A "kme" key marks a KME enrolment; with no "activation" key the last other value is the activation in Base64.
        extras.putString("kme-enrolment", "1");
        extras.putString("enrolment", base64(payload("1234", EnrolmentTest.CODE, "00000000", "")));
        extras.putString("dualdar-config", "{}");
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL).setClass(app, ProvisioningSuccessActivity.class)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        Activity done = Robolectric.buildActivity(ProvisioningSuccessActivity.class, intent).setup().get();
        EnrolmentTest.until(done::isFinishing);
        assertEquals("KME_DO:" + payload("1234", EnrolmentTest.CODE, "00000000", ""), MDMWrapper.loadString(app, "activation_code"));
        assertEquals(DefaultActivity.class, AppStartTest.follow(shadowOf(app).getNextStartedActivity()).getClass());
        connected();
    }

    @Test
    public void aDeviceTheServerDeactivatedGoesBackToEnrolmentAndEnrolsAgain() throws Exception {
        String url = "https://127.0.0.1:" + server.port();
        ConnectionTest.enrol(server);
        EnrolmentTest.queueDocument(5, "/sdcard/afw.json", "{\"actions\":[{\"package\":\"afw.basic.functions\",\"function\":\"deactivate\",\"parameters\":{}}]}");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        Robolectric.buildService(FirebaseIntentMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server").addData("body", "ping").build());
        Intent[] next = new Intent[1];
        EnrolmentTest.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && EnrollmentActivity.class.getName().equals(next[0].getComponent().getClassName()));
        assertFalse(SMSHelper.isEnrolled());
        assertEquals(DefaultActivity.class, AppStartTest.enrolByQr(AppStartTest.follow(next[0]), url, EnrolmentTest.CODE).getClass());
        connected();
    }

    @Test
    public void aKmeActivationFromOutsideEnrolsTheDevice() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        shadowOf(dpm()).setDeviceOwner(admin);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("350000000000001");
        Intent intent = new Intent().setClass(app, ActivateUMC.class).putExtra("secret", "s3cret")
                .putExtra("activation", "{\"legacyActivation\":\"" + base64(payload("1234", EnrolmentTest.CODE, "00000000", "")) + "\"}");
        Robolectric.buildActivity(ActivateUMC.class, intent).setup();
        EnrolmentTest.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("Device is enrolled", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.sec.enterprise.knox.intent.action.ENROLL".equals(i.getAction())
                && "s3cret".equals(i.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET"))));
        assertEquals(DefaultActivity.class, AppStartTest.follow(shadowOf(app).getNextStartedActivity()).getClass());
        connected();
        // No licence was accepted on the way: none is recorded or reported.
        assertNotEquals(SAFE.LicenseActivationState.SAFE_LicenseAccepted, SAFE.getLicenseState());
        assertFalse(EnrolmentTest.received().stream().anyMatch(r -> r.contains("LicenseAccepted")));
    }
}
