/*
 * Applies a factory reset protection policy through DevicePolicyManager on API level R and later.
 * The current policy's accounts are logged. A new policy built from the call's "accounts" array
 * and "enabled" flag then replaces it, and the call is marked successful. On older versions
 * nothing is changed and the call is failed. The two entry points do the same work; run also logs
 * its progress under this file's own tag.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.ComponentName;
import android.os.Build;
import android.util.Log;

import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;

public class Android11_12_FRP {
    private static final String TAG = "FirebaseMessaging-FRP";

    public static Call run(CallBasicFunctions functions,
                           DevicePolicyManager dpm,
                           ComponentName devAdminReceiver) {
        Log.i(TAG,"Android11_12_FRP: starts");
        // FactoryResetProtectionPolicy and the DevicePolicyManager methods that use it exist only
        // from API level R, so this check guards every use of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FactoryResetProtectionPolicy previous =
                    dpm.getFactoryResetProtectionPolicy(devAdminReceiver);

            // With no policy set the getter returns null; that case is only logged, and the new
            // policy is set either way.
            if (previous != null){
                for(String account : previous.getFactoryResetProtectionAccounts()){
                    AppLog.i(CallBasicFunctions.TAG, "account:"+account);
                }
            } else {
                Log.i(TAG,"No policy");
            }

            Log.i(TAG,"Android11_12_FRP: with argument "+functions.getStringArray("accounts"));
            // The new policy fully replaces the previous one; the previous accounts are only
            // logged, not merged into it.
            dpm.setFactoryResetProtectionPolicy(
                    devAdminReceiver,
                    new FactoryResetProtectionPolicy.Builder()
                            .setFactoryResetProtectionAccounts((functions.getStringArray("accounts")))
                                  .setFactoryResetProtectionEnabled(functions.getB("enabled"))
                            .build());

            Log.i(TAG,"Android11_12_FRP: ok");
            return functions.setSuccess(null);
        } else {
            Log.i(TAG,"Android11_12_FRP: fails");
            return functions.fail();
        }
    }

    /**
     * Same as run, without the progress logs.
     */
    public static Call runSingle(CallBasicFunctions functions,
                           DevicePolicyManager dpm,
                           ComponentName devAdminReceiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FactoryResetProtectionPolicy previous =
                    dpm.getFactoryResetProtectionPolicy(devAdminReceiver);

            if (previous != null){
                for(String account : previous.getFactoryResetProtectionAccounts()){
                    AppLog.i(CallBasicFunctions.TAG, "account:"+account);
                }
            }

            dpm.setFactoryResetProtectionPolicy(
                    devAdminReceiver,
                    new FactoryResetProtectionPolicy.Builder()
                            .setFactoryResetProtectionAccounts(functions.getStringArray("accounts"))
                            .setFactoryResetProtectionEnabled(functions.getB("enabled"))
                            .build());
            return functions.setSuccess(null);
        } else {
            return functions.fail();
        }
    }
}
