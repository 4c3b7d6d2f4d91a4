/*
 * Shows app-store categories as swipeable tabs in a ViewPager. onCreate either reuses a category
 * list kept from before a configuration change or runs the ParseXML task on the "URL" extra, with
 * this activity set as the task's delegate for processFinish. processFinish stores the result.
 * With code 0 it shows an empty page and a closing dialog; with any other code it hands off to
 * prepareData, which makes one tab per category. The stored list is retained across rotation, so
 * the next instance skips parsing.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.appstorage.AsyncResponse;
import com.norvivel.mdm.android.client.appstorage.CustomFragmentPagerAdapter;
import com.norvivel.mdm.android.client.appstorage.entity.AppCategory;
import com.norvivel.mdm.android.client.appstorage.entity.PageItem;
import com.norvivel.mdm.android.client.appstorage.parsers.ParseXML;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.util.ArrayList;
import java.util.Locale;

public class AppStorageMainActivity extends FragmentActivity implements AsyncResponse {

    private final static String TAG = Constants.TAG_PREFFIX + "AppStorage";
    /**
     * Created with the activity, so each instance has its own task. It is executed only when no
     * retained list exists and the URL is non-blank.
     */
    private final ParseXML asyncTask = new ParseXML(this);
    /**
     * Null until a retained list is restored in onCreate or processFinish stores the task result;
     * prepareData reads it.
     */
    private ArrayList<AppCategory> appstorageResultArray;

    public AppStorageMainActivity() {
        appstorageResultArray = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appstorage_activity_main);
        Bundle extras = getIntent().getExtras();
        // Stays empty without extras. getString returns null for a missing key, which the check
        // before execute also covers.
        String urlString = "";
        if (extras != null) {
            urlString = extras.getString("URL");
            if (Release.VERBOSE) AppLog.d(TAG, "url=" + urlString);
        }

        asyncTask.delegate = this;
        // A non-null value means the activity was recreated, so the earlier result is shown
        // without parsing again.
        @SuppressWarnings("unchecked")
        ArrayList<AppCategory> value = (ArrayList<AppCategory>) getLastCustomNonConfigurationInstance();
        if (value != null) {
            appstorageResultArray = value;
            prepareData();
        } else {
            if (urlString != null && urlString.trim().length() > 0) {
                asyncTask.execute(urlString);
            }
        }

        // getActionBar can return null. The Throwable catch keeps that, or any tinting failure,
        // from breaking onCreate.
        try {
            if (Release.MDM_POST_PARAMTER_ID.equalsIgnoreCase("o2mdm")) {
                getActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.top_bar_dark));
            }
        } catch(Throwable th){
            th.printStackTrace();
        }
    }

    /**
     * Passes the current list to the next instance across rotation. This is null until
     * processFinish runs, or if processFinish received null.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return appstorageResultArray;
    }

    @Override
    public void processFinish(ArrayList<AppCategory> result, long code) {
        appstorageResultArray = result;
        // Code 0 shows one empty page plus a dialog whose accept button finishes the activity. The
        // result was still stored above, so after a rotation it goes through prepareData instead
        // of this dialog.
        if (code == 0) {
            CustomFragmentPagerAdapter adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.strip);;
            tabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tabStrip.setTextSpacing(50);
            tabStrip.setNonPrimaryAlpha(0.3f);
            tabStrip.setDrawFullUnderline(true);
            tabStrip.setTextColor(Color.WHITE);
            tabStrip.setTabIndicatorColor(Color.WHITE);
            PageItem interesting = new PageItem();
            interesting.title = getString(R.string.no_applications);
            interesting.fragmentKind = 0;
            interesting.appList = new ArrayList<>();
            adapter.addItem(interesting);

            viewPager.setAdapter(adapter);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.appstorage_activity_title));
            alertDialog.setMessage(getString(R.string.no_applications));
            alertDialog.setPositiveButton(getString(R.string.button_accept), (dialog, id) -> finish());
            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {
            // Any other code builds the pages from the stored result.
            prepareData();
        }

    }

    private void prepareData() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.strip);;
        tabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tabStrip.setTextSpacing(50);
        tabStrip.setNonPrimaryAlpha(0.3f);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTextColor(Color.WHITE);
        tabStrip.setTabIndicatorColor(Color.WHITE);
        try {
            CustomFragmentPagerAdapter adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());
            // A null or empty list still gets one placeholder tab.
            if (appstorageResultArray != null && appstorageResultArray.size() > 0) {
                for (AppCategory category : appstorageResultArray) {
                    Locale loc = Locale.getDefault();
                    PageItem item = new PageItem();
                    // Names are upper-cased in the device locale, e.g. "games" becomes "GAMES". A
                    // null name throws and is caught below, so the pager gets no adapter.
                    item.title = category.categoryName.toUpperCase(loc);
                    item.fragmentKind = 0;
                    item.appList = category.products;
                    adapter.addItem(item);
                }
            } else {
                PageItem interesting = new PageItem();
                interesting.title = "No applications";
                interesting.fragmentKind = 0;
                interesting.appList = new ArrayList<>();
                adapter.addItem(interesting);
                try {
                    // 25 only tags this call in AppToast's log line; a toast failure is ignored.
                    AppToast.makeText(25,this, getString(R.string.no_applications));
                } catch (Throwable th) {
                }
            }
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            AppLog.e("Exception", e.toString());
        }
    }
}
