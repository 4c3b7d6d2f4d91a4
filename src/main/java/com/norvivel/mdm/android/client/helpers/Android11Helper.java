/*
 * Turns enrollment data into a stored activation. For KME devices the data is Base64-decoded and
 * prefixed with "KME_DO:", the KME flag is set and Provisioning runs. Then every "ACTIVATION" in
 * the payload id and data is replaced with hashed IMEI and serial values. A Zero-touch origin sets
 * its own flag, and ActivationLogic.storeActivation receives the payload in every case.
 */
package com.norvivel.mdm.android.client.helpers;

import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.DeviceIdHelper;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.daemon.Provisioning;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.ui.BootAudit;
import com.norvivel.mdm.android.client.ui.PolicyComplianceActivity;

import java.io.IOException;

public class Android11Helper {
    private static final String TAG = Constants.TAG_PREFFIX + "A11";

    public static void enroll(PolicyComplianceActivity policyComplianceActivity, String data, boolean kmeDevice, String imei, String serial) {
        String activationData = data;
        if (kmeDevice) {
            try {
                // If decoding fails, the error is audited and the raw data is parsed unchanged.
                activationData = "KME_DO:" + new String(Base64.decode(data));
            } catch (IOException e) {
                BootAudit.e(TAG, "ERROR:" + e.getMessage(), e);
            }
        }
        BootAudit.i(TAG, "Parsing:" + activationData);
        ActivationPayload payload = ActivationPayload.parse(activationData);
        if (kmeDevice) {
            // capture flag
            MDMWrapper.setFlag(Constants.Flags.KMEDevice.toString(), ApplicationContext.getContext());
            Provisioning.execute(ApplicationContext.getContext());
            String keys;
            // A work profile appends "/p" before hashing, so its keys differ from those of a fully
            // managed device with the same IMEI and serial.
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                keys = DeviceIdHelper.hash(imei + "/p") + "|" + DeviceIdHelper.hash(serial + "/p");
            } else {
                keys = DeviceIdHelper.hash(imei) + "|" + DeviceIdHelper.hash(serial);
            }
            // Every occurrence is replaced, for example "ACTIVATION" becomes
            // "hashImei|hashSerial". The "|" needs no escaping in a replacement string.
            payload.setActivationId(payload.getActivationId().replaceAll("ACTIVATION", keys));
            payload.setData(payload.getData().replaceAll("ACTIVATION", keys));
            AppLog.d(TAG, "Using new activation id:" + payload.getActivationId());
        }
        if (payload.getOrigin() == ActivationPayload.Origin.ZeroTouch) {
            // capture flag
            MDMWrapper.setFlag(Constants.Flags.ZTEDevice.toString(), ApplicationContext.getContext());
        }
        ActivationLogic.storeActivation(payload, policyComplianceActivity);
        BootAudit.i(TAG, "Done");

    }

}
