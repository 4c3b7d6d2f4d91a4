/*
 * Copies an APK into the app cache on a background thread and, on a device owner, tries a silent
 * installation of the copy. Back on the main thread it either finishes quietly or opens the system
 * package installer through a FileProvider URI. Every finished run removes the user command stored
 * under key from PolicyUserCommandsList, and a failed copy also triggers the periodic scheduler.
 */
package com.norvivel.mdm.android.client.base.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.filecommands.AppInstallationHelper;
import com.norvivel.mdm.android.client.filecommands.FileTools;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.io.File;

public class InstallThirdPartyApp extends AsyncTask<File, Void, File> {
    private final String key;
    private final Activity context;

    private Activity parentActivity;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it. It stays
     * false when the device is not owner, so the installer screen opens.
     */
    private boolean installed;
    public static final String POLICY_KEY = "policy_key";
    /**
     * Request code under which the installer's result returns to the launching activity.
     */
    private static final int CODE = 5001;
    public static final String TAG = Constants.TAG_PREFFIX + "ITP";

    public InstallThirdPartyApp(Activity aContext, final String aKey, Activity aParentActivity) {
        context = aContext;
        key = aKey;
        parentActivity = aParentActivity;
    }

    @Override
    protected File doInBackground(File... pathOfApk) {
        try {
            AppLog.i(TAG, "Doing in the background the copy:" + pathOfApk[0]);
            final File rootCache = new File(context.getCacheDir(), "documents");
            if (!rootCache.exists()) {
                // Only the documents folder is created here. The copy is named by the current time
                // in milliseconds.
                rootCache.mkdir();
            }
            File finalCache = new File(context.getCacheDir(), "documents/" + System.currentTimeMillis() + ".cached.apk");
            // Any throwable from this check, the copy or the setup returns null, which
            // onPostExecute treats as failure.
            if (!pathOfApk[0].exists()) {
                throw new Exception("File does not exist");
            }
            FileTools.copy(pathOfApk[0], finalCache);
            if (MDM.DO()) {
                try {
                    AppInstallationHelper.installAppUsingAFWFromActivity(context, finalCache.getAbsolutePath(), parentActivity);
                    AppLog.w(TAG, "install worked");
                    setInstalled(true);
                } catch (Throwable aException) {
                    AppLog.w(TAG, "install did not work " + aException.getMessage());
                    setInstalled(false);
                }
            }
            // The copy's path is returned even if the silent install failed, so the installer
            // fallback can use it.
            return finalCache;
        } catch (Throwable aInner) {
            AppLog.e(TAG, aInner.getMessage(), aInner);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File result) {
        if (result != null) {
            AppLog.i(TAG, "file should be there:" + result);
            MDMWrapper.getInstance().getDB().removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), key);
            // not installed silently, so hand the copied package to the system installer
            if (!getInstalled()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared for this package, and the
                // read-URI flag lets the installer open the cached file.
                intent.setDataAndType(FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider",
                        result),
                        "application/vnd.android.package-archive");
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.putExtra(POLICY_KEY, key);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                MDMWrapper.getInstance().getDB().removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), key);
                context.startActivityForResult(intent, CODE);
            }
        } else {
            // Copy failed: the command is dropped without an install attempt, and a scheduler pass
            // is triggered.
            MDMWrapper.getInstance().getDB().removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), key);
            PeriodicScheduler.trigger(PeriodicScheduler.Source.OnDownloadManager);
        }
    }

    public boolean getInstalled() {
        return installed;
    }

    public void setInstalled(boolean value) {
        installed = value;
    }
}
