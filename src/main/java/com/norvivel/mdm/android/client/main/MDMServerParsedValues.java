/*
 * Holds the values returned by MDMServerResponseParser.parse for one server response, for
 * MDMServerConnection to apply. Defaults mark what the server omitted: -1 for flags and modes,
 * null for optional objects and numbers, and empty strings for text. The connection skips or falls
 * back on these. Package-private fields such as nc, web and pwd are read directly by
 * MDMServerConnection, which also overwrites an empty pwd.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.accespoints.AccessPoint;
import com.norvivel.mdm.android.client.base.data.JSONCursor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class MDMServerParsedValues {

    public String token;
    public String status;
    /**
     * Seconds until a queued token expires; when status is QUEUED it is multiplied by 1000 and
     * added to the current time.
     */
    public Long expiration_seconds;
    public long inventory_timestamp = 0;
    public Integer notifyAppUpdates;
    public Integer lastAppHistoryId;
    public String authToken;
    public String caPin;
    /**
     * -1 leaves the stored Knox activation mode unchanged.
     */
    public long knox_activation_mode = -1;

    public final LinkedList<JSONCursor> policies = new LinkedList<JSONCursor>();
    /**
     * A non-empty list makes getHasNewFileCommands true and triggers local APK processing and
     * pushing of the commands.
     */
    final List<JSONCursor> fileCommands = new ArrayList<JSONCursor>();
    private final LinkedList<AccessPoint> access_points = new LinkedList<AccessPoint>();

    public String blacklisted_app_policy_remove;
    public String ssp_enabled = "";
    public String smsfeedbackphonenr = "";
    public int disabled_flags = -1;
    public int gpsinterval = -1;
    public JSONArray blacklisted_app_policy = null;
    public JSONArray mandatory_app_policy = null;
    public JSONCursor policy_riap = null;
    public JSONCursor policy_bluetooth = null;
    public JSONCursor memory_policy = null;
    public Integer additionalInfo = null;
    public int enablemanualbackup = -1;
    public long ncd = -1;
    public String resetPasswordTokenPolicy = "";
    public String resetPasswordToken = "";

    /**
     * Default intervals, handed as they stand to the wrapper's connection, roaming and policy-loop
     * interval setters.
     */
    long nc = 10;
    long ncr = 20;
    long pli = 5;
    boolean appStorageActivated = false;
    String web = "";
    String page = "";
    String port = "";
    String pwd = "";
    String version = "";

    public boolean isAppStorageActivated() {
        return appStorageActivated;
    }

    public LinkedList<AccessPoint> getAccessPoints() {
        return this.access_points;
    }

    public void addAccessPoint(AccessPoint ap) {
        access_points.add(ap);
    }

    public int getImsiCheck() {
        return imsi_check;
    }

    public void setImsiCheck(int newImsiCheck) {
        imsi_check = newImsiCheck;
    }

    private int imsi_check = 0;

    public int getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(int newDebugMode) {
        debugMode = newDebugMode;
    }

    private int debugMode = 0;

    public void setForceEnableGPS(String newT) {

    }

    public String getOwnership() {
        return ownership;
    }

    public void setOwnership(String ownership) {
        this.ownership = ownership;
    }

    private String ownership;

    public String getApns() {
        return apns;
    }

    public void setApns(String value) {
        apns = value;
    }

    private String apns = null;
}
