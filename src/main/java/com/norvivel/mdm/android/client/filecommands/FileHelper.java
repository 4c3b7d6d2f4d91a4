/*
 * Small static helpers for deleting files, skipping stream bytes and probing whether a path can be
 * written. None of them throws on a failed delete. The probe in touch removes any existing file,
 * writes one byte, closes the stream and deletes the file again, so it leaves nothing behind and
 * reports only whether writing and closing worked.
 */
package com.norvivel.mdm.android.client.filecommands;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "FH";

    /**
     * Deletes by name through the application Context, so the key names a file in the app's
     * private files area, not a path; a null key is ignored.
     */
    public static void delete(String key) {
        if (null != key) {
            ApplicationContext.getContext().deleteFile(key);
        }
    }

    /**
     * A short skip is only logged as a warning, so callers keep reading from wherever the stream
     * actually stopped.
     */
    public static void skip(FileInputStream reader, long length) throws IOException {
        if (reader.skip(length) != length) {
            AppLog.w(TAG, "skip failed");
        }
    }

    public static void delete(File file) {
        if (null != file) {
            file.delete();
        }
    }

    /**
     * Returns true only if both the one-byte write and the close succeed; a failed close turns an
     * earlier success back into false.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean touch(String filename) {
        File file = new File(filename);
        AppLog.i(TAG, "touching [" + filename + "] exists => " + file.exists());
        // The file is removed before writing so the probe really has to create the file rather
        // than open an existing one.
        AppLog.i(TAG, "touching [" + filename + "] delete => " + file.delete());
        boolean isOk = false;

        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            outStream.write(0);
            isOk = true;
        } catch (Throwable error) {
            AppLog.w(TAG, "touching [" + filename + "] error when writing => " + error.getMessage());
        } finally {
            if (null != outStream) {
                try {
                    outStream.close();
                } catch (IOException clsError) {
                    isOk = false;
                    AppLog.w(TAG, "touching [" + filename + "] error when closing  => " + clsError.getMessage());
                }
            }
        }
        // The second delete removes the probe file, so a successful check leaves the path as
        // absent as it was after the first delete.
        AppLog.i(TAG, "touching [" + filename + "] delete again => " + file.delete());
        AppLog.i(TAG, "touching [" + filename + "] result => " + isOk);

        return isOk;
    }
}
