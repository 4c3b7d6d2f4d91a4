/*
 * Reads the download id from incoming DownloadManager broadcasts, using -1 when the intent has no
 * EXTRA_DOWNLOAD_ID.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.Constants;

public class DownloadReceiver extends BroadcastReceiver {
    private static final String TAG = Constants.TAG_PREFFIX + "DRX";

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is skipped, so no extra is read from it.
        if (intent != null) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        }

    }
}
