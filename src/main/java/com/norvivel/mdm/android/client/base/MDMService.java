/*
 * Holds only a log tag constant and declares no behaviour.
 */
package com.norvivel.mdm.android.client.base;

public class MDMService {

    private static final String TAG = Constants.TAG_PREFFIX + "MDMSRV";
}
