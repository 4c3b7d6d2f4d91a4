package com.norvivel.mdm.android.client.daemon;

import android.content.Context;
import android.provider.Settings;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;

/**
 * Keeps the enrolment id (the stored string EnrollmentID, sent as "enrollment_uuid") unique to
 * this device: the device's ANDROID_ID is stored next to it, and when the app's data shows up on
 * another device (restored from a backup) the id is dropped, so the next connection makes a new
 * one instead of posing as the first device.
 */
public class UniquenessHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "UNQ";
    private static final String DEVICE_KEY = "EnrollmentDevice";

    public static void check() {
        Context context = ApplicationContext.getContext();
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (device == null) {
            return;
        }
        String owner = MDMWrapper.loadString(context, DEVICE_KEY);
        if (device.equals(owner)) {
            return;
        }
        if (owner != null) {
            AppLog.w(TAG, "data of another device, a new enrolment id will be made");
            MDMWrapper.removeString(Constants.Flags.EnrollmentID.name());
        }
        MDMWrapper.storeString(context, DEVICE_KEY, device);
    }
}
