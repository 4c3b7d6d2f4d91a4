// Stand-in for the Knox SDK class com.samsung.android.knox.license.EnterpriseLicenseManager (the real one exists only
// on Samsung devices). No licence server is reachable and no key is accepted: every activation is refused, answered
// as the real one answers, by a LICENSE_STATUS broadcast to the caller's package, posted on the main thread, with
// status "fail" and a non-zero error code.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class EnterpriseLicenseManager {
    private static final String ACTION_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    private static final String EXTRA_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    private static final String EXTRA_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    private static final String STATUS_FAIL = "fail";
    private static final int ERROR_INVALID_KEY = 101;
    private static final int ERROR_ACTIVATION_REFUSED = 102;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new EnterpriseLicenseManager(app != null ? app : context);
    }

    public void activateLicense(String licenseKey) {
        int errorCode = licenseKey == null || licenseKey.trim().isEmpty() ? ERROR_INVALID_KEY : ERROR_ACTIVATION_REFUSED;
        final Intent intent = new Intent(ACTION_STATUS).setPackage(context.getPackageName())
                .putExtra(EXTRA_STATUS, STATUS_FAIL).putExtra(EXTRA_ERROR_CODE, errorCode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
