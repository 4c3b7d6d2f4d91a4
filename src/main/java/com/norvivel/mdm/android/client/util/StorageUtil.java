/*
 * Reports sizes in bytes for removable external storage, the internal data partition and RAM. Card
 * figures measure the first root found by getStorageDirectories and give 0 when media is not
 * mounted or no root qualifies. Flash figures read the data directory. RAM figures ask
 * ActivityManager and fall back to the Java runtime's heap numbers on any error.
 */
package com.norvivel.mdm.android.client.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    private final static String TAG = Constants.TAG_PREFFIX + "SU";

    /**
     * Used by the RAM methods and by getStorageDirectories. It is stored as given, with no null
     * check.
     */
    private final Context context;


    public StorageUtil(Context context) {
        this.context = context;

    }

    /**
     * Checking if external memory is available
     *
     * @return boolean
     */
    private static boolean externalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only media returns false.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    public long getTotalMemoryCard() {
        if (externalMemoryAvailable()) {
            String[] paths = getStorageDirectories();
            if (paths.length >= 1) {
                // Only the first qualifying root is measured, and any further removable volumes
                // are ignored.
                return new File(paths[0]).getTotalSpace();
            }
            return 0L;
        }
        return 0L;
    }

    public long getFreeMemoryCard() {
        if (externalMemoryAvailable()) {
            String[] paths = getStorageDirectories();
            if (paths.length >= 1) {
                return new File(paths[0]).getFreeSpace();
            }
        }
        return 0L;
    }

    public long getTotalFlash() {
        long totalSize = 0;

        File path = Environment.getDataDirectory();
        // getTotalSpace gives the size of the whole partition, not the bytes used by the
        // directory.
        if (path != null)
            totalSize = path.getTotalSpace();

        return totalSize;
    }

    public long getFreeFlash() {
        long totalSize = 0;

        File path = Environment.getDataDirectory();
        // getFreeSpace counts all free bytes on the partition, including any reserved for the
        // system, so it can exceed what the app can actually use.
        if (path != null)
            totalSize = path.getFreeSpace();

        return totalSize;
    }

    public long getTotalRAM() {
        long totalSize = 0;
        try {
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            totalSize = mi.totalMem;
        } catch(Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
            // The fallback is the JVM heap currently allocated, which is far smaller than device
            // RAM.
            totalSize = Runtime.getRuntime().totalMemory();
        }
        return totalSize;
    }

    public long getFreeRAM() {

        long availableSize = 0;

        try {
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            availableSize = mi.availMem;
        } catch(Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
            // The fallback is only the free memory inside the current heap.
            availableSize = Runtime.getRuntime().freeMemory();
        }
        return availableSize;
    }

    private String[] getStorageDirectories()
    {
        String rawExternalStorage = System.getenv("SECONDARY_STORAGE");
        List<String> results = new ArrayList<>();
        // getExternalFilesDirs returns one entry per volume and a null entry for an unavailable
        // volume, which is why the loop checks for null.
        File[] files = context.getExternalFilesDirs(null);
        for (File file : files) {
            if (file != null) {
                String applicationSpecificAbsolutePath = file.getPath();
                // Cuts the path at the first "/Android" to get the volume root. For example,
                // /storage/sdcard1/Android/data/x/files gives /storage/sdcard1.
                String rootOfExternalFileWithoutSpecificPath = applicationSpecificAbsolutePath.split("/Android")[0];
                // A root is kept if its volume is removable, or if SECONDARY_STORAGE is set and
                // contains the root as a substring. && binds tighter than ||, so the null check
                // guards only the second test.
                if (Environment.isExternalStorageRemovable(file) || rawExternalStorage != null && rawExternalStorage.contains(rootOfExternalFileWithoutSpecificPath)) {
                    results.add(rootOfExternalFileWithoutSpecificPath);
                }
            }
        }
        return (results.toArray(new String[0]));
    }
}
