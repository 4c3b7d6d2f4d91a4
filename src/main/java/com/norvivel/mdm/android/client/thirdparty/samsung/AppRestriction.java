/*
 * Holds private constants: two list-kind labels, a log tag built from the shared prefix, and the
 * Android internet permission name.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.base.Constants;

public class AppRestriction {

    private static final String BLACKLIST = "blackList";
    private static final String WHITELIST = "whiteList";
    private static final String TAG = Constants.TAG_PREFFIX + "AR";
    private static final String ANDROID_PERMISSION_INTERNET = "android.permission.INTERNET";
}
