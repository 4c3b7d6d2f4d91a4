/*
 * Builds secondary-user details for reports to the server and posts a secondary-user-login request
 * when stored values call for it. add writes a secondaryUsers object into a caller's JSON,
 * addPostField tags an HTTP request with the stored primary user id, and logout ends the current
 * user through DevicePolicyManager. onBackgroundWorker reads flags and timestamps kept under
 * Constants.Keys and calls report, which posts to the mobile service endpoint.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.ServiceException;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class SecondaryUserHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "SUH";

    /**
     * Does nothing unless MDM.DO() is true. Each DevicePolicyManager query sits in its own try
     * block, so one that throws just leaves its key out while the others are still added.
     */
    public static void add(JSONObject target,
                           DevicePolicyManager mDPM,
                           ComponentName mAdminComponentName) throws JSONException {
        if (!MDM.DO()) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("isAffiliatedUser", mDPM.isAffiliatedUser());
        } catch (Throwable t) {
        }

        try {
            payload.put("isEphemeralUser", mDPM.isEphemeralUser(mAdminComponentName));
        } catch (Throwable t) {
        }

        try {
            payload.put("isLogoutEnabled", mDPM.isLogoutEnabled());
        } catch (Throwable t) {
        }

        Context mContext = ApplicationContext.getContext();

        UserManager um = mContext.getSystemService(UserManager.class);

        // The array is stored before it is filled; because the payload holds this same JSONArray
        // object, entries added in the loop still appear in the output.
        JSONArray list = new JSONArray();
        payload.put("list", list);
        Iterator<UserHandle> iterator = mDPM.getSecondaryUsers(mAdminComponentName).iterator();
        while (iterator.hasNext()) {
            try {
                // A user whose lookup throws is skipped rather than ending the list. The name
                // comes from a per-serial key, e.g. serial 10 reads SEC_USER_NAME_10; with nothing
                // stored, the null value makes JSONObject leave username out of that entry.
                UserHandle userHandle = iterator.next();
                JSONObject u = new JSONObject();
                long serial = um.getSerialNumberForUser(userHandle);
                u.put("id", serial);
                u.put("username",
                        MDM.DB().getString(
                                "SEC_USER_NAME_" + serial,
                                null)
                );
                list.put(u);
            } catch (Throwable t) {
            }

        }
        target.put("secondaryUsers", payload);
    }

    /**
     * Adds secondary_user_primary_id only when a primary user id is stored; any error is swallowed
     * so the request is built without it.
     */
    public static void addPostField(HTTPURLParameter parameters) {
        try {
            String id = MDM.DB().getString(
                    Constants.Keys.PrimaryUserId.name(), null
            );
            if (id != null) {
                parameters.addParameter(
                        "secondary_user_primary_id", id
                );
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Logs out the current user using this app's device admin component.
     */
    public static void logout(DefaultActivity mDefaultActivity) {
        Context mContext = ApplicationContext.getContext();
        DevicePolicyManager mDPM =
                (DevicePolicyManager) mContext.getSystemService(Service.DEVICE_POLICY_SERVICE);

        ComponentName mAdminComponentName = MDMDeviceAdminReceiver.getComponentName(mContext);

        mDPM.logoutUser(mAdminComponentName);
    }

    /**
     * A chain of early returns that calls report at most once per run. Any throwable, including a
     * failed report, is swallowed here.
     */
    public static void onBackgroundWorker() {
        try {

            AppLog.i(TAG, "onBackgroundWorker");

            if (!MDM.DO()) {
                return;
            }

            String index = MDM.DB().getString(
                              "secondaryProfileId",
                                null
            );
            AppLog.v(TAG, "onBackgroundWorker: sid=" + index);

            if (index == null) {
                AppLog.v(TAG, "onBackgroundWorker: not a secondary profile");
                return;
            }

            long lastSecondaryRemovedAt = MDM.DB().getLong(
                    Constants.Keys.LastUserRemovedAt.name(),
                    0
            );

            AppLog.v(TAG, "onBackgroundWorker: LastUserRemovedAt=" + lastSecondaryRemovedAt);

            // We must report this!
            if (lastSecondaryRemovedAt > 0) {
                AppLog.i(TAG, "onBackgroundWorker: notifying server");
                // The removal marker is cleared before reporting, so if report throws, the removal
                // is not reported again on a later run.
                MDM.DB().remove(
                        Constants.Keys.LastUserRemovedAt.name()
                );
                report(index);
                return;
            }

            long lastSecondaryEphemeral = MDM.DB().getLong(
                    Constants.Keys.LastSecondaryUserEphemeral.name(),
                    0
            );

            boolean eph = (lastSecondaryEphemeral == 1);
            AppLog.v(TAG, "onBackgroundWorker: eph:" + eph);

            if (!eph) {
                AppLog.v(TAG, "onBackgroundWorker: last one was not ephemeral");
                return;
            }

            long lastSwitchAt = MDM.DB().getLong(
                    Constants.Keys.LastUserSwitchRequest.name(),
                    0
            );

            long lastSwitchAtForOtherThanZero = MDM.DB().getLong(
                    Constants.Keys.LastUserSwitchForUser10.name(),
                    0
            );
            AppLog.v(TAG, "onBackgroundWorker: request:" + lastSwitchAt + " event:" + lastSwitchAtForOtherThanZero);

            if (lastSwitchAt == 0 || lastSwitchAtForOtherThanZero == 0) {
                return;
            }

            // Only a switch event at or after the latest request counts, e.g. request 1000 with
            // event 1500 reports, while event 900 returns; a zero in either value above means
            // nothing is stored and also returns.
            if (lastSwitchAtForOtherThanZero < lastSwitchAt) {
                return;
            }

            // We must report this secondary profile login
            report(index);

            // The request time is cleared only after report succeeds, so a failed report leaves it
            // for the next run to retry, while a success stops the same switch being reported
            // twice.
            MDM.DB().remove(Constants.Keys.LastUserSwitchRequest.name());
        } catch (Throwable t) {
        }
    }

    /**
     * Both paths send the same body: action secondary-user-login, the managedUserId from
     * secondaryProfileId and mode removeSecondaryProfile, posted with the value from buildAuth.
     */
    private static void report(String index)
            throws ServiceException, Exception {

        JSONObject rq = new JSONObject();
        rq.put("action", "secondary-user-login");
        JS.putS(rq, "managedUserId", index);
        JS.putS(rq, "mode", "removeSecondaryProfile");
        WebServicesHelper.postRaw(
                WebServicesHelper.getMobileServiceEndPoint(),
                rq,
                WebServicesHelper.buildAuth()
        );
    }
}
