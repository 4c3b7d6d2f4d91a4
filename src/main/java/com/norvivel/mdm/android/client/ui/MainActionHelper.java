/*
 * Forces a connection: sets the FORCE_CONNECTION user-request flag via MDMWrapper, then triggers
 * the PeriodicScheduler for the given source, so the flag is set before the triggered run.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Context;

import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class MainActionHelper {
    public static void forceConnection(Context ctx, PeriodicScheduler.Source src){
        MDMWrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), ctx);
        PeriodicScheduler.trigger(src);
    }
}
