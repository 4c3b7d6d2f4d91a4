/*
 * Reports Wi-Fi status and the networks configured by this app under "wifiConfigurations" on the
 * caller's JSON. Configured networks are deduplicated by SSID, and toJSON reduces each kept one to
 * its SSID, network id, status and an enterprise marker. Each capability or status flag is read in
 * its own try, so one failing call drops only that key and the remaining flags are still
 * attempted.
 */
package com.norvivel.mdm.android.client.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiConfigurationsHelper {
    /**
     * Always adds "wifiConfigurations" to json. If reading the configured networks fails,
     * "configs" is omitted while the flags are still reported.
     */
    public static void add(JSONObject json, DevicePolicyManager dpm, android.content.ComponentName admin) throws JSONException {

        WifiManager wm = (WifiManager) ApplicationContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        JSONObject networks = new JSONObject();
        JSONArray configs = new JSONArray();
        try {
            // A throw here or in toJSON leaves configs null, so only the "configs" array is omitted.
            try {
            List<WifiConfiguration> configurations = wm.getCallerConfiguredNetworks();
            // Keys are the SSID concatenated onto an empty string, so a null SSID becomes the text
            // "null" and still takes part in deduplication; the stored value itself is never read.
            HashMap<String, String> existingNetworks = new HashMap<>();
            for(WifiConfiguration netConfig : configurations){
                {
                    // An SSID that has already been seen is skipped, so the first configuration
                    // listed for a name wins. For example, two saved entries for the same SSID
                    // yield one JSON entry carrying the first entry's networkId.
                    if ( existingNetworks.containsKey(""+netConfig.SSID)){
                        continue;
                    }
                }
                JSONObject config = toJSON(netConfig);
                existingNetworks.put(""+netConfig.SSID, "inside");
                configs.put(config);
            }
            } catch ( Throwable t ) {
                configs = null;
            }

            try{
            networks.put("isWpa3SuiteBSupported", wm.isWpa3SuiteBSupported());
            } catch ( Throwable t ) {}
            try{
                networks.put("is5GHzBandSupported", wm.is5GHzBandSupported());
            } catch ( Throwable t ) {}

            try{
                networks.put("isWifiEnabled", wm.isWifiEnabled());
            } catch ( Throwable t ) {}

            try{
                networks.put("is6GHzBandSupported", wm.is6GHzBandSupported());
            } catch ( Throwable t ) {}

            try{
                networks.put("is24GHzBandSupported", wm.is24GHzBandSupported());
            } catch ( Throwable t ) {}

            try{
                networks.put("isAutoWakeupEnabled", wm.isAutoWakeupEnabled());
            } catch ( Throwable t ) {}


            try{
                // The platform's integer state constant is stored as is, not converted to a name.
                networks.put("wifiState", wm.getWifiState());
            } catch ( Throwable t ) {}


            try{

                WifiInfo info = wm.getConnectionInfo();
                // When no connection info is returned, connectedSSID is left out instead of being
                // written as null.
                if (info != null ) {
                    networks.put("connectedSSID", info.getSSID());
                }
            } catch ( Throwable t ) {}


            try{
                networks.put("isBridgedApConcurrencySupported", wm.isBridgedApConcurrencySupported());
            } catch ( Throwable t ) {}

            try{
                networks.put("isDecoratedIdentitySupported", wm.isDecoratedIdentitySupported());
            } catch ( Throwable t ) {}


            try{
                networks.put("isDualBandSimultaneousSupported", wm.isDualBandSimultaneousSupported());
            } catch ( Throwable t ) {}

            try{
                networks.put("isPasspointTermsAndConditionsSupported", wm.isPasspointTermsAndConditionsSupported());
            } catch ( Throwable t ) {}

            try{
                networks.put("isWifiPasspointEnabled", wm.isWifiPasspointEnabled());
            } catch ( Throwable t ) {}

            try{
                networks.put("isScanAlwaysAvailable", wm.isScanAlwaysAvailable());
            } catch ( Throwable t ) {}

            // Added only after every flag has been attempted, unless configs is null; the
            // individual catches above cannot stop it.
            networks.put("configs", configs);

        } catch ( Throwable t ) {

        }
        // This runs even after the outer catch, so the key holds whatever flags were collected
        // before any failure.
        json.put("wifiConfigurations", networks);

    }

    /**
     * "enterprise" is written only as true when an enterprise configuration exists and is never
     * written as false, so consumers must read its absence as false. "status" is the integer field
     * copied unchanged.
     */
    private static JSONObject toJSON(android.net.wifi.WifiConfiguration netConfig) throws JSONException {
        JSONObject networkConfig = new JSONObject();
        networkConfig.put("SSID", netConfig.SSID);
        networkConfig.put("networkId", netConfig.networkId);
        if ( netConfig.enterpriseConfig != null ){
            networkConfig.put("enterprise", true);
        }
        networkConfig.put("status", netConfig.status);
        return networkConfig;
    }
}
