package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Algorithms;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.NoSQLObject;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Downloads the app of one DownloadApp entry of PolicyUserCommandsList (input "key", from
 * PeriodicScheduler.kickAppDownload). While it runs the entry is DownloadAppInProgress with its
 * progress; when done it becomes InstallDownloadedApp with "downloadFile", as promptInstall
 * stores it; on failure it goes back to DownloadApp with "error", so the user can try again.
 */
public class DownloadWorker extends Worker {

    private static final String TAG = Constants.TAG_PREFFIX + "DLW";
    private static final String LIST = Constants.Collections.PolicyUserCommandsList.toString();
    /**
     * Keys being downloaded by this process; an in-progress entry with another key is stale.
     */
    private static final Set<String> running = Collections.synchronizedSet(new HashSet<>());

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Turns every DownloadAppInProgress entry that no download of this process is working on
     * (the process ended during the download) back into DownloadApp.
     */
    public static void clearPending() {
        LinkedList<NoSQLObject> all = MDM.DB().getAll(LIST);
        if (all == null) {
            return;
        }
        for (NoSQLObject o : all) {
            try {
                JSONObject entry = new JSONObject(o.getValue());
                String key = entry.optString("key");
                if ("DownloadAppInProgress".equals(entry.optString("type")) && !running.contains(key)) {
                    AppLog.w(TAG, "clearing stale download " + key);
                    entry.put("type", Constants.PolicyType.DownloadApp.toString());
                    store(entry);
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        }
    }

    private static void store(JSONObject entry) {
        MDM.DB().safePushAs(LIST, entry.optString("key"), entry.toString(), 0);
    }

    @NonNull
    @Override
    public Result doWork() {
        String key = getInputData().getString("key");
        NoSQLObject stored = key == null ? null : MDM.DB().get(LIST, key);
        if (stored == null) {
            AppLog.w(TAG, "no download entry for " + key);
            return Result.failure(new Data.Builder().putString("result", "notFound").build());
        }
        running.add(key);
        JSONObject entry = null;
        try {
            entry = new JSONObject(stored.getValue());
            String url = entry.getString("source");
            File file = new File(getApplicationContext().getFilesDir(),
                    System.currentTimeMillis() + "." + Algorithms.generateHashMD5(url.getBytes()) + ".apk");
            download(entry, url, file);
            entry.remove("error");
            entry.put("type", Constants.PolicyType.InstallDownloadedApp.toString());
            entry.put("downloadFile", file.getAbsolutePath());
            store(entry);
            MDMWrapper.getInstance().clearPolicyTimer();
            AppLog.i(TAG, "downloaded " + key + " => " + file.getAbsolutePath());
            return Result.success(new Data.Builder().putString("result", file.getAbsolutePath()).build());
        } catch (Throwable t) {
            AppLog.w(TAG, "download of " + key + " failed: " + t.getMessage(), t);
            try {
                if (entry != null) {
                    entry.put("type", Constants.PolicyType.DownloadApp.toString());
                    entry.put("error", String.valueOf(t.getMessage()));
                    store(entry);
                }
            } catch (Throwable ignored) {
            }
            return Result.failure(new Data.Builder().putString("result", "error").build());
        } finally {
            running.remove(key);
        }
    }

    /**
     * Copies the URL into the file; the entry's progress is stored each time it grows by 5%.
     */
    private void download(JSONObject entry, String url, File file) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        long size = connection.getContentLengthLong();
        long soFar = 0;
        int lastPercent = -5;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                soFar += read;
                int percent = size > 0 ? (int) (soFar * 100 / size) : 0;
                if (percent >= lastPercent + 5) {
                    lastPercent = percent;
                    entry.put("downloadPercent", percent);
                    entry.put("downloadedSoFarBytes", soFar);
                    entry.put("fileSizeBytes", size);
                    store(entry);
                }
            }
        } catch (Exception e) {
            file.delete();
            throw e;
        }
        if (soFar == 0) {
            file.delete();
            throw new Exception("empty download: " + url);
        }
    }
}
