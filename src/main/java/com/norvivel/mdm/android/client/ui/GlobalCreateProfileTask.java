package com.norvivel.mdm.android.client.ui;

import android.app.Activity;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HttpErrorException;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends an assignDevice request with user credentials to the post_url given in json.
 */
public class GlobalCreateProfileTask {

    private static final String TAG = Constants.TAG_PREFFIX + "GCPT";

    /**
     * Lines are joined without separators. A read error returns whatever was read before it.
     */
    private String convertInputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        StringBuilder result = new StringBuilder();
        try {
            while((line = bufferedReader.readLine()) != null)
                result.append(line);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Returns 0 on success and the server errorCode when status is not success. Returns 1 when the
     * body is not JSON or has no errorCode. Any other exception, including missing post_url or
     * Authorization, returns 5.
     */
    public int run(JSONObject json, String username, String password, String serial, String imei, Activity parent) {
        HttpURLConnection urlConnection = null;
        try {
            String url = json.getString("post_url");
            String token = json.getString("Authorization");

            URL urlToRequest = new URL(url);
            JSONObject credentials = new JSONObject();
            credentials.put("userName", username);
            credentials.put("password", password);
            credentials.put("clientver", URLEncoder.encode(ApplicationContext.getContext().getString(R.string.app_version)));
            credentials.put("action", "assignDevice");

            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            // This is a process-wide property and affects every later connection.
            System.setProperty("http.keepAlive", "false");

            urlConnection.setRequestProperty("User-Agent", "MDMClient/0.2A");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            MDMDeviceInfo mdi = new MDMDeviceInfo(ApplicationContext.getContext());
            String useSerial = serial;
            // A null serial falls back to the stored value, or "unknown". A null IMEI falls back
            // to the device info.
            if (serial == null) {
                useSerial = MDMWrapper.getInstance().getDB().getString(Constants.Keys.SerialNumber.toString(), "unknown");
            }
            String useImei = imei;
            if (useImei == null) {
                useImei = mdi.getIMEI();
            }

            // Only the IMEI is checked, so an IMEI that already holds "/p" also leaves the serial
            // without the suffix.
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                if (!useImei.contains("/p")) {
                    useImei = useImei + "/p";
                    useSerial = useSerial + "/p";
                }
            }

            // The header holds the scheme, serial, token and IMEI, separated by single spaces.
            urlConnection.setRequestProperty("Authorization", "7PMDM " + useSerial + " " + token + " " + useImei);
            urlConnection.setRequestProperty("Content-Type","application/json");
            urlConnection.setUseCaches (false);
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);

            OutputStreamWriter out = new   OutputStreamWriter(urlConnection.getOutputStream());
            out.write(credentials.toString());
            out.flush();
            out.close();

            int rc = urlConnection.getResponseCode();
            AppLog.i(TAG, "Response code:" + rc);
            // A response outside 200 to 299 throws here, so run returns 5.
            if (rc < 200 || rc > 299) {
                throw new HttpErrorException(rc);
            }
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());
            String res = this.convertInputStreamToString(is);
            AppLog.i(TAG, "Response:" + res);
            try {
                JSONObject j = new JSONObject(res);
                // A missing status counts as failure.
                if (!j.optString("status" ,"").equalsIgnoreCase("success")) {
                    return j.getInt("errorCode");
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage());
                return 1;
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Create Profile Failed", e);
            return 5;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return 0; // success
    }


}
