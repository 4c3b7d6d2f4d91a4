/*
 * Bridges the MDM client and a separate kiosk app through broadcasts. process reads text requests,
 * which KioskReceiver passes in, and returns reply strings that begin with "success" or "error".
 * The remote-configuration payload, its reception status, the state reported by the kiosk and the
 * last update time are shared through MDM database keys that start with "kioskv2::". Other methods
 * send commands to the kiosk package, add the stored kiosk state to inventory parameters, switch
 * kiosk mode on or off for the admin, and read the lock code from the stored kiosk configuration.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;
import android.content.Intent;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.types.DateTime;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.Android11_Authentication;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.exceptions.DeviceException;
import com.norvivel.mdm.android.client.filecommands.DocumentResult;
import com.norvivel.mdm.android.client.helpers.PayloadHelper;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.norvivel.COSU;
import com.norvivel.mdm.android.client.thirdparty.norvivel.Kiosk;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskHelper {
    /**
     * Used only for its length, to strip the "executeJson:" prefix together with its colon.
     */
    private static final String PUSH_JSON = "executeJson";
    private static final String TAG = Constants.TAG_PREFFIX + "KioskHelper";
    /**
     * Only the instance method sendCommand uses this, as the context it broadcasts from.
     */
    private final Context context;
    private static final Log log = LogFactory.getLog(KioskHelper.class);

    /**
     * Prepended to the Constants.Keys names so that the kiosk-related entries stay separate in the
     * shared database.
     */
    public static final String PREFIX = "kioskv2::";
    private static final String REQUEST = "com.norvivel.android.mdm.integration.kiosk.REQUEST";
    /**
     * Used as the action for commands sent by sendCommand and for the replies that KioskReceiver
     * broadcasts.
     */
    public static final String RESPONSE = "com.norvivel.android.mdm.integration.kiosk.RESPONSE";
    public static String kioskLogPath = "";

    public KioskHelper(Context context) {
        this.context = context;
    }

    /**
     * Reads the stored "server_url" record. getString throws JSONException if "url" or "password"
     * is missing, so no command is sent in that case.
     */
    public static void testUploadLogs(DefaultActivity parent) throws JSONException, DeviceException {

        MDMDeviceInfo deviceInfo = new MDMDeviceInfo(parent);
        String imei = deviceInfo.getIMEI();
        String password = "";

        JSONObject jsonObject = MDM.DB().find("server_url");
        String serverUrl = jsonObject.getString("url");
        password = jsonObject.getString("password");
        if (!serverUrl.endsWith("/mobile")) {
            serverUrl = serverUrl + "/mobile";
        }
        serverUrl = serverUrl + "/upload2.php";


        // initiate the send kiosk upload process
        KioskHelper kioskHelper = new KioskHelper(ApplicationContext.getContext());
        String fcid = "";
        kioskHelper.sendCommand("", serverUrl, imei, password, fcid);
    }

    /**
     * Asks the kiosk package to generate its log and upload it to serverURL, passing the
     * authentication value, credentials and identifiers in a JSON payload.
     */
    public void sendCommand(String originalName, String serverURL, String imei, String pwd,
                            String fcid) {

       System.out.println("====================================");
        AppLog.w(TAG, "### sending command to Kiosk Client");
       android.util.Log.d(TAG, "### sending command to Kiosk Client");
        try {
            Intent intent = new Intent();
            intent.setAction(RESPONSE);
            // setPackage limits delivery of the broadcast to the kiosk app package.
            intent.setPackage("com.norvivel.android.mdm.kiosk");
            JSONObject payload = new JSONObject();
            payload.put("name", "generate-log");
            payload.put("serverURL", serverURL);
            payload.put("imei", imei);
            payload.put("auth", Android11_Authentication.getAuthentication());
            payload.put("originalFile", originalName);
            payload.put("pwd", pwd);
            payload.put("fcid", fcid);

            // Concatenation serializes the payload with toString, so the kiosk side receives
            // "executeCommand:" followed by the JSON text.
            intent.putExtra("request", "executeCommand:" + payload);
            context.sendBroadcast(intent);

        } catch (Exception e) {
            android.util.Log.e(TAG, "### Sending command to kiosk failed:" + e.getMessage(), e);
        }
    }

    /**
     * request must not be null, because equals is called on it first. Exact keywords are tested
     * before the two prefixed forms, and any other text gives "error:invalidRequest".
     */
    public static String process(String request) {


        if (request.equals("isLocked")) {
            return isLocked();
        } else if (request.equals("receiveConfiguration")) {
            return receiveConfiguration();
        } else if (request.equals("receptionConfirmedWithSuccess")) {
            return confirmReception(true);
        } else if (request.equals("receptionConfirmedWithError")) {
            return confirmReception(false);
        } else if (request.startsWith("executeJson:")) {
            // For "executeJson:{...}", substring(12) leaves "{...}", which is then run as an MDM
            // JSON payload.
            return executeCommand(request.substring(PUSH_JSON.length() + 1));
        } else if (request.startsWith("sendState:")) {
            // For "sendState:abc", substring(10) stores "abc".
            return storeState(request.substring("sendState".length() + 1));

        }
        return "error:invalidRequest";

    }

    /**
     * A processed payload gives "success:<errorCode>:<body>". A null result gives "error:empty".
     * Any Throwable gives "error:" followed by its message, which reads "error:null" when the
     * message is null.
     */
    private static String executeCommand(String json) {

        try {
            DocumentResult result = PayloadHelper.processJsonPayload(
                    MDMWrapper.getInstance(), json);
            if (result == null) {
                return "error:empty";
            }
            return "success:" + result.getErrorCode() + ":" + result.getBody();
        } catch (Throwable e) {
            return "error:" + e.getMessage();
        }
    }

    /**
     * Saves the raw state text that addToInventory later reports as "kiosk_state", and refreshes
     * the update timestamp.
     */
    private static String storeState(String payload) {
        MDMWrapper.getInstance().getDB().setString(PREFIX + Constants.Keys.RemotePayloadState, payload);
        updateLastRemoteTimestamp();
        return "success";
    }

    /**
     * Returns the stored configuration payload to the kiosk app and marks its reception status as
     * SentToApp. With no payload stored, nothing is written.
     */
    private static String receiveConfiguration() {

        String payload = MDMWrapper.getInstance().getDB().getString(
                PREFIX + Constants.Keys.RemotePayload, null);
        if (payload == null) {
            return "error:configurationNotAvailable";
        }
        MDMWrapper.getInstance().getDB().setString(
                PREFIX + Constants.Keys.RemoteReception,
                Constants.RemoteConfigurationStatus.SentToApp.toString());
        updateLastRemoteTimestamp();

        return "success:" + payload;
    }

    /**
     * Records whether the kiosk app applied the configuration successfully. This is refused while
     * no payload is stored, so a confirmation can only follow a stored configuration.
     */
    private static String confirmReception(boolean success) {

        String payload = MDMWrapper.getInstance().getDB().getString(
                PREFIX + Constants.Keys.RemotePayload, null);
        if (payload == null) {
            return "error:configurationNotAvailable";
        }
        MDMWrapper.getInstance().getDB().setString(
                PREFIX + Constants.Keys.RemoteReception,
                success ? Constants.RemoteConfigurationStatus.ConfirmedByAppWithSuccess.toString() : Constants.RemoteConfigurationStatus.ConfirmedByAppWithFailure.toString());
        updateLastRemoteTimestamp();
        return "success";
    }

    /**
     * Stamps the current time, formatted by DateTime.formatMDMTime, after each write made by
     * storeState, receiveConfiguration or confirmReception.
     */
    private static void updateLastRemoteTimestamp() {
        Calendar c = new GregorianCalendar();
        MDMWrapper.getInstance().getDB().setString(PREFIX + Constants.Keys.RemoteUpdateAt, DateTime.formatMDMTime(c.getTimeInMillis()));
    }

    /**
     * In the five listed states the reply is "success:true" only when no configuration payload is
     * stored, and "success:false" when one exists. Every other state replies "success:true".
     */
    private static String isLocked() {

        MDMWrapper.HiddenState state = MDMWrapper.getInstance().loadState();
        switch (state) {
            case CONNECTING:
            case OFFLINE:
            case WAITING_AFTER_CONNECTION_ERROR:
            case WAIT_FOR_NEXT_CONNECTION:
            case WITHOUT_NETWORK:
                String payload = MDMWrapper.getInstance().getDB().getString(
                        PREFIX + Constants.Keys.RemotePayload, null);

                return "success:" + (payload == null);
        }

        return "success:true";
    }

    /**
     * Adds "kiosk_state" only when the kiosk has reported a state, so the parameter is left out
     * before the first sendState request.
     */
    public static void addToInventory(HTTPURLParameter parameter) throws UnsupportedEncodingException {

        String state = MDMWrapper.getInstance().getDB().getString(
                PREFIX + Constants.Keys.RemotePayloadState, null);
        if (state != null) {
            parameter.addParameter("kiosk_state", state);
        }
    }

    /**
     * Uses the client REQUEST action, not RESPONSE, and sends the JSON text in the "request" extra
     * to the kiosk package only.
     */
    public static void notifyKioskApp(JSONObject jsonObject) {

        Intent intent = new Intent();
        intent.setAction("com.norvivel.android.mdm.integration.client.REQUEST");
        intent.putExtra("request", jsonObject.toString());
        intent.setPackage("com.norvivel.android.mdm.kiosk");
        ApplicationContext.getContext().sendBroadcast(intent);

    }

    /**
     * A missing configuration reads as an empty string, which fails JSON parsing, so Kiosk is then
     * built with a null payload. If Kiosk creation or executeV2 throws, the status is not set to
     * "ActivatedByAdmin".
     */
    public static void activateKioskByAdmin() {
        String kioskConfig = MDMWrapper.getInstance().getDB().getString(Constants.Keys.KioskConfiguration.toString(), "");
        try {

            JSONObject payload;
            try {
                payload = new JSONObject(kioskConfig);
            } catch (JSONException e) {
                android.util.Log.d("Error", e.toString());
                payload = null;
            }


            Kiosk kiosk = new Kiosk(MDMWrapper.getInstance().getAppContext(), payload);
            android.util.Log.d(TAG, "Kiosk Configuration: " + payload);
            kiosk.executeV2();
            MDMWrapper.getInstance().setKioskStatus("ActivatedByAdmin");
            android.util.Log.d(TAG, "### Storing in local db -> KIOSK_MODE_STATUS: ActivatedByAdmin");

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns {"status":"success","deactivatedByAdmin":true} when removal succeeds. If COSU.remove
     * throws, the status is not changed and {"status":"error","message":...} is returned.
     */
    public static JSONObject deactivateKioskByAdmin() {
        JSONObject jsonObject = new JSONObject();

        try {
            android.util.Log.d(TAG, "### deactivateKioskByAdmin: triggered");

            String adminPassword = "";
            COSU.remove(adminPassword);

            MDMWrapper.getInstance().setKioskStatus("DeactivatedByAdmin");
            jsonObject.put("status", "success");
            jsonObject.put("deactivatedByAdmin", true);
            android.util.Log.d(TAG, "### Storing in local db -> KIOSK_MODE_STATUS: DeactivatedByAdmin");

        } catch (Exception e) {
            android.util.Log.d(TAG, "### deactivateKioskByAdmin: failed with exception");
            try {
                jsonObject.put("status", "error");
                jsonObject.put("message", e.toString());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * Returns the "kioskLockCode" value from the stored kiosk configuration. It returns null when
     * the configuration is absent or not valid JSON, or when the code is missing or empty.
     */
    public static String getLockCode() {
        String kioskConfig = "";
        kioskConfig = MDMWrapper.getInstance().getDB().getString(Constants.Keys.KioskConfiguration.toString(), "");
        String lockCode = null;

        try {
            JSONObject configJson = new JSONObject(kioskConfig);
                 android.util.Log.d(TAG, "### getLockCode: "+ configJson.optString("kioskLockCode", ""));
            if(!configJson.optString("kioskLockCode", "").equals("")
            ) {
                return configJson.optString("kioskLockCode", "");

            }} catch (JSONException e) {
            android.util.Log.d(TAG, "Error:" + e);
        }
        return lockCode;
    }
}
