// Stand-in for the Knox SDK class com.samsung.android.knox.license.EnterpriseLicenseManager (the real one exists only
// on Samsung devices). No licence server is reachable and no key is accepted: every activation is refused, answered
// as the real one answers, by a LICENSE_STATUS broadcast to the caller's package, posted on the main thread, with
// status "fail" and a non-zero error code.
package com.samsung.android.knox.license;

import android.content.Context;

public class EnterpriseLicenseManager {
    private static final String ACTION_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    private static final String EXTRA_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    private static final String EXTRA_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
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
        KnoxEnterpriseLicenseManager.refuse(context, ACTION_STATUS, EXTRA_STATUS, EXTRA_ERROR_CODE,
                licenseKey == null || licenseKey.trim().isEmpty() ? ERROR_INVALID_KEY : ERROR_ACTIVATION_REFUSED);
    }
}
