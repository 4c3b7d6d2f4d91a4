package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.ActivateAdminActivity;
import com.norvivel.mdm.android.client.ui.EnrollmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as Android does it: the manifest's Application, then its launcher activity, then each activity the
 * app itself starts. The README's start command runs this class: it prints the screen shown with its visible texts
 * and writes a screenshot to target/start-&lt;Activity&gt;.png. With -Dmdm.server=https://HOST:PORT -Dmdm.code=CODE (and the
 * JVM trusting that server) it enrols through the QR path as a user would, lets the first connection run, and shows the
 * screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = XmlParseShadow.class)
public class AppStartTest {

    /** Starts the launcher and follows the app's own activity starts; returns the activity left on screen. */
    public static Activity start() throws Exception {
        FreshInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(intent);
    }

    /** Starts the activity the intent names, then each activity of this app that it starts in turn. */
    public static Activity follow(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Activity shown = null;
        while (intent != null && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("start: " + cls.getSimpleName());
                shown = Robolectric.buildActivity(cls, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        return shown;
    }

    /**
     * Enrols from the enrolment screen as a user does with a QR code made for the server URL and activation code: taps
     * the QR button, the scanner stand-in hands back the code, then the device-admin prompt is accepted.
     */
    public static Activity enrolByQr(Activity enrolment, String server, String code) {
        Application app = RuntimeEnvironment.getApplication();
        URI uri = URI.create(server);
        String payload = "1234," + uri.getScheme() + "://" + uri.getHost() + ",mdm," + uri.getPort() + ",,," + code
                + ",00000000," + code;
        // From Android 10 the code takes a device-admin payload only on a device that this app owns (set up so by the
        // provisioning that hands it the QR code).
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        dpm.setDeviceOwner(MDMDeviceAdminReceiver.getComponentName(app));
        scan(enrolment, payload);
        return acceptAdmin(enrolment);
    }

    /** Taps the enrolment screen's QR button; the scanner stand-in hands back a QR code of that activation payload. */
    public static void scan(Activity enrolment, String payload) {
        shadowOf(enrolment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        enrolment.findViewById(R.id.b_qr).performClick();
        IntentForResult scan = shadowOf(enrolment).getNextStartedActivityForResult();
        shadowOf(enrolment.getApplication()).getNextStartedActivity();
        scan.intent.putExtra("SCAN_RESULT", "{" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "}");
        Activity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, scan.intent).setup().get();
        shadowOf(enrolment).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Follows the activities the enrolment screen started, accepting the device-admin prompt as a user does. */
    public static Activity acceptAdmin(Activity enrolment) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && ActivateAdminActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity admin = Robolectric.buildActivity(ActivateAdminActivity.class, next).setup().get();
            IntentForResult prompt = shadowOf(admin).getNextStartedActivityForResult();
            shadowOf(app).getNextStartedActivity();
            dpm.setActiveAdmin((ComponentName) prompt.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            shadowOf(admin).receiveResult(prompt.intent, Activity.RESULT_OK, null);
            next = shadowOf(app).getNextStartedActivity();
        }
        return next == null ? enrolment : follow(next);
    }

    /** Prints the activity's visible texts and writes its screenshot under target/. */
    public static List<String> show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen: " + activity.getClass().getName());
        for (String t : texts) {
            System.out.println("  | " + t);
        }
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    @Test
    public void freshInstallStartsAtEnrollment() throws Exception {
        Activity shown = start();
        assertEquals(EnrollmentActivity.class, shown.getClass());
        if (System.getProperty("mdm.server") != null) {
            shown = enrolByQr(shown, System.getProperty("mdm.server"), System.getProperty("mdm.code"));
            EnrolmentTest.runWork("connection-loop");
        }
        show(shown);
    }
}
