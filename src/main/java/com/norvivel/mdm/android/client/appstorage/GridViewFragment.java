/*
 * Shows one page of apps as a grid built in code and opens an app when tapped. The app list comes
 * from the fragment arguments under "list", is wrapped into AppView items and shown through
 * AppListAdapter. A tap either starts the details activity or opens the app's href with a view
 * intent.
 */
package com.norvivel.mdm.android.client.appstorage;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.appstorage.entity.App;
import com.norvivel.mdm.android.client.ui.AppStorageDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class GridViewFragment
    extends Fragment
{
    @Override
    public View onCreateView(final LayoutInflater layoutInflater,
                             final ViewGroup      container,
                             final Bundle         savedInstanceState) {

        final GridView gridView = new GridView(getActivity());

        // Two columns in landscape, one in every other orientation.
        final Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(2);
        }
        else {
            gridView.setNumColumns(1);
        }

        // Requires arguments to have been set; a missing "list" entry yields null, which
        // encapsulate turns into an empty grid.
        final ArrayList<App> args = (ArrayList<App>) getArguments().get("list");
        final List<AppView> appItems = encapsulate(args);
        final AppListAdapter adapter = new AppListAdapter(getActivity(), R.layout.appstorage_item_app, appItems);

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener( (parent, view, position, id) -> {
            FragmentActivity fa = getActivity();
            // Any failure here, including the null-item case thrown below, is swallowed, so the
            // tap simply does nothing.
            try {
                final AppView appItem = adapter.getItem(position);
                if (appItem == null) {
                    throw new NullPointerException();
                }

                final App app = appItem.getApp();

                if (AppHelper.shouldShowDetailActivity(app)) {
                    final Intent intentDetails = new Intent(fa, AppStorageDetailsActivity.class);
                    // The selected app is handed to the details screen through this static field
                    // before the activity starts, not through intent extras.
                    AppStorageDetailsActivity.app = app;
                    startActivity(intentDetails);
                } else {
                    final Intent intentStore = new Intent(Intent.ACTION_VIEW);
                    intentStore.setData(Uri.parse(app.href));
                    startActivity(intentStore);
                }
            } catch(Exception ex) {

            }
        });

        return gridView;
    }

    /**
     * Wraps each App in its own AppView in the same order, so adapter positions match list
     * indices.
     */
    private List<AppView> encapsulate(final ArrayList<App> apps) {

        final ArrayList<AppView> appViews = new ArrayList<>();
        if (apps == null) return appViews;

        for(int i=0;i<apps.size();i++) {
            appViews.add(new AppView(apps.get(i)));
        }
        return appViews;
    }
}
