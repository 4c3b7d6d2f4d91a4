/*
 * Hook called after the first successful connection; it returns early when GPS_POLICY is off and
 * otherwise does nothing further.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.Constants;

class InitialPolicyHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "IPH";

    static public void reactOnSuccessfulFirstConnection() {
        if (!Features.GPS_POLICY) return;
    }
}
