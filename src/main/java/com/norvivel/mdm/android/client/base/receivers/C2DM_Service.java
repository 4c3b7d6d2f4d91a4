/*
 * Abstract wakeful service base whose work handler ignores every intent it receives.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Intent;

public abstract class C2DM_Service extends WakefulIntentService {

    public C2DM_Service() {

        super("AppService", null);
    }


    @Override
    protected void doWakefulWork(Intent i) {
    }

}
