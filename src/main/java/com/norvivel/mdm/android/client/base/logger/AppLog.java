package com.norvivel.mdm.android.client.base.logger;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.security.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app-wide logger. Every line goes to logcat and to a ".log" file in the app's files folder
 * (removed on deactivation with the flags); that file, with the storage collections in plain
 * text, makes the log that is exported to the user or uploaded to the server.
 */
public class AppLog {

    public enum Type { VERBOSE, DEBUG, INFO, WARN, ERROR }

    /**
     * Set before exportLogs: 0 share, 1 store in the public (SD card) folder, 2 print to logcat.
     */
    public static int shareOption = 0;

    private static final String TAG = "AppLog";
    private static final String LOG_FILE = "mdm_client.log";
    private static final String OLD_LOG_FILE = "mdm_client.1.log";
    private static final String ZIP_NAME = "mdm_client_log.zip";
    private static final long MAX_LOG_SIZE = 1024 * 1024;
    private static final int STORAGE_PERMISSION_REQUEST = 1004;

    public static void v(String tag, String msg) {
        Log.v(tag, safe(msg));
        append(Type.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, safe(msg));
        append(Type.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, safe(msg));
        append(Type.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, safe(msg));
        append(Type.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, safe(msg), t);
        append(Type.WARN, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, safe(msg));
        append(Type.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, safe(msg), t);
        append(Type.ERROR, tag, msg, t);
    }

    public static void error(String tag, String msg, Throwable t) {
        e(tag, msg, t);
    }

    /**
     * Logs the line and keeps it in the forensic log too, which is uploaded on request.
     */
    public static void everywhere(Type type, String tag, String msg, Throwable t) {
        switch (type) {
            case VERBOSE: Log.v(tag, safe(msg), t); break;
            case DEBUG: Log.d(tag, safe(msg), t); break;
            case INFO: Log.i(tag, safe(msg), t); break;
            case WARN: Log.w(tag, safe(msg), t); break;
            default: Log.e(tag, safe(msg), t); break;
        }
        append(type, tag, msg, t);
        Forensic.save(type, tag, msg, t);
    }

    /**
     * Logs the error and tells the user about it.
     */
    public static void showUIException(String tag, String msg, Throwable t, Activity a) {
        e(tag, msg, t);
        try {
            a.runOnUiThread(() -> Toast.makeText(a, "ERROR:" + msg, Toast.LENGTH_LONG).show());
        } catch (Throwable ignored) {
        }
    }

    private static String safe(String msg) {
        return msg == null ? "null" : msg;
    }

    private static synchronized void append(Type type, String tag, String msg, Throwable t) {
        try {
            Context context = ApplicationContext.getContext();
            if (context == null) return;
            File file = new File(context.getFilesDir(), LOG_FILE);
            if (file.length() > MAX_LOG_SIZE) {
                File old = new File(context.getFilesDir(), OLD_LOG_FILE);
                old.delete();
                file.renameTo(old);
            }
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + type.name().charAt(0) + " " + tag + ": " + msg);
                if (t != null) {
                    StringWriter sw = new StringWriter();
                    t.printStackTrace(new PrintWriter(sw));
                    out.print(sw);
                }
            }
        } catch (Throwable ignored) {
            // logging must never fail the caller
        }
    }

    /**
     * Zips the log files and the storage collections (in plain text) into the cache folder, for
     * the server's "/mdm_client_log.zip" upload.
     */
    public static File generateAuditLog() {
        Context context = ApplicationContext.getContext();
        // the cache's documents folder is the one the FileProvider shares
        File folder = new File(context.getCacheDir(), "documents");
        folder.mkdirs();
        File zip = LogFileHelper.getOutput(new File(folder, ZIP_NAME));
        ArrayList<File> files = new ArrayList<>();
        files.add(new File(context.getFilesDir(), OLD_LOG_FILE));
        files.add(new File(context.getFilesDir(), LOG_FILE));
        try {
            ThreadSafeEncryptedNoSQLStorage.getInstance().exportToFiles(files);
        } catch (Throwable t) {
            Log.w(TAG, "exportToFiles:" + t.getMessage(), t);
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buffer = new byte[32 * 1024];
            for (File f : files) {
                if (!f.exists()) continue;
                zos.putNextEntry(new ZipEntry(f.getName()));
                try (FileInputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) zos.write(buffer, 0, n);
                }
                zos.closeEntry();
            }
        } catch (Throwable t) {
            Log.w(TAG, "generateAuditLog:" + t.getMessage(), t);
        }
        // the plain-text collections are only wanted inside the zip
        for (File f : files) {
            if (f.getName().startsWith("encrypted_collection_")) f.delete();
        }
        return zip;
    }

    /**
     * Writes the audit log into the public folder, where the user can take it.
     */
    public static File generatePublicLog() {
        File target = new File(Util.getPublicFolder(), ZIP_NAME);
        try {
            File zip = generateAuditLog();
            target.getParentFile().mkdirs();
            try (FileInputStream in = new FileInputStream(zip); FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[32 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            i(TAG, "Log stored at " + target.getAbsolutePath());
        } catch (Throwable t) {
            w(TAG, "generatePublicLog:" + t.getMessage(), t);
            target.delete();
        }
        return target;
    }

    /**
     * Exports the log the way shareOption says. Storing in the public folder asks for the storage
     * permission first when needed (request 1004, answered by exportWithProgressBar).
     */
    public static void exportLogs(Activity activity) {
        switch (shareOption) {
            case 0: {
                File zip = generateAuditLog();
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", zip);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("application/zip");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, "Share"));
                break;
            }
            case 1:
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
                } else {
                    exportWithProgressBar(activity);
                }
                break;
            default:
                printToLogcat();
                break;
        }
    }

    /**
     * Stores the log in the public folder on a background thread while a progress dialog shows.
     */
    public static void exportWithProgressBar(Activity activity) {
        final ProgressDialog progress = ProgressDialog.show(activity, null, "Exporting logs...", true);
        new Thread(() -> {
            final File file = generatePublicLog();
            activity.runOnUiThread(() -> {
                progress.dismiss();
                Toast.makeText(activity, file.exists() ? file.getAbsolutePath() : "Log export failed", Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    private static void printToLogcat() {
        Context context = ApplicationContext.getContext();
        for (String name : new String[]{OLD_LOG_FILE, LOG_FILE}) {
            File f = new File(context.getFilesDir(), name);
            if (!f.exists()) continue;
            try (BufferedReader in = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = in.readLine()) != null) Log.i(TAG, line);
            } catch (Throwable t) {
                Log.w(TAG, "printToLogcat:" + t.getMessage(), t);
            }
        }
    }
}
