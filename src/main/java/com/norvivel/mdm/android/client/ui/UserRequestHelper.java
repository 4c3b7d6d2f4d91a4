/*
 * Records a user request by setting its name as a flag on the MDM wrapper, then triggers the
 * periodic scheduler with the OnUserRequest source. The flag is set before the trigger, so
 * whatever the trigger starts can already read it.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Context;

import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class UserRequestHelper {

    public static void add(Context context, MDMServiceClient.UserRequests request) {

        MDMLogger.writeInfo("MDMServiceClient", "User request is stored:"+request.toString());

        MDMWrapper.getInstance().setFlag(request.toString());
        PeriodicScheduler.trigger(PeriodicScheduler.Source.OnUserRequest);
    }
}
