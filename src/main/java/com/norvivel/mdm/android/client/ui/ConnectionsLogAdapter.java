/*
 * Feeds a ListView with connection-log entries held as JSONCursor objects. setItems swaps the list
 * in, and callers then call refresh to redraw. getCount and getView read the list through
 * synchronized accessors, and a null list counts as empty. Each row is inflated anew with the
 * entry's creation time and message text; a null entry shows as an empty TextView.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.data.types.DateTime;

import java.util.List;

class ConnectionsLogAdapter extends BaseAdapter {

    private final Context _context;
    private final LayoutInflater _inflater;
    /**
     * Null until setItems is called. The adapter holds the caller's list itself, so later changes
     * to it show on the next redraw.
     */
    private List<JSONCursor> items = null;

    public ConnectionsLogAdapter(Context context)
            throws Exception
    {
        _context = context;
        _inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (_inflater == null) {
            throw new Exception("Couldn't create layout inflater!");
        }

        // No items are set yet, so this only signals an empty data set.
        refresh();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return getItemObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    private View getNormalLayoutView(JSONCursor cursor) {
        TextView time;
        TextView message;
        View layout =
                _inflater.inflate(R.layout.default_activity_connection_log_item_normal, null);

        time = (TextView) layout.findViewById(R.id.textview_left);
        message = (TextView) layout.findViewById(R.id.textview_right);

        ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);
        // The row layout's progress indicator is hidden for log entries.
        progress.setVisibility(View.GONE);

        try {
            // _created_at is in seconds and is turned into milliseconds, e.g. 90 becomes 90000. A
            // formatting error leaves the time view as inflated.
            time.setText(DateTime.formatTimeSmall(cursor._created_at * 1000L));
        } catch(Exception e) {}

        message.setText(cursor.optString("message"));
        return layout;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView a;

        JSONCursor cursor = getItemObject(position);
        if (cursor == null) {
            a = new TextView(_context);
            a.setText("");
            return a;
        } else {
            return getNormalLayoutView(cursor);
        }

    }

    /**
     * Does not notify the view; call refresh afterwards.
     */
    public synchronized void setItems(List<JSONCursor> s) {
        items = s;
    }

    private synchronized int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    private synchronized JSONCursor getItemObject(int p) {
        // A position outside the list throws IndexOutOfBoundsException.
        return (items == null) ? null : items.get(p);
    }
}
