/*
 * Owns at most one BatteryListener for the daemon. start creates one only when none exists, so
 * repeated starts do not register twice. stop releases it and clears the field, so a later start
 * creates a new one.
 */
package com.norvivel.mdm.android.client.daemon;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.listeners.BatteryListener;

public class DaemonServiceListeners {
    private BatteryListener batteryListener = null;
    public void start() {
        update();
    }

    public void stop() {
        if (null != this.batteryListener) {
            this.batteryListener.stop(ApplicationContext.getContext());
            this.batteryListener = null;
        }
    }

    private void update() {
        if (null == this.batteryListener) {
            this.batteryListener = new BatteryListener(ApplicationContext.getContext());
        }
    }
}
