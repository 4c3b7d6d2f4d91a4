package com.norvivel.mdm.android.client.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.ConnectionTest;
import com.norvivel.mdm.android.client.EnrolmentTest;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.XmlParseShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

import stubs.server.ManagementServerStandIn;

/**
 * The Settings screen of an enrolled client, opened from the main screen and used by taps on its rows and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmlParseShadow.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServerStandIn server;
    private Activity main;

    /** Enrols through the QR path with what is queued (file name, then its elements) and lets the first connection run. */
    private void enrol(String... queued) throws Exception {
        server = EnrolmentTest.server();
        for (int i = 0; i + 1 < queued.length; i += 2) {
            Files.writeString(EnrolmentTest.dir.resolve("queue/" + queued[i]), queued[i + 1]);
        }
        main = AppStartTest.enrolByQr(AppStartTest.start(), "https://127.0.0.1:" + server.port(), EnrolmentTest.CODE);
        EnrolmentTest.runWork("connection-loop");
    }

    /** Opens Settings by the main screen's button. */
    private PreferencesActivity settings() {
        ConnectionTest.gridButton(main, "Settings").performClick();
        return (PreferencesActivity) AppStartTest.follow(shadowOf(app).getNextStartedActivity());
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Taps the enabled row showing that text, as a user does, and lets the screen's 500 ms refresh run. */
    private static void tap(ListView list, String text) {
        assertTrue(text + " is disabled", enabled(list, text));
        int i = shadowOf(list).findIndexOfItemContainingText(text);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Whether the row showing that text is enabled (a disabled one is greyed and ignores taps). */
    private static boolean enabled(ListView list, String text) {
        shadowOf(list).populateItems();
        int i = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue("no row " + text, i >= 0);
        return ((Preference) list.getItemAtPosition(i)).isEnabled();
    }

    @Test
    public void backUpNowAsksForABackupOfTheIncludedData() throws Exception {
        enrol("10-backup.xml", "<enablemanualbackup>1</enablemanualbackup>");
        PreferencesActivity settings = settings();
        tap(settings.getListView(), "Backup");
        ListView rows = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        tap(rows, "Include calendars");
        tap(rows, "Include contacts");
        assertFalse(enabled(rows, "Back up now"));
        assertEquals("Nothing selected", settings.findPreference(settings.getString(R.string.key_preferences_activity_lauch_backup)).getSummary());
        tap(rows, "Include contacts");
        tap(rows, "Back up now");
        assertEquals("A backup was requested.", ShadowToast.getTextOfLatestToast());
        EnrolmentTest.until(() -> EnrolmentTest.received().stream().anyMatch(r -> r.contains("br_operation=backup\n") && r.contains("br_data=contacts\n")));
    }
}
