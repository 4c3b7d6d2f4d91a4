package com.norvivel.mdm.android.client.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every activity the manifest declares opens, started with what the app (or the system) puts in its intent, shows no
 * error box and holds the views its code looks up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /** The ids each screen's code looks up, by the screen that is left showing. */
    private static final Map<String, String> IDS = new HashMap<>();

    static {
        StringBuilder grid = new StringBuilder();
        for (int i = 1; i <= 9; i++) {
            grid.append(" label_").append(i).append(" image_").append(i).append(" icon_").append(i);
        }
        IDS.put("EnrollmentActivity", "b_qr b_alpha b_logs status progressBar1");
        IDS.put("PinConfirmationActivity", "b_continue edit_password status progressBar1");
        IDS.put("ActivateAdminActivity", "b_continue progressBar1");
        IDS.put("DefaultActivity", "service_status service_activity_next_connection b_next_error table_1 portrait_title"
                + " status_landscape_left status_landscape_right status_landscape_left_layout"
                + " status_landscape_right_layout client_name2" + grid);
        IDS.put("ActivityDetails", "activity_details_connections_log");
        IDS.put("PoliciesActivity", "policies_actions");
        IDS.put("BrowserActivity", "web");
        IDS.put("SSPActivity", "webView progressBar");
        IDS.put("AppStorageMainActivity", "pager strip");
        IDS.put("AppStorageDetailsActivity", "image_view title_text_view company_text_view value_text_view b_install");
        IDS.put("CreateSecurityCodeActivity", "b_continue edit_password1 edit_password2 progressBar1");
        IDS.put("SecurityCodeChange", "b_continue b_cancel edit_p1 edit_p2 edit_password1");
        IDS.put("SimChanged", "b_message_pin edit_pin status");
        IDS.put("ServerUntrustedActivity", "b_continue");
        IDS.put("ClientRemovedActivity", "b_continue");
        IDS.put("PhoneNumberConfirmationActivity", "edit_phone b_continue status progressBar1");
        IDS.put("CreateProfileActivity", "edit_username edit_password b_continue progressBar1");
        IDS.put("ActivateSAFE", "b_continue errorMessage progressBar1");
        IDS.put("GetProvisioningModeActivity", "button_do button_wpco b_continue b_enroll b_editText standardT"
                + " user_selects progressBar1");
        IDS.put("PolicyComplianceActivity", "b_continue b_apply b_continue_identify b_editText edit_username"
                + " edit_password initial_text identify_panel progressBar1");
        IDS.put("NFCWizard", "edit_url edit_password wifi_security_type status b_continue progressBar1");
        IDS.put("NFCProvisioning", "b_continue");
        IDS.put("NFCBump", "b_cancel");
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher m = Pattern.compile("<activity\\s+android:name=\"\\.([\\w.]+)\"").matcher(manifest);
        List<Object[]> names = new ArrayList<>();
        while (m.find()) {
            names.add(new Object[] {m.group(1)});
        }
        return names;
    }

    private final String name;

    public ScreensTest(String name) {
        this.name = name;
    }

    @Test
    public void opens() throws Exception {
        FreshInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setComponent(new ComponentName(app, app.getPackageName() + "." + name));
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (ActivationActivity.class.isAssignableFrom(cls)) {
            intent.putExtra("payload", new ActivationPayload("1234,https://mdm.example,mdm,443,pwd,,ID,00000000,CODE",
                    ActivationPayload.Origin.QR));
        } else if (cls == ActivateUMC.class) {
            intent.putExtra("activation", "{\"legacyActivation\":\"CODE\"}").putExtra("secret", "s");
        } else if (cls == AppStorageMainActivity.class) {
            intent.putExtra("URL", MDMWrapper.getInstance().getAppStorageNewXMLURL());
        } else if (cls == GetProvisioningModeActivity.class) {
            intent.setAction(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                    .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_IMEI, "350000000000001")
                    .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER, "SN1");
        } else if (cls == PolicyComplianceActivity.class) {
            intent.setAction(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE);
        }
        // What the server's document and the NFC wizard's earlier steps store before the NFC screens open.
        ThreadSafeEncryptedNoSQLStorage db = MDMWrapper.getInstance().getDB();
        db.setString(Constants.Keys.AFW_NFC_Provisioning.toString(), "{}");
        db.setString(Constants.Keys.AFW_NFC_Wizard.toString(), "{\"wifi_ssid\":\"w\"}");
        db.setString(Constants.Keys.AFW_NFC_QRActivation.toString(),
                "{\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":\"{}\"}");

        Activity shown = AppStartTest.follow(intent);

        assertNotNull(app.getPackageManager().getActivityInfo(intent.getComponent(), 0));
        assertNotNull(name, shown);
        assertNull(name + " shows an error box", ShadowAlertDialog.getLatestAlertDialog());
        String ids = IDS.get(shown.getClass().getSimpleName());
        for (String id : ids == null ? new String[0] : ids.split(" +")) {
            assertNotNull(shown.getClass().getSimpleName() + " lacks " + id,
                    shown.findViewById(R.id.class.getField(id).getInt(null)));
        }
    }
}
