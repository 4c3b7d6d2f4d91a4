package com.norvivel.mdm.android.client.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.MDMClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.ClientRemovedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Rules of the daemon helpers, run from the code that starts them. */
@RunWith(RobolectricTestRunner.class)
public class DaemonJobsTest {

    @Test
    public void removedClientOpensClientRemovedAtLaunch() throws Exception {
        MDMWrapper.storeString(RuntimeEnvironment.getApplication(), "activation_code", "1234");
        MDMWrapper.setFlag(Constants.Flags.RequestUninstall.toString(), RuntimeEnvironment.getApplication());
        assertEquals(ClientRemovedActivity.class, AppStartTest.start().getClass());
    }

    @Test
    public void simChangeWipesOnlyAfterTheTimeout() throws Exception {
        FreshInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(MDMDeviceAdminReceiver.getComponentName(app));
        long wiped = shadowOf(dpm).getWipeCalledTimes();
        long minute = Constants.TIME_1_MINUTE;
        MDMWrapper.storeString(app, Constants.SIM_CHANGE_FLAG, Long.toString(System.currentTimeMillis() - 119 * minute));
        AllTimePeriodic.run();
        assertEquals(wiped, shadowOf(dpm).getWipeCalledTimes());
        MDMWrapper.storeString(app, Constants.SIM_CHANGE_FLAG, Long.toString(System.currentTimeMillis() - 121 * minute));
        AllTimePeriodic.run();
        assertEquals(wiped + 1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void enrolmentIdIsDroppedOnAnotherDevice() throws Exception {
        FreshInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        String id = Constants.Flags.EnrollmentID.name();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        MDMWrapper.storeString(app, id, "uuid-1");
        UniquenessHelper.check();
        UniquenessHelper.check();
        assertEquals("uuid-1", MDMWrapper.loadString(app, id));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
        UniquenessHelper.check();
        assertNull(MDMWrapper.loadString(app, id));
    }

    @Test
    public void uninstallWaitsForAConnectionThatReportsIt() throws Exception {
        FreshInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        MDMClient.uninstallMe(false);
        PostActions.run(app, null);
        PostActions.run(app, null);
        assertTrue(MDMWrapper.getFlag(app, Constants.Flags.RequestUninstall.toString()) <= 0);

        Thread.sleep(5);
        MDMWrapper.setFlag("CONNECTED_SUCCESFULLY_FLAG", app);
        PostActions.run(app, null);
        assertTrue(MDMWrapper.getFlag(app, Constants.Flags.RequestUninstall.toString()) > 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(666));
    }

    @Test
    public void deviceOwnerGrantsItsDangerousPermissionsOnce() throws Exception {
        FreshInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(app);
        shadowOf(dpm).setDeviceOwner(admin);
        Provisioning.execute(app);
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, app.getPackageName(), Manifest.permission.READ_CONTACTS));
        assertTrue(MDMWrapper.getFlag(app, Constants.Flags.ManagedProfileConfiguration.toString()) > 0);
    }

    @Test
    public void queuedCommandFileRunsOnceAndNotificationsKeepOneEntryPerText() throws Exception {
        FreshInstall.reset();
        MDMWrapper wrapper = MDMWrapper.getInstance();
        File file = new File(wrapper.getAppContext().getFilesDir(), "cmds.json");
        Files.write(file.toPath(), "{\"commands\":[{\"type\":\"PushDisplayNotification\",\"body\":\"hi\"}]}".getBytes());
        PushNotificationHelper.run("cmds.json");
        PushNotificationHelper.execute(wrapper);
        PushNotificationHelper.execute(wrapper);
        assertEquals(1, MDM.DB().getCount(Constants.PUSH_COMMANDS_COLLECTION));
        assertFalse(file.exists());

        for (String body : new String[]{"a", "b", "a"}) {
            MDM.DB().push(Constants.NOTIFICATION_COLLECTION, "{\"body\":\"" + body + "\"}", 0);
        }
        PushNotificationHelper.dedupe();
        assertEquals(2, MDM.DB().getCount(Constants.NOTIFICATION_COLLECTION));
    }
}
