/*
 * Bound service that exposes AppRestrictionsProxyHandler over a Messenger. Clients that bind send
 * Messages to a handler built with this service and the device-admin component.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;

public class AppRestrictionsProxy extends Service {
    private Messenger mMessenger;
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        // Service lifecycle runs onCreate before onBind, so the messenger exists by the time its
        // binder is returned.
        mMessenger = new Messenger(new AppRestrictionsProxyHandler(this, MDMDeviceAdminReceiver.getComponentName(this)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
