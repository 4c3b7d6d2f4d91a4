/*
 * Array adapter that hands each grid cell over to its AppView, so every list item inflates and
 * binds its own layout.
 */
package com.norvivel.mdm.android.client.appstorage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

class AppListAdapter
        extends ArrayAdapter<AppView>
{
    public AppListAdapter(final Context context,
                          final int resourceID,
                          final List<AppView> appItems) {
        super(context, resourceID, appItems);
    }

    /**
     * The resource ID given to the constructor and the recycled convertView are not used here; the
     * view comes from AppView, which caches it per item.
     */
    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent)
    {
        return getItem(position).getView(parent, getContext());
    }
}
