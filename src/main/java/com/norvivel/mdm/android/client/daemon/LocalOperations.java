/*
 * Reads the automations listed for the current secondary-profile mode from the stored
 * local-operations manifest. It runs only when the mode, the primary user payload and the manifest
 * are all stored. It also loads every Automations record into a map keyed by record key. For each
 * automation that has both a name and a type, it logs the entry and derives whether the type is
 * UNTIL_TRIGGERED.
 */
package com.norvivel.mdm.android.client.daemon;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.JS;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalOperations {
    private final static String TAG = Constants.TAG_PREFFIX + "LOS";

    public static void run(){
        String mode = MDM.DB().getString(Constants.Keys.SecondaryProfileMode.name(), null);
        String payload = MDM.DB().getString(Constants.Keys.PrimaryUserPayload.name(), null);
        String localOperationsPayload = MDM.DB().getString(Constants.Keys.LocalOperations.name(), null);

        if (mode != null && localOperationsPayload!=null && payload!=null){
            // Any parse or lookup failure in this block is caught by the Throwable handler below
            // and logged, so run never throws.
            try {
                JSONObject jPayload = JS.parse(payload);
                JSONObject secondaryPayload = JS.doc(jPayload,"payload");
                String username = JS.s(secondaryPayload, "username").toLowerCase();
                AppLog.i(TAG, "Local operations: [BEGIN] mode="+mode+" username "+username  );
                HashMap<String, JSONCursor> executionHash = new HashMap<>();

                java.util.List<JSONCursor> items = MDMWrapper.getInstance().getDB().findAll(Constants.Collections.Automations.toString());
                for (JSONCursor item : items){
                    // A later record with the same key replaces an earlier one in the map.
                    executionHash.put(item._key, item);
                }
                JSONObject manifest = JS.parse(localOperationsPayload);
                JSONObject modes = JS.doc(manifest, "modes");
                // A mode missing from the manifest skips the loop but still logs the END line.
                if (modes.has(mode)){
                    JSONArray currentModes = JS.array(JS.doc(modes, mode), "automations");
                    for (int i=0; i<JS.count(currentModes); i++){
                        JSONObject current = JS.child(currentModes, i);
                        String name = JS.s(current, "name");
                        String handler = JS.s(current, "type");
                        // Entries without a name or a type are skipped.
                        if (StringHelper.isEmpty(name) || StringHelper.isEmpty(handler)) continue;
                        AppLog.i(TAG, "Executing automation " + name + ":" + handler + " for mode " + mode);
                        boolean isOnePerFile = handler.equalsIgnoreCase("UNTIL_TRIGGERED");
                    }
                }
                AppLog.i(TAG, "Local operations: [END]");
            } catch (Throwable any) {
                AppLog.e(TAG, "Local operations: [ERROR] "+any.getMessage(), any);
            }
        }
    }


}
