/*
 * Obtains one device location by listening to the GPS, network and fused providers at once for
 * about a minute. It returns the chosen fix as a backslash-separated string, or null if no usable
 * fix arrived. The three listeners share one HandlerThread whose looper delivers their callbacks;
 * each callback stores its fix in that listener's currentLocation, which execute polls once a
 * second. Polling stops on a fix under 70 metres, on timeout or on an exception, and then the
 * thread is quit and every listener removed. Each fix received is also saved to the database under
 * its provider.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MDM_LocationListener {
    private final static String TAG = Constants.TAG_PREFFIX + "LOC";
    private MyLocationListener GPSListener;
    /**
     * A thread can be started only once, so each instance supports a single execute call; a second
     * call fails at ht.start().
     */
    private final HandlerThread ht = new HandlerThread("The new thread");
    private MyLocationListener networkListener;
    private final MyLocationListener fusedListener;

    /**
     * Each listener records at construction whether its provider is enabled. A provider disabled
     * at that moment is never registered, even if it is turned on before execute runs.
     */
    public MDM_LocationListener() {
        GPSListener = new MyLocationListener(LocationManager.GPS_PROVIDER, ht);
        networkListener = new MyLocationListener(LocationManager.NETWORK_PROVIDER, ht);
        fusedListener = new MyLocationListener("fused", ht);
    }

    public String execute() {
        ht.start();
        note("Starting");

        String retVal = null;

        // If any registration throws, for example a SecurityException when location permission is
        // missing, the thread is quit and all three listeners are removed before rethrowing. This
        // keeps any listener from staying attached to a stopped looper.
        try {
            networkListener.register();
            fusedListener.register();
            GPSListener.register();
        } catch (RuntimeException e) {
            ht.quitSafely();
            networkListener.unregister();
            fusedListener.unregister();
            GPSListener.unregister();
            throw e;
        }

        Location bestCurrent = null;
        note("starting loop");
        long start = System.currentTimeMillis();
        for (; ; ) {
            try {
                // Elapsed time is truncated to whole seconds, so the timeout fires only once more
                // than 60 full seconds have passed, roughly 61 polls.
                long loopSeconds = (System.currentTimeMillis() - start) / 1000;

                if (loopSeconds > 60) {
                    AppLog.i(TAG, "Timeout reached");
                    break;
                }
                // On the first poll with a usable fix, the first entry in this order (GPS, fused,
                // network) is taken. Later fixes replace it only if strictly newer, so equal
                // timestamps keep the earlier choice.
                Location[] locs = new Location[]{
                        GPSListener.currentLocation,
                        fusedListener.currentLocation,
                        networkListener.currentLocation,
                };

                // The selection is by recency, not accuracy, and bestCurrent carries over between
                // polls. Fixes that report no accuracy are ignored. Example: a GPS fix at time
                // 1000 with 200 m and a network fix at time 2000 with 30 m; the network fix is
                // kept and ends the loop.
                for (Location c : locs) {
                    if (c != null) {
                        if (c.hasAccuracy()) {
                            if (bestCurrent != null) {
                                if (c.getTime() > bestCurrent.getTime()) {
                                    bestCurrent = c;
                                }
                            } else {
                                bestCurrent = c;
                                AppLog.i(TAG, "Setting current best for the first time:" + bestCurrent.getAccuracy());
                            }
                        }
                    }
                }

                if (bestCurrent != null) {
                    // Accuracy is in metres. A fix of 69.9 ends polling, while 70 keeps the loop
                    // waiting for a newer, tighter fix until the timeout.
                    if (bestCurrent.getAccuracy()<70) {
                        AppLog.i(TAG, "Accuracy reached");
                        break;
                    }
                }
                Thread.sleep(1000);
                Thread.yield();
            } catch (Exception ex) {
                AppLog.e(TAG, "Exception: " + ex, ex);
                break;
            }
        }
        ht.quitSafely();

        note("unregistering...");
        networkListener.unregister();
        fusedListener.unregister();
        GPSListener.unregister();
        retVal = processResult(bestCurrent);
        AppLog.d(TAG, "GPS: location returned: " + retVal);
        return retVal;
    }

    /**
     * Formats the location as UTC time\latitude\longitude\altitude\speed\accuracy.
     */
    private String processResult(Location loc) {
        // The fix time is rendered in UTC whatever the device time zone, and Locale.US keeps the
        // digits ASCII. Each "\\" literal is a single backslash character between fields.
        if (loc == null) return null;
        Date date = new Date(loc.getTime());
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return
                sdf.format(now.getTime()) + "\\" +
                        loc.getLatitude() + "\\" +
                        loc.getLongitude() + "\\" +
                        loc.getAltitude() + "\\" +
                        loc.getSpeed() + "\\" +
                        loc.getAccuracy();
    }

    private void note(String x) {
        if (MDMWrapper.VERBOSE) AppLog.d(TAG, x);
    }

    /**
     * Listener for one provider. Updates arrive on the shared HandlerThread, and the latest fix
     * stays in currentLocation for execute to read.
     */
    private static class MyLocationListener implements LocationListener {
        private final LocationManager manager;
        private final String provider;
        private final HandlerThread handlerThread;
        private Location currentLocation;
        private boolean enabled;

        public MyLocationListener(String provider, HandlerThread handlerThread) {
            this.provider = provider;
            this.handlerThread = handlerThread;
            manager = (LocationManager) ApplicationContext.getContext().getSystemService(Context.LOCATION_SERVICE);
            setEnabled(manager.isProviderEnabled(provider));
        }

        /**
         * The database value is time, latitude, longitude, altitude, accuracy, speed and bearing
         * joined by "|". Here accuracy comes before speed, the reverse of the order processResult
         * uses. The key uses the fix's own provider name.
         */
        public void onLocationChanged(Location location) {
            if (location == null) return;
            trace("Location changed:" + location);
            currentLocation = location;
            MDMWrapper.getInstance().getDB().setString("last_location_" + location.getProvider(), location.getTime() + "|" + location.getLatitude() + "|" + location.getLongitude() + "|" + location.getAltitude() + "|" + location.getAccuracy() + "|" + location.getSpeed() + "|" + location.getBearing());
        }

        private void trace(String msg) {
            AppLog.d(TAG, "Provider [" + provider + "]: " + msg);
        }

        public void onProviderDisabled(String provider) {
            trace("Provider disabled:" + provider);
        }

        public void onProviderEnabled(String provider) {
            trace("Provider enabled:" + provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            trace("status changed:" + provider + ",status=" + status);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void register() {
            if (isEnabled()) {
                // A minimum time and distance of 0 ask for every update the provider produces.
                // Callbacks go to the shared thread's looper, so ht must already be started, as
                // execute does.
                manager.requestLocationUpdates(provider, 0, 0, this, handlerThread.getLooper());
            }
        }

        public void unregister() {
            // Errors are swallowed so that execute can still go on to remove the remaining
            // listeners.
            try {
                if (isEnabled()) {
                    manager.removeUpdates(this);
                }
            } catch (Throwable ign) {
            }
        }

        @SuppressWarnings("MissingPermission")
        public Location getBest() {
            if (isEnabled()) {
                return manager.getLastKnownLocation(provider);
            }
            return null;
        }


    }
}
