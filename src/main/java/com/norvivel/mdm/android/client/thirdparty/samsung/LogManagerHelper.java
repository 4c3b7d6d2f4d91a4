/*
 * Gathers file content into JSON through a temporary file in the app cache directory. fill creates
 * the temporary file, opens and closes a ParcelFileDescriptor on it, deletes the file in a finally
 * block and returns the JSON object it created; any Throwable along the way gives null. push reads
 * a file line by line into a JSON array. safeDelete wraps deletion so that a failure only logs a
 * warning, and addDeviceConfiguration returns a new empty object.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.os.ParcelFileDescriptor;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManagerHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "LMH";


    public static JSONObject fill() {
        try {
            final JSONObject result = new JSONObject();
            final JSONArray lines = new JSONArray();

            // The file is created before the inner try, so the finally block deletes it once it
            // exists; if creation itself throws, the outer catch returns null.
            final File tmpFile = tmpFile();
            try {
            try (final ParcelFileDescriptor parcelFileDescriptor =
                    ParcelFileDescriptor.open(tmpFile,
                            ParcelFileDescriptor.MODE_READ_ONLY
                                    | ParcelFileDescriptor.MODE_WRITE_ONLY
                                    | ParcelFileDescriptor.MODE_CREATE
                                    | ParcelFileDescriptor.MODE_TRUNCATE)) {
            }
            } finally {
                // Runs whether or not opening the descriptor threw; a failed delete is only
                // logged.
                safeDelete(tmpFile);
            }

            return result;
        } catch (Throwable an_exception) {
            // Any failure, including temp file creation, gives null instead of an exception.
            return null;
        }
    }

    private static File tmpFile() throws IOException {
        // The prefix is the current time in milliseconds followed by ".log", which easily meets
        // the three-character prefix minimum; the null suffix gives the default ".tmp" ending.
        return File.createTempFile("" + System.currentTimeMillis() + ".log", null, MDMWrapper.getInstance().getAppContext().getCacheDir());
    }

    /**
     * Appends the file's lines to the array in order; any exception stops reading silently and
     * keeps the lines already added.
     */
    private static void push(final JSONArray lines, final File tmpFile) {
        InputStream inputStream = null;

        try {
            inputStream = Files.newInputStream(tmpFile.toPath());

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Because each line is put before the test, the array ends with the null returned at
            // end of stream; an empty file gives a one-element array.
            do {
                line = reader.readLine();
                lines.put(line);
            } while (line != null);
            reader.close();
        } catch (Exception an_exception) {
        } finally {
            // The stream is closed here as well, because reader.close is skipped when reading
            // throws.
            if (inputStream != null){
                try { inputStream.close(); }
                catch (IOException exc){
                    exc.printStackTrace();
                }
            }
        }
    }

    private static void safeDelete(File aFile) {
        try{
            FileHelper.delete(aFile);
        }catch(Throwable an_exception){
            AppLog.w(TAG, "can't delete temp file");
        }
    }

    public static JSONObject addDeviceConfiguration() {
        final JSONObject config = new JSONObject();

        return config;
    }

    /**
     * Builds an object with "enabled" and a "level" string; toString maps every level to
     * "unknown".
     */
    private static JSONObject buildBasic(int aLevel, boolean is_enabled) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("enabled", is_enabled);
        object.put("level", toString(aLevel));
        return object;
    }

    private static String toString(int aLevel) {
        return "unknown";
    }
}
