/*
 * Records a user-visible activity entry. append writes a log line, builds a JSON object with the
 * message and the type name, and pushes it to the encrypted store under the key "activity".
 */
package com.norvivel.mdm.android.client.ui;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;

public class UserLog {

    private static final String TAG = Constants.TAG_PREFFIX + "USLG";

    public enum Type {
        WARNING, ERROR, INFO, NOTICE
    }

    public static void append(Type warning, String baby) {

        AppLog.i(TAG, "Pushing new user log of type ["+ warning+"] with message ["+baby+"]");
        JSONCursor json = new JSONCursor();
        // A JSONException is printed and the entry is dropped; nothing is pushed in that case.
        try {
            ThreadSafeEncryptedNoSQLStorage store = ThreadSafeEncryptedNoSQLStorage.getInstance();
            json.put("message", baby);
            json.put("type", warning.toString());
            store.push("activity", json.toString(), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
