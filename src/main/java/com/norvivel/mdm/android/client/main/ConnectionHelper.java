/*
 * Clears AttestationHelper's state both when a connection is queued and when the server answers
 * successfully.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.thirdparty.samsung.AttestationHelper;

public class ConnectionHelper {

    public static void onQueued(){
        AttestationHelper.clear();
    }

    public static void onServerSuccessfulResponse(){
        AttestationHelper.clear();
    }

}
