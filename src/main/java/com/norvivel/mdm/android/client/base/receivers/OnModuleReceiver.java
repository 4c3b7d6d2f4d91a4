/*
 * Answers a getConfiguration request from another app by forwarding a stored configuration to it
 * as a broadcast. onReceive parses the JSON in the "request" extra and, for that command only,
 * starts a background thread. On that thread, getConfiguration takes the stored openconnect config
 * out of encrypted storage, checks that the target package is installed, and broadcasts the config
 * to it using the action named in the request. The stored entry is removed as soon as it is read,
 * so each saved config is delivered at most once.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.RootHelper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class OnModuleReceiver extends BroadcastReceiver {

    private static final String TAG = Constants.TAG_PREFFIX + "OCR";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing request extra leaves req null and nothing happens. A missing extras bundle
            // throws, and the catch below logs it.
            String req = intent.getExtras().getString("request");
            Log.i(TAG, "onReceive call:" + req);
            JSONObject json;
            if (req != null) {
                json = new JSONObject(req);
                String command = json.optString("command", ""); //"command":"getConfiguration"
                if (command.equals("getConfiguration")) {
                    processGetConfiguration(context,json);
                } else {
                    Log.w(TAG,"invalid command:"+req);
                }
            }

        } catch(Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void processGetConfiguration(Context context,JSONObject json) {
        Log.i(TAG, "Using new configuration:" + json);
        // The work runs on a new thread so onReceive returns at once; errors there are only logged
        // inside that thread.
        new Thread(() -> {
            try {
                getConfiguration(json,context);
            } catch (Throwable e) {
                Log.e(TAG,"get conf error:"+e.getMessage(), e);
            }
        }).start();

    }

    private void getConfiguration(JSONObject status,Context context) throws JSONException {
        AppLog.d(TAG,"getConfiguration[BEGIN]");
        ThreadSafeEncryptedNoSQLStorage DB = ThreadSafeEncryptedNoSQLStorage.getInstance();

        String string = DB.getString("ThirdPartyCommand-openconnect-config",null);
        if (string == null) {
            Log.w(TAG, "No open connect config");
            return;
        }

        // The entry is removed before the package check, so a config read while the package is
        // missing is discarded rather than kept for a later request.
        DB.remove("ThirdPartyCommand-openconnect-config");
        JSONObject config = new JSONObject(string);
        AppLog.d(TAG,"status:"+status.toString() + " config:"+string);


        if (!RootHelper.isPackageInstalled(config.optString("packageName","com.norvivel.openconnect"),context)) {
            AppLog.w(TAG, " ERROR package not installed");
            return;
        }

        Intent intent = new Intent();
        // The request must carry an action; without it getString throws and nothing is sent.
        intent.setAction(status.getString("action"));
        intent.putExtra("request",config.toString());
        // Delivery is limited to the package named in the config, with the same default name that
        // the install check used.
        intent.setPackage(config.optString("packageName","com.norvivel.openconnect"));

        ApplicationContext.getContext().sendBroadcast(intent);
        AppLog.d(TAG,"getConfiguration [END]");

    }

}
