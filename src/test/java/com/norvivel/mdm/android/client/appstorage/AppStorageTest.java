package com.norvivel.mdm.android.client.appstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.EnrolmentTest;
import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.ui.AppStorageDetailsActivity;
import com.norvivel.mdm.android.client.ui.AppStorageMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.server.ManagementServerStandIn;

/** The app-storage screen loads the server's catalogue, shows it by category and opens an app's details. */
@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

    private static final String CATALOGUE = "<apps>"
            + "<application><id>1</id><name>Mail</name><version>2.0</version><description>Reads mail</description>"
            + "<category>Office</category><url>https://play.google.com/store/apps/details?id=a.mail</url></application>"
            + "<application><id>2</id><name>Notes</name><version>1.1</version><category>Office</category>"
            + "<download_url>https://files.example/notes.apk</download_url></application>"
            + "<application><id>3</id><category>Office</category><url>https://files.example/a.apk</url></application>"
            + "<application><id>4</id><name>Chess</name><category>Games</category></application>"
            + "<application><id>5</id><name>Maps</name><category>Travel</category><url>https://files.example/maps.apk</url></application>"
            + "</apps>";

    @Test
    public void catalogueIsShownByCategoryAndAnAppOpensItsDetails() throws Exception {
        FreshInstall.reset();
        Path dir = Files.createTempDirectory("server");
        ManagementServerStandIn server = EnrolmentTest.server(dir);
        Files.write(dir.resolve("appstorage.xml"), CATALOGUE.getBytes("UTF-8"));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AppStorageMainActivity.class)
                .putExtra("URL", "https://127.0.0.1:" + server.port() + "/mobile/appstorage.php");
        Activity storage = Robolectric.buildActivity(AppStorageMainActivity.class, intent).setup().get();
        ViewPager pager = storage.findViewById(R.id.pager);
        for (int i = 0; i < 1500 && pager.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        PagerAdapter pages = pager.getAdapter();
        assertEquals(2, pages.getCount());
        assertEquals("OFFICE TRAVEL", pages.getPageTitle(0) + " " + pages.getPageTitle(1));

        Fragment office = ((AppStorageMainActivity) storage).getSupportFragmentManager().getFragments().get(0);
        GridView grid = (GridView) office.getView();
        assertEquals(2, grid.getAdapter().getCount());
        AppView mail = (AppView) grid.getAdapter().getItem(0);
        AppView notes = (AppView) grid.getAdapter().getItem(1);
        assertTrue(mail.getApp().isHasPlay());
        assertEquals("https://files.example/notes.apk", notes.getApp().getDirectUrl());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity details = AppStartTest.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(AppStorageDetailsActivity.class, details.getClass());
        String shown = "";
        for (int id : new int[]{R.id.title_text_view, R.id.company_text_view, R.id.value_text_view}) {
            shown += ((TextView) details.findViewById(id)).getText() + "|";
        }
        assertEquals("Mail|Reads mail|2.0|", shown);
    }

    @Test
    public void anIndentedCatalogueIsShownAlike() throws Exception {
        FreshInstall.reset();
        Path dir = Files.createTempDirectory("server");
        ManagementServerStandIn server = EnrolmentTest.server(dir);
        Files.write(dir.resolve("appstorage.xml"), CATALOGUE.replace("<a", "\n  <a").replace("</a", "\n</a").getBytes("UTF-8"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppStorageMainActivity.class)
                .putExtra("URL", "https://127.0.0.1:" + server.port() + "/mobile/appstorage.php");
        ViewPager pager = Robolectric.buildActivity(AppStorageMainActivity.class, intent).setup().get().findViewById(R.id.pager);
        for (int i = 0; i < 1500 && pager.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        assertEquals(2, pager.getAdapter().getCount());
    }
}
