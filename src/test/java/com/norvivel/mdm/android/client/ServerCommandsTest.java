package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import stubs.server.ManagementServerStandIn;

/** Commands the server sends an enrolled device: by SMS, and as documents queued in the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class ServerCommandsTest {

    /** A GSM SMS-DELIVER PDU in UCS-2 from +15550100 (as ReceiversTest builds them). */
    private static byte[] smsPdu(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.writeBytes(new byte[]{0x00, 0x04, 0x08, (byte) 0x91, 0x51, 0x55, 0x10, 0x00, 0x00, 0x08,
                0x52, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00, (byte) body.length});
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** Delivers one SMS as the system does (an ordered SMS_RECEIVED broadcast). */
    private static void deliverSms(String text) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new byte[][]{smsPdu(text)}), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsLockCommandLocksAnEnrolledDeviceAndAPersonalSmsIsLeftAlone() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppStartTest.enrolByQr(AppStartTest.start(), "https://127.0.0.1:" + server.port(), EnrolmentTest.CODE);
            EnrolmentTest.runWork("connection-loop");
            // A device-admin enrolment made before Android 10: the app is the device's admin, not its owner.
            DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
            shadowOf(dpm).setDeviceOwner(null);

            deliverSms("Hello, see you at 5");
            assertEquals(0, MDM.DB().getCount(Constants.MESSAGES_TABLE_NAME));

            // command 20 (lock) with code 2468, for this device (mdm id 5), in one part, Base64-encoded
            String command = Base64.getEncoder().encodeToString("|20|1|2468".getBytes(StandardCharsets.UTF_8));
            deliverSms("//MDM///" + new MDMDeviceInfo(app).getIMEI() + "/5/" + command + "/11/");
            KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
            EnrolmentTest.until(keyguard::isDeviceLocked);
            assertEquals("2468", shadowOf(dpm).getLastSetPassword());
        } finally {
            server.stop();
        }
    }

    @Test
    public void queuedIssueCommandDocumentLocksSetsThePasswordAndIsReported() throws Exception {
        ManagementServerStandIn server = EnrolmentTest.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String document = "{\"document\":[{\"type\":\"LOCK\"},{\"type\":\"RESET_PASSWORD\",\"newPassword\":\"2580\"}]}";
            Files.writeString(EnrolmentTest.dir.resolve("queue/01-issue-command.xml"),
                    "<command id=\"31\" type=\"push-document-to-device\"><param name=\"data\">android-enterprise-issue-command"
                    + "</param><param name=\"content\">" + Base64.getEncoder().encodeToString(document.getBytes(StandardCharsets.UTF_8))
                    + "</param></command>");
            AppStartTest.enrolByQr(AppStartTest.start(), "https://127.0.0.1:" + server.port(), EnrolmentTest.CODE);
            EnrolmentTest.runWork("connection-loop");
            assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
            assertEquals("2580", shadowOf(app.getSystemService(DevicePolicyManager.class)).getLastSetPassword());
            assertTrue(EnrolmentTest.received().stream().anyMatch(r -> r.contains("push_report.php")
                    && r.contains("issueCommandsPolicy") && r.contains("fconf=31=0=")));
        } finally {
            server.stop();
        }
    }
}
