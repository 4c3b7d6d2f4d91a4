/*
 * Holds only a log tag; the class declares no methods.
 */
package com.norvivel.mdm.android.client.daemon;

import com.norvivel.mdm.android.client.base.Constants;

class FirebaseHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "FH";
}
