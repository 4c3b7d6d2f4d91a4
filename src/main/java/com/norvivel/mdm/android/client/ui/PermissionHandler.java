package com.norvivel.mdm.android.client.ui;

import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.helpers.Android10Helper;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

/**
 * Background permission check (PermissionWorker): as device or profile owner the client grants
 * its own runtime permissions; then every permission still missing is queued as a user policy,
 * and one that is granted drops its queued policy.
 */
public class PermissionHandler {

    private static final String TAG = Constants.TAG_PREFFIX + "PH";

    public static void checkPermissions(Context context) {
        if (MDM.DO() || MDM.WP()) {
            AppLog.i(TAG, "granting own runtime permissions");
            Android10Helper.grantAll(context);
        }
        PolicyHelper.checkBasicPermissions();
    }
}
