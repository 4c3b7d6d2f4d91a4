package com.norvivel.mdm.android.client.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * GET requests to Microsoft Graph with a bearer token. The request runs on its own thread and
 * the answer (a JSON object) or the failure is delivered on the main thread, as a request queue
 * would deliver it.
 */
public class MSGraphRequestWrapper {

    private static final String TAG = Constants.TAG_PREFFIX + "MSGR";

    public static void callGraphAPI(Context context, String graphResourceUrl, String accessToken,
                                    Consumer<JSONObject> onSuccess, Consumer<Exception> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject response = get(graphResourceUrl, accessToken);
                main.post(() -> onSuccess.accept(response));
            } catch (Exception e) {
                AppLog.w(TAG, "graph request failed: " + graphResourceUrl, e);
                main.post(() -> onError.accept(e));
            }
        }).start();
    }

    private static JSONObject get(String url, String accessToken) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : read(in);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + body);
            }
            return new JSONObject(body);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
