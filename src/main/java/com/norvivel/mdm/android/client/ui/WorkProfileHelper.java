/*
 * Work-profile actions started from a DefaultActivity. switchTo sends the user to the home screen
 * only when this package is the profile owner, and shows a toast either way. test starts
 * RetrieveFeedTask, which downloads an APK on a background thread and then opens the package
 * installer on it through the app's FileProvider. The task stores the activity it was given in a
 * field, so onPostExecute can start the installer from the main thread.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.afw.DownloadHelper;

import java.io.File;

class WorkProfileHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "WPH";

    public static void test(DefaultActivity activity){
        new RetrieveFeedTask().execute(activity);
    }

    public static void switchTo(DefaultActivity activity) {
        DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The profile-owner check uses the activity's own package name. In any other state only a
        // toast is shown.
        if (dpm.isProfileOwnerApp(activity.getPackageName())){

            AppToast.makeText(0, activity, "Switching");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        else{
            AppToast.makeText(0, activity, "App is not the profile owner of a work profile.");
        }
    }

    /**
     * execute must get at least one activity; only the first is used, and an empty call throws in
     * the background thread.
     */
    static class RetrieveFeedTask extends AsyncTask<DefaultActivity, Void, File> {

        private DefaultActivity activity;

        @Override
        protected File doInBackground(DefaultActivity... _activity) {
            setActivity(_activity[0]);
            try {
                // Any exception is logged and mapped to a null result.
                return DownloadHelper.downloadToCachedFile(activity, "https://files.example/ti5x.apk");
            } catch (Exception e) {
                AppLog.e(TAG, e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File apk) {
            // Download failed, nothing to install
            if (apk == null) {
                return;
            }
            Intent goInstall = new Intent(Intent.ACTION_VIEW);
            // The APK is exposed through the "<package>.fileprovider" authority rather than a raw
            // file path, so the installer can read it once granted.
            goInstall.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk), "application/vnd.android.package-archive");
            goInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // setFlags replaces all flags, so the read-URI grant must be set in this same call
            // alongside the task flags.
            goInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(goInstall);
        }

        public DefaultActivity getActivity() {
            return activity;
        }

        public void setActivity(DefaultActivity activity) {
            this.activity = activity;
        }
    }
}
