package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.mdm.android.client.firebase.FirebaseIntentMessagingService;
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

import java.time.Duration;

import stubs.server.ManagementServerStandIn;

/** The connections of an enrolled client: what starts them, and what the main screen and the activity log show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class ConnectionTest {

    private ManagementServerStandIn server;
    private Activity main;

    @Before
    public void enrolAndConnect() throws Exception {
        server = EnrolmentTest.server();
        main = AppStartTest.enrolByQr(AppStartTest.start(), "https://127.0.0.1:" + server.port(), EnrolmentTest.CODE);
        EnrolmentTest.runWork("connection-loop");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The trigger makes the client connect to the stand-in (once at least a minute has passed since the last). */
    static void connects(Runnable trigger) throws Exception {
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
    private static View gridButton(Activity a, String label) {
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
}
