/*
 * Builds a JSON object from the Knox lock-screen overlay with three keys: whether it can be
 * configured, its alpha value and its emergency phone number. A fresh overlay object is obtained
 * through KNOX3 on each call.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONException;
import org.json.JSONObject;

class ScreenOverlayhelper {
    static public JSONObject addDeviceConfiguration() throws JSONException {
        LockscreenOverlay lockScreenOverlay = KNOX3.enterprise().getLockscreenOverlay();
        final JSONObject deviceConfig = new JSONObject();
        deviceConfig.put("canConfigure", lockScreenOverlay.canConfigure());
        deviceConfig.put("alpha", lockScreenOverlay.getAlpha());
        deviceConfig.put("emergencyPhone", lockScreenOverlay.getEmergencyPhone());
        return deviceConfig;
    }
}
