/*
 * Shows the details of one store app and offers ways to install it. The app arrives through the
 * static field app, which must be set before this activity starts. onCreate copies it, decodes the
 * Base64 icon, fills the text views, logs the install-source flags and wires the install button to
 * AppStorageHelper's popup. An error while filling the screen is logged and leaves the remaining
 * views unfilled. A separate step tints the action bar for one release id.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.appstorage.entity.App;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class AppStorageDetailsActivity extends Activity {

	
	private App item;
	/**
	 * Static hand-off from the launching screen. If it is null, reading iconBitmapB64 throws and
	 * the catch below logs it, leaving the views empty.
	 */
	public static App app;
	private final static String TAG = Constants.TAG_PREFFIX+"APPSTORAGE" ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.appstorage_item_app_details);
		
        try {
            item = app;
	        String imgBytesBase64 = item.iconBitmapB64;
	        if ((imgBytesBase64!=null) && ((imgBytesBase64.length()>0))) {
	            // Flag 0 is Base64.DEFAULT; malformed input makes decode throw, which the
	            // surrounding catch logs.
	            byte[] imgBytes = Base64.decode(imgBytesBase64, 0);
	            // decodeByteArray returns null for bytes that are not an image, which leaves the
	            // image view without a picture.
	            Bitmap bm = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
	            ImageView photo = (ImageView) findViewById(R.id.image_view);
	            photo.setImageBitmap(bm);
	        }

	        AppLog.i(TAG,"app:href = " + app.href);
	        AppLog.i(TAG,"app:mdmurl = " + app.mdmUrl);

	        AppLog.i(TAG,"app:directUrl = " + app.getDirectUrl());
	        AppLog.i(TAG,"app:hasLegacy = " + app.isHasLegacy());
	        AppLog.i(TAG,"app:hasApk = " + app.isHasAPK());
	        AppLog.i(TAG,"app:hasDirect = " + app.isHasDirect());
	        AppLog.i(TAG,"app:hasPlay = " + app.isHasPlay());
	
	        TextView title = (TextView) findViewById(R.id.title_text_view);
	        TextView company = (TextView) findViewById(R.id.company_text_view);
	        TextView value = (TextView) findViewById(R.id.value_text_view);
	        
	        title.setText(item.title);
	        company.setText(item.subText2);
	        value.setText(item.subText);
	
	        // Lets the company text scroll when it is longer than its view.
	        company.setMovementMethod(new ScrollingMovementMethod());
	
	        Button b_install = (Button) findViewById(R.id.b_install);
            // The button is passed along so the install popup is anchored to it.
            b_install.setOnClickListener(v -> AppStorageHelper.UI_onPressedInstall(this, item, b_install));
	        } catch (Exception exp) {
	            AppLog.e(TAG,exp.toString(), exp);
	        }

		// The action bar tint applies only when the release post parameter id matches one value.
		// getActionBar can return null when the theme has no action bar, and any error here is
		// just printed.
		try{
			if (Release.MDM_POST_PARAMTER_ID.equalsIgnoreCase("o2mdm")){
				getActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this,R.color.top_bar_dark));
			}
		}catch(Throwable error){
			error.printStackTrace();
		}

	}
	
	@Override
	public void onBackPressed() {

		finish();
	}
}
