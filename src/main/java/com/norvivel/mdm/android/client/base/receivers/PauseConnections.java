/*
 * Keeps a persisted switch that pauses network connections until a deadline. handle applies a
 * command payload, and setEnabled and setPauseUntil write through to MDM.DB(). allowConnections
 * and findPauseUntil read the cached fields, which ensureValues loads from the database once on
 * first use. All state is static and shared by every caller.
 */
package com.norvivel.mdm.android.client.base.receivers;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.ui.JS;

import org.json.JSONObject;

public class PauseConnections {
    private static final String TAG = Constants.TAG_PREFFIX + "PSCN";
    /**
     * Upper bound, in seconds, for a pause requested through handle.
     */
    public static final int PAUSE_MAX_DURATION_SECONDS = 172800; //48 hours
    private static boolean enabled;
    private static long pauseUntil;
    /**
     * Once true, ensureValues skips the database. The setters also set it, so a value written
     * before the first read is not overwritten by a later load.
     */
    private static Boolean loaded = false;

    public static void setEnabled(boolean b) {
        enabled = b;
        loaded = true;
        MDM.DB().setLong(Constants.Keys.PauseConnectionsEnabled.name(), b ? 1 : 0);
    }

    public static void setPauseUntil(long pauseUntil) {
        PauseConnections.pauseUntil = pauseUntil;
        loaded = true;
        MDM.DB().setLong(Constants.Keys.PauseConnectionsUntil.name(), PauseConnections.pauseUntil);
    }

    public static void report() {
        AppLog.w(TAG, "Pause connections:" + enabled + "," + pauseUntil + "," + loaded);
    }

    /**
     * Returns true when pausing is off, when no deadline is set, or once the deadline has passed.
     * In the last case the cached fields are cleared but not written back, so after a restart the
     * stored values are reloaded and expire again the same way.
     */
    public static boolean allowConnections() {
        ensureValues();

        if (!enabled) {
            return true;
        }
        if (pauseUntil == 0) {
            return true;
        }
        if (System.currentTimeMillis() < pauseUntil) {
            return false;
        }
        enabled = false;
        pauseUntil = 0;
        report();
        return true;
    }

    public static void handle(JSONObject payloadJSON) {
        if (JS.b(payloadJSON, "enabled")) {
            // Example: the default 3600 gives a deadline one hour from now, while 200000 is capped
            // to 172800.
            long seconds = payloadJSON.optLong("durationSeconds", 3600);
            if (seconds > PAUSE_MAX_DURATION_SECONDS) {
                seconds = PAUSE_MAX_DURATION_SECONDS;
            }
            long msInTheFuture = System.currentTimeMillis() + seconds * 1000;
            setPauseUntil(msInTheFuture);
            setEnabled(true);
            report();
        } else {
            // Disabling leaves the stored deadline as is; allowConnections ignores it while
            // disabled.
            setEnabled(false);
            report();
            // this api call should serve to reset the error limit counters.
            MDM.DB().setLong(Constants.Keys.ServerErrorCount.name(), 0);
        }
    }

    public static long findPauseUntil() {
        ensureValues();
        return pauseUntil;
    }

    private static void ensureValues() {
        if (loaded) {
            return;
        }
        pauseUntil = MDM.DB().getLong(Constants.Keys.PauseConnectionsUntil.name(), 0);
        enabled = MDM.DB().getLong(Constants.Keys.PauseConnectionsEnabled.name(), 0) == 1;
        loaded = true;
    }

}
