/*
 * Sends JSON requests to the MDM server over HttpURLConnection, and builds the server's endpoint
 * URLs and Authorization header. Each request method reads the whole response into one string and
 * parses it as a JSON object; POST bodies are written as UTF-8. Most of them also reject any HTTP
 * status other than 200, and any response whose "status" field is not "success". They differ in
 * how they report failure: post catches every Throwable and returns null, postRaw wraps it in a
 * ServiceException carrying a code, and the postInternal* methods rethrow it. The endpoint
 * builders and buildAuth read shared state from the MDMWrapper singleton's database and app
 * context, so that singleton must be set up before they are called.
 */
package com.norvivel.mdm.android.client.base.tools;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.Android11_Authentication;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class WebServicesHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "WSH";
    /**
     * Never throws. A null request, a network error, a non-200 status or a non-"success" status is
     * logged with its message and returned as null, so callers must check for null. The
     * Authorization value is written as <hidden> in both log lines.
     */
    public static JSONObject post(String URL, JSONObject request, String authentication) {
        try {
            JSONObject served = postInternal(URL, request, authentication);
            AppLog.d(TAG,"OK POST["+URL+","+ toJson(request)+",<hidden>]="+toJson(served));
            return served;
        }
        catch(Throwable ex) {
            AppLog.w(TAG,"FAIL POST["+URL+","+ toJson(request)+",<hidden>] ERROR:"+ex.getMessage(),ex);
            return null;
        }
    }

    /**
     * Makes the same request as post but reports failure as a ServiceException whose code tells
     * the cases apart: 0 for any exception during the exchange, the HTTP status for a non-200
     * reply, or the server's errorCode (-1 if absent) for a non-"success" status.
     */
    public static JSONObject postRaw(String URL, JSONObject request, String authentication) throws ServiceException {
        return postInternalRaw(URL, request,authentication);
    }
    /**
     * Lets the log lines in post print a null request or response without a NullPointerException.
     */
    private static String toJson(JSONObject jsonObject){
        if ( jsonObject==null ) return "<NULL>";
        return jsonObject.toString();
    }

    /**
     * Uses 60 s connect and read timeouts and always sets the Authorization header from the
     * caller's value.
     */
    private static JSONObject postInternal(String url, JSONObject data, String authentication)
            throws Throwable {
        String body = data.toString();
        URL object = new URL(url); // here is your URL path
        HttpURLConnection con = (HttpURLConnection) object.openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Authorization", authentication);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestMethod("POST");
        con.setUseCaches(false);
        con.setReadTimeout(60000);
        con.setConnectTimeout(60000);
        // The connection is opened first and the body is written afterwards on the same
        // connection.
        con.connect();
        OutputStream os = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(body);
        // Closing the writer and stream ends the request body, so the server can reply before the
        // response is read below.
        writer.close();		os.close();
        //display what returns the POST request
        StringBuilder sb = new StringBuilder();
        // getInputStream throws an IOException for 4xx and 5xx statuses, so those fail here; the
        // check below catches other non-200 codes such as 204.
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
        String line = null;
        try {
            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, but joining the lines without them still leaves
                // valid JSON, because JSON never needs a newline between tokens.
                sb.append(line);
            }
        } finally {
            br.close();
        }
        int httpCode = con.getResponseCode();
        if (httpCode!=200){
            throw new Exception("http status code:"+httpCode);
        }
        JSONObject returnData = new JSONObject(sb.toString());
        // A missing "status" reads as "" and counts as failure; a missing errorCode is reported as
        // -1.
        String status = returnData.optString("status","");
        if (!status.equals("success")){
            int errorCode = returnData.optInt("errorCode",-1);
            throw new Exception("web service error code:"+errorCode);
        }
        return returnData;
    }
    /**
     * Builds the header with buildAuth, so it needs the MDMWrapper state that buildAuth reads; the
     * body string is sent exactly as given.
     */
    public static JSONObject postInternal(String APIurl, String body)
            throws Throwable {
        return postInternalWithAuth(APIurl, body, buildAuth());
    }
    /**
     * Follows the same steps as the private postInternal but uses 30 s timeouts and leaves out the
     * Authorization header when auth is null. With Release.VERBOSE it also logs an equivalent curl
     * command (token hidden) and the raw response code and body.
     */
    public static JSONObject postInternalWithAuth(String APIurl, String body, String auth)
            throws Throwable {
        if (Release.VERBOSE) {
            AppLog.d(TAG, "curl -d '"+body+"' "+APIurl+" -H 'Authorization: <hidden>' -H 'Content-Type: application/json' -H 'Accept: application/json'" );
        }

        URL object = new URL(APIurl); // here is your URL path
        HttpURLConnection con = (HttpURLConnection) object.openConnection();
        con.setDoOutput(true);
        if (auth!=null) {
            con.setRequestProperty("Authorization", auth);
        }
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestMethod("POST");
        con.setUseCaches(false);
        con.setReadTimeout(30000);
        con.setConnectTimeout(30000);
        con.connect();
        OutputStream os = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

        writer.write(body);
        writer.close();		os.close();

        //display what returns the POST request

        AppLog.d(TAG, "Reading response...");

        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
        String line = null;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            br.close();
        }

        int httpCode = con.getResponseCode();
        if (Release.VERBOSE) {
            AppLog.i(TAG, "Code:" + httpCode + " Body:" + sb);
        }
        if (httpCode!=200){
            AppLog.d(TAG,"Response code:"+httpCode);
            throw new Exception("http status code:"+httpCode);
        }
        JSONObject returnData = new JSONObject(sb.toString());
        String status = returnData.optString("status","");
        if (!status.equals("success")){
            int errorCode = returnData.optInt("errorCode",-1);
            throw new Exception("web service error code:"+errorCode);
        }
        return returnData;
    }

    /**
     * Returns the IMEI reported by MDMDeviceInfo for the app context; buildAuth puts it in the
     * fallback Authorization header.
     */
    public static String getMDMId() throws Exception {

        MDMDeviceInfo deviceInfo = new MDMDeviceInfo(MDMWrapper.getInstance().getAppContext());

        String imei = deviceInfo.getIMEI();

        return imei;
    }

    /**
     * Reads the key stored under LastSentSessionKey in the database, passing MDMWrapper's
     * getSessionKey1 as the default value.
     */
    public static String getSessionKey(){

        String lastSentKey = MDMWrapper.getInstance().getDB()
                .getString(Constants.Keys.LastSentSessionKey.name(), MDMWrapper.getInstance().getSessionKey1());

        return lastSentKey;
    }
    /**
     * Throws if no server_url record exists, and getString throws if it has no "url". Adds
     * "/mobile" only when it is missing, so "…/mdm" and "…/mdm/mobile" both become
     * "…/mdm/mobile/service.php", while "…/mdm/" becomes "…/mdm//mobile/service.php".
     */
    public static String getMobileServiceEndPoint() throws Exception {
        JSONObject serverUrlObject = MDMWrapper.getInstance().getDB().find("server_url");
        if (serverUrlObject == null) {
            throw new Exception("Invalid server URL json object");
        }
        String urlString = serverUrlObject.getString("url");
        if (!urlString.endsWith("/mobile")){
            urlString+="/mobile";
        }
        urlString+="/service.php";
        return urlString;
    }
    /**
     * Same derivation as getMobileServiceEndPoint but ends in gps.php, e.g. "…/mdm" becomes
     * "…/mdm/mobile/gps.php".
     */
    public static String getGpsEndPoint() throws Exception {
        JSONObject serverUrlObject = MDMWrapper.getInstance().getDB().find("server_url");
        if (serverUrlObject == null) {
            throw new Exception("Invalid server URL json object");
        }
        String urlString = serverUrlObject.getString("url");
        if (!urlString.endsWith("/mobile")){
            urlString+="/mobile";
        }
        urlString+="/gps.php";
        return urlString;
    }
    /**
     * Unlike the two builders above, this one removes "/mobile" instead of adding it, and the
     * result ends with a slash.
     */
    public static String getSPSServiceEndPoint() throws Exception {
        JSONObject serverUrlObject = MDMWrapper.getInstance().getDB().find("server_url");
        if (serverUrlObject == null) {
            throw new Exception("Invalid server URL json object");
        }
        String urlString = serverUrlObject.getString("url");
        // Only the trailing "/mobile" is removed. For example,
        // "…/mdm/mobile" becomes "…/mdm/ssp/".
        if(urlString.endsWith("/mobile")){
            urlString = urlString.substring(0, urlString.length() - "/mobile".length());
        }
        urlString+="/ssp/";
        return urlString;
    }

    /**
     * A non-null value from Android11_Authentication is used as it is. Otherwise the header is
     * "7PMDM", the IMEI and the session key joined by single spaces, and building it can throw if
     * reading device info or the database fails.
     */
    public static String buildAuth() throws Exception {
        String auth = Android11_Authentication.getAuthentication();
        if ( auth!=null ){
            return auth;
        }
        return "7PMDM " + WebServicesHelper.getMDMId() + " " + WebServicesHelper.getSessionKey();
    }

    /**
     * Adds no Authorization header and checks no status beyond what URL.openStream itself throws;
     * any body it can read is parsed as a JSON object.
     */
    public static JSONObject getInternalWithAuth(String urlString) throws Throwable {
        URL url = new URL(urlString);

        // Read JSON content from URL
        InputStream inputStream = url.openStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // Reads in 8 KB chunks and collects raw bytes first, so a multibyte UTF-8 character
            // split across two chunks is still decoded correctly by the single conversion below.
            byte[] chunk = new byte[8192];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
        } finally {
            inputStream.close();
        }

        // Convert byte[] to JSONObject
        String jsonStr = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        JSONObject jsonObject = new JSONObject(jsonStr);

        return jsonObject;
    }

    /**
     * Sends no Authorization header and checks the status before reading the body. It decodes the
     * response with the platform default charset, and it does not check the "status" field.
     */
    public static JSONObject postInternalBasic(String urlString, String body) throws Throwable {

        StringBuilder sb = new StringBuilder();
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(30000);
        conn.setConnectTimeout(30000);
        conn.setRequestMethod("GET");

        conn.setDoInput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(body);
        writer.flush();
        writer.close();
        os.close();
        // getResponseCode finishes the request and waits for the server's status line; only 200
        // goes on to be read.
        int responseCode = conn.getResponseCode();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new Exception("Invalid http returned code:"+responseCode);
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            br.close();
        }
        return new JSONObject(sb.toString());

    }


    /**
     * Turns every outcome into a ServiceException code. httpCode starts at -1, but any exception
     * inside the try is rethrown, so after the catch it always holds the real status. t1 and t2
     * time the exchange for the log lines.
     */
    private static JSONObject postInternalRaw(String APIurl, JSONObject data, String auth) throws ServiceException{
        long t1,t2;
        String status;
        t1 = System.currentTimeMillis();
        int httpCode=-1;
        JSONObject returnData;
        try
        {
            String json = data.toString();

            URL object = new URL(APIurl); // here is your URL path
            HttpURLConnection con = (HttpURLConnection) object.openConnection();
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", auth);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setReadTimeout(60000);
            con.setConnectTimeout(60000);
            // Unlike postInternalWithAuth, this logs the request body in every build, not only
            // when Release.VERBOSE is set.
            AppLog.d(TAG, "curl -d '"+data+"' "+APIurl+" -H 'Authorization: <hidden>' -H 'Content-Type: application/json' -H 'Accept: application/json'" );
            con.connect();
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            writer.write(json);
            writer.close();		os.close();
            //display what returns the POST request

            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

            httpCode = con.getResponseCode();
            returnData = new JSONObject(sb.toString());
            t2 = System.currentTimeMillis();
            AppLog.d(TAG, "curl responded HTTP CODE "+httpCode+":"+returnData.toString()+" in "+(t2-t1)+" ms" );
        }
        catch(Throwable e){
            String em = e.getMessage();
            AppLog.e(TAG,em,e);
            t2 = System.currentTimeMillis();
            AppLog.d(TAG, "curl responded error "+em+" in "+(t2-t1)+" ms" );
            // Code 0 marks a failure before a usable reply, such as a bad URL, network error or
            // unparseable body, and the message is prefixed with EXCEPTION_.
            throw new ServiceException("EXCEPTION_"+e.getLocalizedMessage(),0);
        }

        //fault_code
        if (httpCode!=200){
            // erro de comunicação
            throw new ServiceException("HTTP_CODE_"+httpCode,httpCode);
        }
        else{
            //status
            status = returnData.optString("status","");
            // For example, a reply with status "error" and errorCode 12 throws SERVER_CODE_12 with
            // code 12; a reply with no errorCode gives SERVER_CODE_-1.
            if (!status.equals("success")){
                int errorCode = returnData.optInt("errorCode",-1);
                throw new ServiceException("SERVER_CODE_"+errorCode,errorCode);

            }else {
                return returnData;
            }
        }
    }
}
