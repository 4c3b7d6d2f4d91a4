/*
 * Runs the install flow for a store app. UI_onPressedInstall shows a popup on the button with only
 * the sources the app offers. The chosen item either opens the app's href in an external viewer or
 * starts a NotifyAppInstallRequest. Both paths report through onFinish, which shows a success
 * toast for a null exception and a failure toast with the exception's message otherwise, unless
 * silent is set.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.PopupMenu;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.appstorage.NotifyAppInstallRequest;
import com.norvivel.mdm.android.client.appstorage.entity.App;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class AppStorageHelper {

	private static final String TAG = Constants.TAG_PREFFIX+"ASH";

	public static void onFinish(Activity activity,Throwable exception, boolean silent){

		// A null exception means success; otherwise the localized message is appended to the
		// failure text.
		String message = (exception == null ?
				activity.getString(R.string.app_installed_ok)
				:
				activity.getString(R.string.app_fail_to_install)+
						exception.getLocalizedMessage());

		if (!silent)
			AppToast.makeText(18,activity,message);
	}
	
    public static void UI_onPressedInstall(final Activity activity, final App app, Button button) {

    	
        AppLog.i(TAG,"Install starts ");

        PopupMenu popup = new PopupMenu(activity, button);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.appstorage_install, popup.getMenu());

        MenuItem miMDM = popup.getMenu().findItem(R.id.option_mdm);
        MenuItem miGoogle = popup.getMenu().findItem(R.id.option_google);
        MenuItem miBrowser = popup.getMenu().findItem(R.id.option_browser);
        MenuItem miDirect = popup.getMenu().findItem(R.id.option_direct);

        // The MDM item covers both the MDM and legacy sources. An item is hidden when its source
        // is missing, so an app with no sources gets a popup with no visible items.
        miMDM.setVisible(app.isHasMDM() || app.isHasLegacy());
        miGoogle.setVisible(app.isHasPlay());
        miBrowser.setVisible(app.isHasAPK());
        miDirect.setVisible(app.isHasDirect());
        
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
		        AppLog.i(TAG, "Installing with item " + item.getItemId());
		        
		        // The browser and store items both just open href; they differ only in which flag
		        // made them visible.
		        if ((item.getItemId() == R.id.option_browser) || (item.getItemId() == R.id.option_google)){
		        	openInUrl(activity, app);
		        	return true;
		        }
		        else if (item.getItemId() == R.id.option_direct){
					downloadOrRequest(activity, app, true);
					return true;
		        }
		        else{
					downloadOrRequest(activity, app, false);
		        	return true;
		        }
			}
		});
        popup.show();

    }

    private static void downloadOrRequest(final Activity activity, final App app, boolean silent){

		try {
	        NotifyAppInstallRequest request = new NotifyAppInstallRequest(activity, activity.getString(R.string.downloading),
	        		app,silent);

			// The delegate captures silent, so the result toast follows the same setting as the
			// request.
			request.delegate = exception -> onFinish(activity,exception,silent);

            request.execute("");

        } catch (Exception exp) {

			AppLog.e(TAG,exp.getMessage(), exp);
        }
    }

    private static void openInUrl(Activity activity,App app){
        Intent browse = new Intent( Intent.ACTION_VIEW );
        AppLog.i(TAG, "trying to install is Market:" + app.href);
        browse.setData(Uri.parse(app.href));
        try {
            activity.startActivity( browse );
        } catch (ActivityNotFoundException e) {
            AppLog.e(TAG, e.getMessage(), e);
            onFinish(activity, e, false);
        }
    }
}
