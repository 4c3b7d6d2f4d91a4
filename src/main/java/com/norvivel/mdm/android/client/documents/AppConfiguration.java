/*
 * Writes a text file taken from a command's JSON into the device's public folder, then records a
 * success or error status for the caller. execute reads "fileContent" and "fileName" and resolves
 * the name under the folder given by Util.getPublicFolder. It refuses any path whose canonical
 * form leaves that folder. getResults then returns the status object.
 */
package com.norvivel.mdm.android.client.documents;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class AppConfiguration {
    private static final String TAG = Constants.TAG_PREFFIX + "Configuration";
    private final JSONObject _config;
    private final JSONObject _results;

    /*
        {
            "fileContent": "...",
            "fileName": "hello.txt",
        }
    */
    public AppConfiguration(JSONObject config) {
        _config = config;
        _results = new JSONObject();
    }

    public void execute() {
        FileWriter outFile = null;
        try {
            String content = _config.getString("fileContent");
            String fileName = _config.getString("fileName");
            String destFile = getConfigRootPath() + "/" + fileName;
            File f = new File(destFile);
            // Canonical paths resolve "..", so a name such as "../x" resolves outside the folder
            // and is rejected before any file is opened.
            if (!isInsideFolder(new File(getConfigRootPath()), f)) {
                throw new IOException("file name outside of the public folder: " + fileName);
            }
            outFile = new FileWriter(f);
            outFile.write(content);
            _results.put("status", "success");
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
            try {
                _results.put("status", "error");
                _results.put("message", e.toString());
            } catch (JSONException f) {
            }
        } finally {
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }
    }

    public final JSONObject getResults() {
        return _results;
    }

    private String getConfigRootPath() {
        return Util.getPublicFolder().getAbsolutePath();
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        // The trailing separator stops a sibling such as "/pub2/a" from counting as inside "/pub".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }


}
