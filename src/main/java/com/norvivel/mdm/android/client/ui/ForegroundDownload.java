/*
 * Hands a file download to the system DownloadManager and returns at once, without keeping the
 * download id.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.security.Util;

import java.io.File;

public class ForegroundDownload {

    private static final String TAG = Constants.TAG_PREFFIX + "FGD";

    public static void download(String url, String name, String description, String title, String mimeType) {
        // Makes sure a Downloads folder exists under Util.getPublicFolder(). The request itself
        // saves to the standard public Downloads directory under the given name.
        String path = Util.getPublicFolder().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS;
        File f = new File(path);
        f.mkdirs();

        Uri uri = Uri.parse(url);
        // The download shows a notification while it runs and is allowed on metered and roaming
        // networks.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(title)
                .setDescription(description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                .setMimeType(mimeType)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);
        DownloadManager downloadManager = (DownloadManager) ApplicationContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

}
