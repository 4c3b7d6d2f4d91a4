/*
 * Collects location fixes and keeps the most accurate one, where a smaller accuracy radius counts
 * as better. set feeds the primary best fix and turns on found and done once that fix is accurate
 * enough. setLast keeps a separate fallback under the same rule without touching the flags.
 * buildLocation and standardFormat both prefer best and use last only when no best fix was
 * accepted.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.location.Location;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LD_Semaphore {
    private static final String TAG = Constants.TAG_PREFFIX + "SEM";
    private Location best;
    private Location last;
    private boolean done;
    private boolean found;

    /**
     * Null fixes and fixes without an accuracy are ignored, and a new fix replaces best only when
     * it is strictly more accurate. Example: with best at 120 m, a new fix at 50 m replaces it and
     * check sets found; a second fix at 50 m is not taken.
     */
    public synchronized void set(Location location) {
        if (location == null)
            return;
        AppLog.w(TAG, " set new location:" + convert(location));
        if (!location.hasAccuracy())
            return;
        if (best == null) {
            best = location;
            check();
            return;
        }

        float oldAccuracy = best.getAccuracy();
        float newAccuracy = location.getAccuracy();

        if (newAccuracy < oldAccuracy) {
            AppLog.d(TAG, "new location found");
            best = location;
            check();
        }
    }

    private void check() {
        // The threshold is strict, so a fix of exactly 70 does not count. Nothing here clears the
        // flags again; only setDone and setFound do.
        if (best.getAccuracy() < 70) {
            found = true;
            done = true;
            AppLog.i(TAG, "position found");
        }

    }

    public Location getLast() {
        return last;
    }

    public void setLast(Location location) {
        if (location != null)
            AppLog.w(TAG, " set last location:" + convert(location));
        // Uses the same null, accuracy and strictly-smaller rule as set, but never calls check.
        if (location == null)
            return;

        if (!location.hasAccuracy())
            return;

        if (last == null) {
            last = location;
            return;
        }

        float oldAccuracy = last.getAccuracy();
        float newAccuracy = location.getAccuracy();

        if (newAccuracy < oldAccuracy) {
            last = location;
        }
    }

    public boolean getDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean getFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public String buildLocation() {
        String location = "NOT_FOUND";

        // best wins even when last is more accurate. The output is the prefix followed by the
        // pipe-joined fields from convert.
        if (best != null) {
            return "ACQUIRED:" + convert(best);
        } else if (last != null) {
            return "LAST:" + convert(last);
        }

        return location;
    }

    private String convert(Location l) {
        if (l == null)
            return "NULL?";

        return l.getProvider() + "|" +
                l.getTime() + "|" +
                l.getLatitude() + "|" +
                l.getLongitude() + "|" +
                l.getAltitude() + "|" +
                l.getAccuracy() + "|" +
                l.getSpeed() + "|" +
                l.getBearing();

    }

    public String standardFormat() {

        Location location = best;

        if (location == null)
            location = null;

        if (location == null && last != null)
            location = last;

        if (location == null)
            return null;


        Date date = new Date(location.getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. UTC
        // makes the 14-digit stamp independent of the device time zone.
        final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The Java literal is a single backslash, so the fields are separated by single backslash
        // characters.
        return FORMAT.format(calendar.getTime()) + "\\" + location.getLatitude() + "\\" + location.getLongitude() + "\\" + location.getAltitude() + "\\" + location.getSpeed();

    }
}
