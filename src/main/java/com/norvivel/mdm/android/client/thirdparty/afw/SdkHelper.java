/*
 * Passes an always-on VPN request, read from call parameters, to DevicePolicyManager on Android Q
 * and later; on older versions it does nothing. A missing VPN package surfaces as a plain
 * Exception whose message names that cause.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

class SdkHelper {
    static public void setAlwaysOnVpnPackage(DevicePolicyManager p, ComponentName admin, CallBasicFunctions bf) throws Exception {
        Set<String> whitelist = null;
        // The whitelist is built only when the "lockdown" parameter is true; otherwise null is
        // passed. The lockdown flag itself is read separately from "lockdownEnabled". Duplicate
        // whitelist entries collapse in the HashSet.
        if (bf.getB("lockdown")){
            whitelist = new HashSet<>(bf.getStringArray("lockdownWhitelist"));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                p.setAlwaysOnVpnPackage(admin, bf.getS("packageName"), bf.getB("lockdownEnabled"), whitelist);
            }catch(PackageManager.NameNotFoundException t){
                throw new Exception("PackageManager.NameNotFoundException");
            }
        }

    }
}
