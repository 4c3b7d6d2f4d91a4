package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.activation.ActivationPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensProbeTest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] all = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : all) {
            if (!info.name.startsWith(app.getPackageName())) continue;
            FreshInstall.reset();
            Intent intent = new Intent().setClassName(app, info.name);
            Class<?> cls = Class.forName(info.name);
            if (ActivationActivity.class.isAssignableFrom(cls)) {
                intent.putExtra("payload", new ActivationPayload("1234,https://127.0.0.1,mdm,443,pwd,,code,00000000,code", ActivationPayload.Origin.QR));
            }
            try {
                Activity a = AppStartTest.follow(intent);
                System.out.println("PROBE OK " + info.name + " -> " + (a == null ? null : a.getClass().getSimpleName()));
            } catch (Throwable t) {
                System.out.println("PROBE FAIL " + info.name + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
