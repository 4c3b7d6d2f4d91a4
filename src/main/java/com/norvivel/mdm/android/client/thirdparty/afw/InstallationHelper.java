package com.norvivel.mdm.android.client.thirdparty.afw;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;

import java.io.File;

/**
 * Silent installs for the AFW functions (not base.receivers.InstallationHelper).
 */
public class InstallationHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "AFWIH";

    /**
     * Installs the APK through Knox's application policy; false when Knox refuses or is missing.
     */
    public static boolean installWithKnox(File apk) {
        try {
            return SAFE.installApplication(ApplicationContext.getContext(), apk.getAbsolutePath(), false);
        } catch (Throwable t) {
            AppLog.w(TAG, "knox install failed: " + t.getMessage(), t);
            return false;
        }
    }
}
