// Stand-in for the Knox SDK class com.samsung.android.knox.license.KnoxEnterpriseLicenseManager (the real one exists
// only on Samsung devices). No licence server is reachable and no key is accepted: every activation and
// deactivation is refused, answered as the real one answers, by a KNOX_LICENSE_STATUS broadcast to the caller's
// package, posted on the main thread, with status "fail" and a non-zero error code.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class KnoxEnterpriseLicenseManager {
    private static final String ACTION_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final String EXTRA_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    private static final String EXTRA_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    private static final String STATUS_FAIL = "fail";
    private static final int ERROR_INVALID_KEY = 201;
    private static final int ERROR_ACTIVATION_REFUSED = 202;
    private static final int ERROR_NOT_ACTIVE = 203;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new KnoxEnterpriseLicenseManager(app != null ? app : context);
    }

    public void activateLicense(String licenseKey) {
        refuse(licenseKey == null || licenseKey.trim().isEmpty() ? ERROR_INVALID_KEY : ERROR_ACTIVATION_REFUSED);
    }

    public void deActivateLicense(String licenseKey) {
        refuse(licenseKey == null || licenseKey.trim().isEmpty() ? ERROR_INVALID_KEY : ERROR_NOT_ACTIVE);
    }

    // No licence is ever active.
    public ActivationInfo getLicenseActivationInfo() {
        return null;
    }

    private void refuse(int errorCode) {
        refuse(context, ACTION_STATUS, EXTRA_STATUS, EXTRA_ERROR_CODE, errorCode);
    }

    // The refusal both licence managers answer with: a broadcast to the caller's package, posted on the main thread.
    static void refuse(final Context context, String action, String extraStatus, String extraErrorCode, int errorCode) {
        final Intent intent = new Intent(action).setPackage(context.getPackageName())
                .putExtra(extraStatus, STATUS_FAIL).putExtra(extraErrorCode, errorCode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
