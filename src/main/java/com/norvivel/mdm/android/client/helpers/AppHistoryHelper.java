/*
 * Adds app update history to the device JSON, starting from the stored LastAppHistoryId. Nothing
 * is added while no id is stored; the default is -1. Any failure omits "appHistory", because the
 * key is put last.
 */
package com.norvivel.mdm.android.client.helpers;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppHistoryHelper {

    public static void add(JSONObject device) {
        try {
            final long lastId = MDM.DB().getLong(Constants.Keys.LastAppHistoryId.name(), -1);
            if (lastId < 0) {
                return;
            }
            JSONObject appHistory = new JSONObject();
            appHistory.put("lastId", lastId);
            JSONArray array = new JSONArray();
            // The id is cast to int for the query. Each row's _id is copied into "id" before the
            // row is added.
            for (JSONCursor cursor : MDM.DB().findWithIdHigherOrEqual("app_update_history", (int) lastId)) {
                cursor.put("id", cursor._id);
                array.put(cursor);
                // At most 512 rows are sent per call, so 600 matching rows yield 512.
                if (array.length() >= 512) {
                    break;
                }
            }
            appHistory.put("list", array);
            device.put("appHistory", appHistory);
        } catch (Throwable t) {

        }
    }
}
