/*
 * Manages the phone number confirmation for ownership. applyPolicy decides from the stored
 * ownership value, the device IMSI and any saved "msisdn_<imsi>" entry whether the
 * OWNERSHIP_IDENTIFY_MSISDN policy is on. processResponse checks the code the user received and,
 * when it is accepted, saves the phone number under that same key, so later applyPolicy calls
 * switch the policy off.
 */
package com.norvivel.mdm.android.client.main;

import android.app.Activity;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.ui.PhoneNumberConfirmationActivity;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class OwnerShipHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "OSHR";

    /**
     * Every exit, early return or exception, passes through the finally, so the policy is written
     * false unless all checks below pass.
     */
    public static void applyPolicy(MDMDeviceInfo talker) {
        /*
         * Handle ownership if it's available.
         * NOTE: we disable it first and enable it if we find it's multi-user.
         */
        boolean identify_msisdn = false;
        try {
            String ownership_str = MDMWrapper.getInstance().getDB().getString(Constants.Keys.Ownership.toString(), null);
            if (ownership_str == null) return;

            // Only the stored value "3" goes on; any other value sets the policy false.
            if (!ownership_str.equals("3")) {
                AppLog.d(TAG, "this is not multiuser, skipping policy.");
                return;
            }

            final String imsi = talker.getIMSI();
            if (imsi == null) {
                AppLog.w(TAG, "no imsi available. skipping ownership");
                return;
            }
            if (imsi.trim().length() == 0) {
                AppLog.w(TAG, "empty imsi. skipping ownership");
                return;
            }

            // A number already saved for this IMSI means confirmation was done, so the policy is
            // turned off.
            String msisdn = MDMWrapper.getInstance().getDB().getString("msisdn_" + imsi, null);

            if (msisdn != null) {
                AppLog.d(TAG, "msisdn already present for this imsi: " + msisdn);
                return;
            }

            boolean visible = PhoneNumberConfirmationActivity.isActivityVisible();
            // While the confirmation screen is visible the policy is written false rather than
            // asked again.
            if (visible) return;

            identify_msisdn = true;
            AppLog.i(TAG, "Adding policy to identify MSISDN:" + imsi);
            return;
        } catch (Throwable ex) {
            AppLog.e(TAG, ex.getMessage(), ex);
        } finally {
            PolicyHelper.setPolicy(Constants.PolicyType.OWNERSHIP_IDENTIFY_MSISDN, identify_msisdn);
        }
    }

    /**
     * Returns null on success or an error text to show; a null code gives the timeout text.
     */
    public static String processResponse(String code, String valid_codes,
                                         Activity activity,
                                         String phone) throws Exception {
        if (code == null) {
            return activity.getString(R.string.ownership_timeout);
        } else if (valid_codes.contains(code)) {
            MDMDeviceInfo info = new MDMDeviceInfo(activity);
            String imsi = info.getIMSI();
            // Without an IMSI nothing is saved, yet success is still returned.
            if (imsi != null) {
                MDMWrapper.getInstance().getDB().setString("msisdn_" + imsi, phone);
            }
            return null;
        } else {
            return activity.getString(R.string.ownership_phone_invalid_received_code);
        }
    }


}
