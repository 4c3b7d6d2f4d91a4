package com.norvivel.mdm.android.client.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.firebase.FirebaseIntentMessagingService;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.ui.EnrollmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/** Receivers and services, each reached the way Android delivers to it through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        FreshInstall.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** A GSM SMS-DELIVER PDU in UCS-2 from +15550100, sent at the given seconds past 10:00 on 17.12.25. */
    public static byte[] pdu(String text, int second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.writeBytes(new byte[]{0x00, 0x04, 0x08, (byte) 0x91, 0x51, 0x55, 0x10, 0x00, 0x00, 0x08,
                0x52, 0x21, 0x71, 0x01, 0x00, (byte) ((second % 10) << 4 | second / 10), 0x00, (byte) body.length});
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** Delivers the PDUs as the system does an SMS (an ordered SMS_RECEIVED broadcast). */
    public static void sms(byte[]... pdus) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus);
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS"); // as the system holds it
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activationSmsPartsAreJoinedAndOpenEnrolment() throws Exception {
        sms(pdu("Hello", 1));
        assertNull(shadowOf(app).getNextStartedActivity());

        sms(pdu("MDM Client. (eyJhIjox", 2), pdu("fQ==)", 2));
        LinkedList<NoSQLObject> stored = MDM.DB().getAll(Constants.MESSAGES_TABLE_NAME);
        assertEquals(1, stored.size());
        JSONObject row = new JSONObject(stored.get(0).getValue());
        assertEquals("MDM Client. (eyJhIjoxfQ==)", row.getString("body"));
        assertEquals("+15550100", row.getString("sender"));
        assertEquals(EnrollmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void push(String body, String type) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("client").addData("body", body);
        if (type != null) {
            message.addData("type", type);
        }
        Robolectric.buildService(FirebaseIntentMessagingService.class).get().onMessageReceived(message.build());
    }

    @Test
    public void pushOfARequestIsQueuedAnyOtherForcesAConnection() throws Exception {
        push("hello", "PushDisplayNotification");
        push("@{\"type\":\"Connect\"}", null); // a command run at once: a request is queued too
        assertEquals(2, MDM.DB().getCount(Constants.PUSH_COMMANDS_COLLECTION));
        assertFalse(MDMWrapper.hasFlag(app, MDMServiceClient.UserRequests.FORCE_CONNECTION.toString()));

        push("wake up", "NoSuchType");
        assertEquals(2, MDM.DB().getCount(Constants.PUSH_COMMANDS_COLLECTION));
        assertTrue(MDMWrapper.hasFlag(app, MDMServiceClient.UserRequests.FORCE_CONNECTION.toString()));
    }

    @Test
    public void refusedKnoxLicenceIsRecordedAndReported() throws Exception {
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 201));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject row = new JSONObject(MDM.DB().getAll("AsyncOperations").get(0).getValue());
        assertEquals("KnoxLicenseActivation", row.getString("type"));
        assertEquals(201, row.getInt("errorCode"));
        assertTrue(MDMWrapper.hasFlag(app, MDMServiceClient.UserRequests.FORCE_CONNECTION.toString()));
    }

    @Test
    public void restrictionsProxyAnswersWithTheManagedConfiguration() throws Exception {
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(app);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setProfileOwner(admin);
        Bundle config = new Bundle();
        config.putString("server", "mail.example");
        dpm.setApplicationRestrictions(admin, "org.example.mail", config);

        Messenger proxy = new Messenger(Robolectric.buildService(AppRestrictionsProxy.class).create().get().onBind(new Intent()));
        ShadowBinder.setCallingUid(10123); // the asking app is org.example.mail
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "org.example.mail");
        Message[] reply = new Message[1];
        Message ask = Message.obtain(null, 1);
        ask.getData().putString("packageName", "org.example.mail");
        ask.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> (reply[0] = Message.obtain(m)) != null));
        proxy.send(ask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mail.example", reply[0].getData().getBundle("restrictions").getString("server"));
    }

    @Test
    public void umcServiceWorksUnderAWakeLock() {
        Robolectric.buildService(UMC_Service.class).create().get().onHandleIntent(new Intent());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock != null && !lock.isHeld());
    }
}
