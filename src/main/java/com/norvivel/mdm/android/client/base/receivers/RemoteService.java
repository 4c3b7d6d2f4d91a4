/*
 * Bound service that answers encrypted JSON requests from other processes over a Messenger. onBind
 * creates one Messenger on the first bind. IncomingHandler unpacks the RemoteJSON payload and
 * decrypts it with a key built from Constants.getKey() plus the current time in seconds. query
 * then returns stored secure-file-container data for the request type and deletes it. The reply is
 * encrypted with the same time-derived key that opened the request and sent to msg.replyTo; when
 * query returns null, no reply is sent.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.norvivel.android.shared.RemoteJSON;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONObject;

public class RemoteService extends Service {

    private static final String TAG = Constants.TAG_PREFFIX + "RemoteService";

    private Messenger messenger;

    private static class IncomingHandler extends Handler {
        /**
         * Time code of the key that last decrypted a request. handleMessage reuses it to encrypt
         * the reply, so decrypt must run before encryption.
         */
        private long timeCode;

        @Override
        public void handleMessage(Message msg) {
            try {
                AppLog.d(TAG, "Something received");
                RemoteJSON json = (RemoteJSON) msg.getData().getSerializable("payload");
                if (json == null) {
                    AppLog.w(TAG, "null json");
                    return;
                }
                String jsonStr = json.getPayload();
                if (MDMWrapper.VERBOSE) {
                    AppLog.d(TAG, "SERVER RECEIVED: " + jsonStr);
                    AppLog.v(TAG, "Remote Service successfully invoked");
                }
                jsonStr = decrypt(jsonStr);
                JSONObject messageJSON = new JSONObject(jsonStr);

                Messenger replyTo = msg.replyTo;
                Message reply = Message.obtain();

                // Standalone SFC data plan
                JSONObject response = query(messageJSON);
                if (response == null) {
                    AppLog.w(TAG, "no answer must be sent");
                    return;
                }

                String r = response.toString();
                // The key is the base key followed by timeCode written in decimal, the same form
                // used to decrypt.
                r = NoSQLObject.encryptWithKey(Constants.getKey() + timeCode, r);
                Bundle b = new Bundle();
                b.putSerializable("payload", new RemoteJSON(r));
                reply.setData(b);
                replyTo.send(reply);
                AppLog.d(TAG, "Something answered");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                AppLog.e(TAG, "error");
            }
        }

        // Tries time-based keys around the current second until a payload decrypts to a request.
        private String decrypt(String jsonStr) {
            // Tries 16 codes, from 4 seconds before the current second to 11 seconds after.
            // Example: at 1000500 ms, now becomes 995 and timeCode runs from 996 to 1011.
            long now = System.currentTimeMillis();
            now = (now / 1000) - 5;
            for(int i =0; i <=15; i++) {
                timeCode = now + i + 1;
                try {
                    String tmp = NoSQLObject.decryptWithKey(Constants.getKey() + timeCode, jsonStr);
                    // A candidate is accepted only when its text contains the quoted type key that
                    // query reads. An exception means the key was wrong, and the next code is
                    // tried.
                    if (tmp.contains("\"type\"")) {
                        return tmp;
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }
    }

    /**
     * Each stored entry is removed once read, so a given activation or bookmarks update is handed
     * out at most once. Other types give null, so no reply is sent.
     */
    private static JSONObject query(JSONObject request) {
        ThreadSafeEncryptedNoSQLStorage DB = ThreadSafeEncryptedNoSQLStorage.getInstance();
        JSONObject response = null;

        String type = request.optString("type", "");
        if (type.equals("activate-secure-file-container")) {
            response = DB.find("standalone_sfc_activation");
            if (response != null) {
                DB.remove("standalone_sfc_activation");
                AppLog.d(TAG, "Valid SFC activation settings");
            } else {
                AppLog.w(TAG, "No SFC activation settings");
            }
        } else if (type.equals("bookmarks-update-secure-file-container")) {
            response = DB.find("standalone_sfc_bookmarks_update");
            if (response != null) {
                DB.remove("standalone_sfc_bookmarks_update");
            }
            AppLog.d(TAG, "Constants.STANDALONE_SFC_BOOKMARKS_UPDATE: " + response);
            AppLog.d(TAG, "empty SFC standalone bookmarks update data");
        }

        return response;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Locked on the class so that concurrent binds create the Messenger only once; every later
        // bind returns the same binder.
        synchronized (this.getClass()) {
            if (null == messenger) {
                messenger = new Messenger(new IncomingHandler());
            }
        }
        return messenger.getBinder();
    }
}
