/*
 * Runs server-defined documents when the device's network connection changes. onChange reduces the
 * active network to Offline, Mobile or Wifi plus the SSID. reactOnChange skips repeats and lazily
 * loads the policy from encrypted storage, applyPolicy picks the matching sections, and
 * executePolicy wraps each one in a Document and runs it. Three static fields are shared by all
 * calls: loadedPolicy, lastStatus for de-duplication, and results, the latest outcome per Type,
 * which buildStatus serializes. setCurrentPolicy and removePolicy reset lastStatus, so the next
 * change is acted on even if the network is unchanged.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.documents.Document;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionChangePolicy {

    private static final String TAG = Constants.TAG_PREFFIX + "CCP";
    /**
     * Cached policy: null until set or first loaded from storage, and null again after
     * removePolicy.
     */
    private static JSONObject loadedPolicy = null;
    /**
     * The last "status:ssid" seen; while it is empty, the next change is always handled.
     */
    private static String lastStatus = "";

    public enum Status {
        Offline,
        Mobile,
        Wifi
    }
    public enum Type {
        Offline,
        Mobile,
        WifiAny,
        WifiInList,
        WifiNotInList,
    }

    /**
     * Holds only the latest result per Type, because each run replaces the previous entry;
     * removePolicy does not clear it.
     */
    private static final HashMap<Type, ConnectionChangeExecution> results = new HashMap<>();

    public static void setCurrentPolicy(JSONObject policy) {
        loadedPolicy = policy;
        lastStatus = "";

        // The policy is persisted so it survives restarts; reactOnChange reloads it from here when
        // loadedPolicy is null.
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.ConnecitonChangePolicy.toString(), policy.toString());
    }

    private static void reactOnChange(Status status, String ssid) {
        // For example, Wifi on an SSID reported as "\"Office\"" gives "Wifi:\"Office\"", and no
        // network gives "Offline:null"; repeated broadcasts for the same state return here without
        // running anything.
        String vector = status + ":" + ssid;
        if (vector.equals(lastStatus)) return;

        // The state is recorded before the policy is loaded, so a state seen while no policy
        // exists is not re-evaluated later unless setCurrentPolicy resets it.
        lastStatus = vector;

        if (loadedPolicy == null) {
            String storedPolicy = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(Constants.Keys.ConnecitonChangePolicy.toString(), null);
            if (storedPolicy == null) {
                AppLog.i(TAG, "no connection change policy");
                return;
            } else {
                try {
                    loadedPolicy = new JSONObject(storedPolicy);
                } catch (JSONException ex) {
                    AppLog.i(TAG, "invalid connection change policy");
                    // An unparsable stored policy is deleted so later changes do not try to parse
                    // it again.
                    ThreadSafeEncryptedNoSQLStorage.getInstance().remove(Constants.Keys.ConnecitonChangePolicy.toString());
                    return;
                }
            }
        }

        try {
            applyPolicy(status, ssid);
        } catch (JSONException ex) {
            AppLog.w(TAG, ex.getMessage());
        }
    }

    private static void applyPolicy(Status status, String ssid) throws JSONException {

        String preparedSsid = null;
        if (ssid != null) {
            // Android reports the SSIDs of UTF-8 networks wrapped in double quotes; stripping them
            // lets "\"Office\"" match the plain list entry Office.
            preparedSsid = ssid.replaceAll("\"", "");
        }

        // The policy's top-level keys are the Status names "Offline", "Mobile" and "Wifi"; a state
        // with no key does nothing.
        if (!loadedPolicy.has(status.toString())) {
            AppLog.i(TAG, "no policy defined for status: " + status);
            return;
        }
        JSONObject object = loadedPolicy.getJSONObject(status.toString());

        switch (status) {
            case Offline:
                executePolicy(object, Type.Offline);
                break;
            case Mobile:
                executePolicy(object, Type.Mobile);
                break;
            case Wifi:
                // For Wifi the "any" section runs first when present (a null from optJSONObject is
                // skipped in executePolicy). Then inList and notInList are tested independently,
                // so one connection can run up to three documents.
                executePolicy(object.optJSONObject("any"), Type.WifiAny);
                if (object.has("inList")) {
                    JSONObject list = object.getJSONObject("inList");
                    AppLog.i(TAG, "has inList  policy:" + list.optString("ssidList") + " vs " + preparedSsid);
                    if (contains(preparedSsid, list.optString("ssidList"))) {
                        executePolicy(list, Type.WifiInList);
                    }
                }
                if (object.has("notInList")) {
                    JSONObject list = object.getJSONObject("notInList");
                    AppLog.i(TAG, "has notInList  policy:" + list.optString("ssidList") + " vs " + preparedSsid);
                    // When the SSID is unknown, contains returns false, so notInList runs and
                    // inList does not.
                    if (!contains(preparedSsid, list.optString("ssidList"))) {
                        executePolicy(list, Type.WifiNotInList);
                    }
                }
                break;
        }
    }

    /**
     * Splits list on commas and compares each untrimmed entry case-insensitively: with
     * "Office,Lab", "lab" matches, but with "Office, Lab" the entry " Lab" does not; a null ssid
     * never matches.
     */
    private static boolean contains(String ssid, String list) {
        String[] data = list.split(",");
        for (String s : data) {
            if (s.equalsIgnoreCase(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the section's "content" in an envelope with its "name", the current time in
     * milliseconds and command id 0, runs it as a Document, and stores the result for this Type. A
     * section missing "name" or "content" throws before anything is recorded.
     */
    private static void executePolicy(JSONObject object, Type type) throws JSONException {
        if (object == null) return;
        AppLog.d(TAG, "execute policy:" + type + ":" + object);
        JSONObject jsonObject = new JSONObject();
        String name = object.getString("name");
        jsonObject.put("document", object.getJSONObject("content"));
        jsonObject.put("name", name);
        jsonObject.put("last_execution_at", System.currentTimeMillis());
        jsonObject.put("command_id", 0);
        Document document = new Document(MDMWrapper.getInstance(), name, jsonObject, 0);

        try {
            document.execute();
            // createdAt is in seconds, while last_execution_at above is in milliseconds.
            results.put(type, new ConnectionChangeExecution(System.currentTimeMillis() / 1000, document.getErrorCode()));
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
            results.put(type, new ConnectionChangeExecution(System.currentTimeMillis() / 1000, -1));
        }
    }

    /**
     * Returns null while no policy is loaded or nothing has run. Otherwise it returns one
     * "Type:errorCode:createdAt|" entry per Type in HashMap order, e.g.
     * "Mobile:0:120|WifiAny:-1:130|".
     */
    public static String buildStatus() {
        if (loadedPolicy == null) return null;
        StringBuilder status = new StringBuilder();
        for (Map.Entry<Type, ConnectionChangeExecution> item : results.entrySet()) {
            status.append(item.getKey()).append(":").append(item.getValue().getErrorCode())
                    .append(":").append(item.getValue().getCreatedAt()).append("|");
        }
        if (status.length() == 0) return null;
        return status.toString();
    }

    private static String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Missing connection info or an empty SSID yields null.
        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
            return wifiInfo.getSSID();
        }
        return null;
    }

    public static void onChange(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        Status status = Status.Offline;
        String ssid = null;

        // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, is treated as
        // Offline.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                status = Status.Wifi;
                ssid = getCurrentSsid(context);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                status = Status.Mobile;
            }
        }
        reactOnChange(status, ssid);

    }

    public static void removePolicy(Context context) {
        loadedPolicy = null;
        lastStatus = "";
        ThreadSafeEncryptedNoSQLStorage.getInstance().remove(Constants.Keys.ConnecitonChangePolicy.toString());
    }
}
