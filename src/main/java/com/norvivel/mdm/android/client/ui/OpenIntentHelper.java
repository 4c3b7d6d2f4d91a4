/*
 * Opens a file described by a JSON object in an external viewer. It builds an ACTION_VIEW intent
 * from the "filePath" and "fileType" fields, then asks the package manager which activities can
 * handle it. It pins the intent to one package and starts it from the given PoliciesActivity. For
 * "text/vcard" only the contacts app's ImportVCardActivity is accepted; for any other type the
 * first resolved activity with both a package and a class name is chosen. Every exception is
 * caught and dropped, so the caller gets no result either way.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class OpenIntentHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "OIH";

    public static void run(PoliciesActivity policiesActivity, JSONObject jsonObject) {
        try {
            // optString yields an empty string for a missing key, so a missing path or type still
            // builds an intent instead of throwing.
            String filePath = jsonObject.optString("filePath");
            String fileType = jsonObject.optString("fileType");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(filePath);
            intent.setDataAndType(Uri.fromFile(file), fileType);
            AppLog.i(TAG,"data:" + intent.getDataString());
            AppLog.i(TAG,"type:" + intent.getType());
            try {
                // If the lookup throws, the catch below skips only the package pinning, and the
                // intent is still started unpinned by the next block.
                if (policiesActivity.getPackageManager() != null) {
                    List<ResolveInfo> activities = policiesActivity.getPackageManager().queryIntentActivities(intent, 0);
                    for (ResolveInfo item : activities) {
                        ActivityInfo aInfo = item.activityInfo;
                        if (aInfo!=null) {
                            String packageName = aInfo.packageName;
                            String className = aInfo.name;
                            AppLog.i(TAG, "Possible combination:" + packageName + ":" + className);
                        }
                    }
                    // The second pass picks the target, and break stops at the first match, so the
                    // resolver's order decides between candidates.
                    for (ResolveInfo item : activities) {
                        ActivityInfo aInfo = item.activityInfo;
                        if (aInfo != null) {
                            String packageName = aInfo.packageName;
                            String className = aInfo.name;
                            AppLog.i(TAG, "packange:" + packageName + ":" + className);
                            // When no contacts ImportVCardActivity is listed, no package is set
                            // and the system resolves the vcard intent by itself.
                            if (intent.getType().equalsIgnoreCase("text/vcard")) {
                                if (packageName != null) {
                                    if (packageName.equals("com.android.contacts")) {
                                        if (className != null) {
                                            if (className.contains("ImportVCardActivity")) {
                                                intent.setPackage(packageName);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (packageName != null && className != null) {
                                intent.setPackage(packageName);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {}
            try {
                policiesActivity.startActivity(intent);
            } catch (Exception e) {}
        } catch (Exception ee) {}
    }
}
