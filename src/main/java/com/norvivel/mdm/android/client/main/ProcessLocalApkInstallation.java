/*
 * Rewrites pending commands so that APKs named under /mnt/sdcard are installed from a file in the
 * app's external files directory. The first pass builds a map, keyed by lowercased path, of
 * install requests. These are operation 10 commands whose data names an APK, and operation 200
 * commands whose Base64 JSON contains ApplicationPolicy installApplication actions. The second
 * pass finds operation 2 or 3 commands for the same paths. It points both that command and the
 * matching install request at a new md5-based file name, re-encoding the JSON where needed.
 * Cursors are changed in place, and errors are logged, not thrown.
 */
package com.norvivel.mdm.android.client.main;

import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.ui.JS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessLocalApkInstallation {
    private static final String TAG = Constants.TAG_PREFFIX + "LAPK";

     /**
      * The JSONCursor objects in commands are edited directly, so the caller sees the new data
      * after this returns. An empty list logs zero changes.
      */
     public static void run(List<JSONCursor> commands) {
        try {
            AppLog.w(TAG, "ProcessLocalApkInstallation [BEGIN]: " + commands.size() + " file commands");

            HashMap<String, LocalApk> hm = new HashMap<String, LocalApk>();

            for (JSONCursor cursor : commands) {
                String fileName = "";
                int operationId = JS.i(cursor, "operation_id");
                // For operation 10 the data is lowercased and cut at the first '#'. For example,
                // /mnt/sdcard/app.apk#x becomes /mnt/sdcard/app.apk, which must then end in .apk.
                if (operationId == 10) {

                    fileName = JS.s(cursor, "data").toLowerCase(Locale.ROOT);

                    if (fileName.startsWith("/mnt/sdcard") && fileName.contains(".apk")) {
                        // keep only the part before the first '#'
                        int n = fileName.indexOf("#");
                        if (n > 0) {
                            fileName = fileName.substring(0, n);
                        }
                        String[] ap = fileName.split("#");
                        if (ap.length >= 1 && ap[0].endsWith(".apk")) {
                            // A later request for the same path replaces the earlier map entry, so
                            // only the last install request for each path is rewritten.
                            hm.put(fileName, new LocalApk(LocalApk.Type.Legacy, null, cursor));

                        }
                    }
                }

                if (operationId == 200) {
                    // parameter_content holds Base64 JSON. Any decode, parse or missing-field
                    // error silently skips the remaining actions of that command.
                    String body = cursor.optString("parameter_content");
                    try {
                        body = new String(Base64.decode(body));
                        JSONObject ans = new JSONObject(body);
                        JSONArray actions = ans.optJSONArray("actions");
                        if (null != actions) {
                            for (int i = 0; i < actions.length(); i++) {
                                JSONObject jo = actions.getJSONObject(i);
                                String a = JS.s(jo, "package");
                                if (a.equalsIgnoreCase("android.app.enterprise.ApplicationPolicy")) {
                                    a = JS.s(jo, "function");
                                    if (a.equalsIgnoreCase("installApplication")) {
                                        JSONObject parameters = jo.getJSONObject("parameters");

                                        fileName = parameters.optString("apkFilePath");

                                        fileName = fileName.toLowerCase(Locale.ROOT);

                                        // Unlike operation 10, this path gets no '#' trimming and
                                        // must end exactly in .apk.
                                        if (fileName.startsWith("/mnt/sdcard") && fileName.endsWith(".apk")) {
                                            // The whole decoded document is kept because
                                            // parameters is a nested object inside it. Editing
                                            // parameters in the second pass also edits this
                                            // document, which is then encoded again.
                                            hm.put(fileName, new LocalApk(LocalApk.Type.Json, parameters, cursor).setMainDoc(ans));
                                            AppLog.i(TAG, "found match:" + fileName);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable ex) {

                    }
                }
            }

            // now look for file download and install operations.
            int counter = 0;
            for (JSONCursor fileCommand : commands) {
                int operationId = JS.i(fileCommand, "operation_id");
                // Only operations 2 and 3 are matched. Their data is lowercased the same way, so
                // it lines up with the map keys.
                if (operationId == 3 || operationId == 2) {
                    String fileName = JS.s(fileCommand, "data").toLowerCase(Locale.ROOT);
                    if ((fileName.startsWith("/mnt/sdcard") && fileName.endsWith(".apk"))) {
                        // we need to change it.
                        LocalApk localApk = hm.get(fileName);
                        if (null != localApk) {
                            // substring(12) removes "/mnt/sdcard/", so /mnt/sdcard/app.apk is
                            // recorded as app.apk in original_file_name.
                            fileCommand.put("original_file_name", fileName.substring(12));
                            // The new file name is MDMWrapper.md5 of the lowercased path followed
                            // by .private_file.apk.
                            fileName = MDMWrapper.md5(fileName) + ".private_file.apk";

                            Context context = ApplicationContext.getContext();
                            File dir = context.getExternalFilesDir(null);
                            File newLocation = new File(dir, fileName);
                            switch (localApk.getType()) {
                                case Legacy:
                                    // For Legacy, the install command and the file command both
                                    // get the new absolute path in data.
                                    localApk.getFileCommand().put("data", newLocation.getAbsolutePath());
                                    fileCommand.put("data", newLocation.getAbsolutePath());
                                    break;
                                case Json:
                                    // Changing apkFilePath in parameters changes the main document
                                    // too. That document is then Base64-encoded again with the
                                    // platform encoder and written back as the install command's
                                    // parameter_content.
                                    localApk.getDoc().put("apkFilePath", newLocation.getAbsolutePath());
                                    fileCommand.put("data", newLocation.getAbsolutePath());


                                    // re-encode the document so it points to the new location

                                    String tmp = new String(android.util.Base64.encode(localApk.getMainDoc().toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.DEFAULT));
                                    localApk.getFileCommand().put("parameter_content", tmp);
                                    break;
                                default:
                            }
                            // counter counts rewritten file commands, not install requests.
                            counter++;
                        }
                    }
                }
            }

            AppLog.w(TAG, "ProcessLocalApkInstallation [END]: " + counter + " changes");
        } catch (Throwable ex) {
            AppLog.e(TAG, "ProcessLocalApkInstallation [ERROR]: " + ex.getMessage(), ex);
        }
    }

}
