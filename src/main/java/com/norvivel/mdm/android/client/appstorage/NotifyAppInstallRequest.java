package com.norvivel.mdm.android.client.appstorage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.norvivel.mdm.android.client.appstorage.entity.App;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.AppManager;
import com.norvivel.mdm.android.client.base.web.HTTPPostConnection;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.thirdparty.afw.DownloadHelper;

import java.io.File;

/**
 * Carries out an install chosen in the app storage. An entry with an MDM route, when not silent,
 * is requested from the server by posting to its mdm_url (the server then sends the install).
 * Otherwise (the direct option, or a legacy entry) the client downloads the package from the
 * entry's direct url and installs it. The delegate gets null on success and the failure
 * otherwise. A silent request shows no progress dialog.
 */
public class NotifyAppInstallRequest extends AsyncTask<String, Void, Throwable> {

    private static final String TAG = Constants.TAG_PREFFIX + "NAIR";

    public AsyncResponseString delegate = null;

    private final Activity activity;
    private final String progressText;
    private final App app;
    private final boolean silent;
    private ProgressDialog dialog;
    private File downloaded;

    public NotifyAppInstallRequest(Activity activity, String progressText, App app, boolean silent) {
        this.activity = activity;
        this.progressText = progressText;
        this.app = app;
        this.silent = silent;
    }

    @Override
    protected void onPreExecute() {
        if (!silent) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(progressText);
            dialog.show();
        }
    }

    @Override
    protected Throwable doInBackground(String... strings) {
        try {
            if (!silent && app.isHasMDM()) {
                AppLog.i(TAG, "requesting install from server: " + app.appID);
                new HTTPPostConnection(new HTTPURLParameter(app.mdmUrl), false).connect();
            } else {
                String url = app.getDirectUrl();
                if (url == null) {
                    throw new IllegalStateException("No download url for " + app.title);
                }
                AppLog.i(TAG, "downloading: " + url);
                downloaded = DownloadHelper.downloadToCachedFile(activity, url);
            }
            return null;
        } catch (Throwable t) {
            AppLog.e(TAG, "install request failed: " + t.getMessage(), t);
            return t;
        }
    }

    @Override
    protected void onPostExecute(Throwable result) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (result == null && downloaded != null) {
            AppManager.installExternalApk(activity, downloaded, "--", activity);
        }
        if (delegate != null) {
            delegate.appInstallFinish(result);
        }
    }
}
