// Stand-in for the Knox SDK class com.samsung.android.knox.location.LocationPolicy (the real one exists only on
// Samsung devices): the providers come from the LocationManager; the provider states and the GPS switch set through
// it are kept, and a provider never set reports the LocationManager's state.
package com.samsung.android.knox.location;

import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationPolicy {
    private final Context context;
    private final Map<String, Boolean> providerStates = new HashMap<>();
    private boolean gpsStateChangeAllowed = true;

    public LocationPolicy(Context context) {
        this.context = context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public List<String> getAllLocationProviders() {
        LocationManager manager = manager();
        return manager == null ? new ArrayList<String>() : manager.getAllProviders();
    }

    public synchronized boolean getLocationProviderState(String provider) {
        Boolean state = providerStates.get(provider);
        if (state != null) return state;
        LocationManager manager = manager();
        return manager != null && provider != null && manager.isProviderEnabled(provider);
    }

    public synchronized boolean isGPSStateChangeAllowed() {
        return gpsStateChangeAllowed;
    }

    public synchronized boolean setGPSStateChangeAllowed(boolean allow) {
        gpsStateChangeAllowed = allow;
        return true;
    }

    public synchronized boolean setLocationProviderState(String provider, boolean enable) {
        if (provider == null || !getAllLocationProviders().contains(provider)) return false;
        providerStates.put(provider, enable);
        return true;
    }

    public boolean startGPS(boolean start) {
        return setLocationProviderState(LocationManager.GPS_PROVIDER, start);
    }
}
