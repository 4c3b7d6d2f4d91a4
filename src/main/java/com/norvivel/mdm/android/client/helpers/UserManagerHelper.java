/*
 * Collects a snapshot of the current Android user and the profiles related to it from UserManager.
 * The result is stored as a nested JSON object under "userManager" on the caller's object. Each
 * query has its own try/catch, so a missing API or a refused call drops only that key, and several
 * keys are gated on SDK level before the call is made. Per-profile details, including restrictions
 * flattened to strings, go into an array that is attached to the result before it is filled.
 */
package com.norvivel.mdm.android.client.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManagerHelper {

    /**
     * The caller's json is written only at the end, and getUserProfiles is called outside any
     * catch. An exception there propagates out of this method and leaves the caller without a
     * "userManager" key at all.
     */
    public static void add(JSONObject json, DevicePolicyManager dpm, android.content.ComponentName admin) throws JSONException {
        JSONObject userManagerJson = new JSONObject();
        UserManager um = (UserManager) ApplicationContext.getContext().getSystemService(Context.USER_SERVICE);
        try {
        userManagerJson.put("userCount", um.getUserCount());
        } catch (Throwable t) {
        }
        try {
            userManagerJson.put("userName", um.getUserName());
        } catch (Throwable t) {
        }
        try {
            userManagerJson.put("isDemoUser", um.isDemoUser());
        } catch (Throwable t) {
        }
        try {
           // On platforms below each gate the key is simply absent rather than reported as false,
           // so readers of the JSON must treat a missing key as unknown.
           if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.S ){
               userManagerJson.put("isHeadlessSystemUserMode", um.isHeadlessSystemUserMode());
           }
        } catch (Throwable t) {
        }
        try {
            if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.R ){
                userManagerJson.put("isManagedProfile", um.isManagedProfile());
            }
        } catch (Throwable t) {
        }
        try {
            if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                userManagerJson.put("isProfile", um.isProfile());
            }
        } catch (Throwable t) {
        }

        try {
            if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                userManagerJson.put("isProfile", um.isProfile());
            }
        } catch (Throwable t) {
        }
        // Get user-profiles
        JSONArray profiles = new JSONArray();
        // The array is linked in before any profile is added; org.json keeps the reference, so
        // later profiles.put calls still appear in the output.
        userManagerJson.put("userProfiles", profiles);
        // Every property of a profile has its own catch. The outer try around the whole profile
        // mainly guards the restriction loop and the handle's toString.
        for (UserHandle user : um.getUserProfiles()) {
            try {
                JSONObject profile = new JSONObject();
                profile.put("handle", user.toString());
                try {
                    profile.put("isRunning", um.isUserRunning(user));
                } catch (Throwable t) {
                }
                try {
                    profile.put("isRunning", um.isUserRunning(user));
                } catch (Throwable t) {
                }
                try {
                    profile.put("isRunningOrStopping", um.isUserRunningOrStopping(user));
                } catch (Throwable t) {
                }
                try {
                    profile.put("isUserUnlocked", um.isUserUnlocked(user));
                } catch (Throwable t) {
                }
                try {
                    profile.put("isQuietModeEnabled", um.isQuietModeEnabled(user));
                } catch (Throwable t) {
                }
                try {
                    profile.put("serialNumber", um.getSerialNumberForUser(user));
                } catch (Throwable t) {
                }
                try {
                    profile.put("userCreationTime", um.getUserCreationTime(user));
                } catch (Throwable t) {
                }
                // The profile is appended before its restrictions are read, so it still appears in
                // the array even if reading the restrictions fails part way.
                profiles.put(profile);
                JSONObject restrictions = new JSONObject();

                profile.put("restrictions", restrictions);

                Bundle bundle = um.getUserRestrictions(user);
                // Each restriction value is stored through toString, so for example a Boolean true
                // becomes the string "true". A null value throws, which ends that profile's
                // restriction list early through the outer catch.
                for (String key : bundle.keySet()) {
                    restrictions.put(key, bundle.get(key).toString());
                }

            } catch (Throwable t) {
            }
        }
        try {
        userManagerJson.put("isSystemUser", um.isSystemUser());
        } catch (Throwable t) {
        }
        try {
        userManagerJson.put("isUserAGoat", um.isUserAGoat());
        } catch (Throwable t) {
        }
        try {
            // The test is strictly greater than R, so this key first appears on S.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                userManagerJson.put("isUserForeground", um.isUserForeground());
            }
        } catch (Throwable t) {
        }
        try {
            userManagerJson.put("isUserUnlocked", um.isUserUnlocked());
        } catch (Throwable t) {
        }
        try {
            userManagerJson.put("supportsMultipleUsers", um.supportsMultipleUsers());
        } catch (Throwable t) {
        }

        json.put("userManager", userManagerJson);

    }

}
