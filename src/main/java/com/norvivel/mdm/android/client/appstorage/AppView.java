/*
 * Wraps one App and lazily builds its list-row view. The row layout is inflated once per AppView,
 * and the title, a blank company line and the app's subText are bound to it. The Base64 icon, when
 * present, is decoded onto the row's image view.
 */
package com.norvivel.mdm.android.client.appstorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.appstorage.entity.App;

class AppView {

    private final App app;
    /**
     * Stays null when the app has no icon string or decoding throws, so buildIcon can return null.
     */
    private ImageView iconView;
    /**
     * Cached row returned on every later getView call, whatever parent or context is passed then.
     */
    private View      loadedView;

    public AppView(final App _app) {
        app = _app;
    }

    /**
     * Decodes iconBitmapB64 only on the first successful call; a Base64 decode failure is
     * swallowed and leaves iconView null, so a later call tries again.
     */
    private ImageView buildIcon(final View v) {
        try {
            if (iconView == null) {
                if (getApp().iconBitmapB64 != null && getApp().iconBitmapB64.length() > 0) {
                    byte imageAsBytes[] = Base64.decode(getApp().iconBitmapB64, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    iconView = v.findViewById(R.id.image_view);
                    iconView.setImageBitmap(bmp);
                }
            }
        } catch(Exception ex) {
            // This can fail, ignore
        }
        return iconView;
    }

    public View getView(final ViewGroup viewGroup,
                        final Context context) {
        // The first call inflates against viewGroup without attaching to it and binds the texts;
        // later calls skip all binding.
        if (loadedView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadedView = layoutInflater.inflate(R.layout.appstorage_item_app, viewGroup, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = buildIcon(loadedView);
            viewHolder.titleTextView   = loadedView.findViewById(R.id.title_text_view);
            viewHolder.companyTextView = loadedView.findViewById(R.id.company_text_view);
            viewHolder.valueTextView   = loadedView.findViewById(R.id.value_text_view);
            viewHolder.titleTextView.setText(getApp().title);
            viewHolder.companyTextView.setText("");
            viewHolder.valueTextView.setText(getApp().subText);
        }
        return loadedView;
    }

    public App getApp()
    {
        return app;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView  titleTextView;
        public TextView  companyTextView;
        public TextView  valueTextView;
    }
}
