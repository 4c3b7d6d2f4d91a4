/*
 * Writes a configuration text received in a command to external storage and registers the written
 * file to be removed on wipe. execute picks the destination in order: the "outputFile" path if it
 * can be touched, then that file's bare name under the storage root, then a default file in the
 * root. If writing there fails, it retries once in the Downloads folder under a timestamped name.
 * attempt does each write and fills the shared results and error code that Document reads.
 */
package com.norvivel.mdm.android.client.documents;

import android.os.Environment;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.WipeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Ikarus {
    private static final String CONFIG_FILE_NAME = "ikarus.config";
    private static final String TAG = Constants.TAG_PREFFIX + "IKARUS";
    private final JSONObject _config;
    private final JSONObject _results;
    private int error;

    public Ikarus(JSONObject config) {
        _config = config;
        _results = new JSONObject();
    }

    public void execute() {
        String content = JS.s(_config, "configFile");
        String destFile = getConfigRootPath() + "/"+CONFIG_FILE_NAME;
        // Example: outputFile "/x/y/av.config" is used as given if FileHelper.touch accepts it.
        // Otherwise "<root>/av.config" is tried, and if neither works the default path is kept.
        if (_config.has("outputFile")){
            String test = JS.s(_config, "outputFile");
            if (FileHelper.touch(test)) {
                destFile = test;
            } else {
                test = getConfigRootPath() + "/"+ new File(JS.s(_config, "outputFile")).getName();
                if (FileHelper.touch(test)) {
                    destFile = test;
                }
            }
        }

        // A successful first write ends here; the fallback below runs only after a failure.
        if (attempt(content, destFile)) return;
        // and create a new name
        String path = new File(destFile).getParent();
        String name = new File(destFile).getName();
        String downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyyMMddHHmmss",  Locale.US);
        String date = iso8601Format.format(new Date());
        // The stamp uses yyyyMMddHHmmss in the US locale. replace drops every ".config" in the
        // name, so "ikarus.config" becomes "ikarus_" plus the 14-digit stamp plus ".config".
        String name2 = name.replace(".config", "") + "_" + date+".config";
        String path2 = downloadsDirectory+"/"+ name2;
        AppLog.i(TAG,"new file attempt:"+path2);
        if (attempt(content, path2)) return;
    }

    private boolean attempt(String content, String destFile) {
        FileOutputStream outFile = null;
        try {
            Log.w(TAG, "config file:"+destFile);
            File f = new File(destFile);
            outFile = new FileOutputStream(f);
            outFile.write(content.getBytes());
            _results.put("status", "success");
            // Reached only after the bytes were written, so only written files join the wipe list.
            WipeHelper.addFileToWipe(destFile);
            setError(0);
            _results.put("status", "success");
            _results.put("message", destFile);
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
            try {
                setError(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
                _results.put("status", "error");
                _results.put("message", e.toString());
            } catch (JSONException f) {
            }
            // This early return skips the final check, but the finally block still closes the
            // stream.
            return false;
        }
        finally {
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                    // A failed close turns an otherwise successful write into an error, so the
                    // return below reports false.
                    try {
                        _results.put("status", "error");
                        _results.put("message", e.toString());
                    } catch (JSONException f) { }
                    setError(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
                }
            }
        }
        return error == 0;
    }

    public final JSONObject getResults() {
        return _results;
    }

    private String getConfigRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public int getError() {
        return error;
    }

    public void setError(int e) {
        this.error = e;
    }
}
