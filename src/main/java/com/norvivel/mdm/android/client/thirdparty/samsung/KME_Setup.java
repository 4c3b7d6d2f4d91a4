/*
 * Enrolls the device through Samsung Knox Mobile Enrollment in one blocking call. It first tries
 * to exempt this app from battery optimization and from force-stop. It then builds a hash from the
 * telephony device id and the serial number, and puts that hash into the decoded activation code.
 * It sets the KME flags, waits, broadcasts the Knox enroll intent, finalizes activation and opens
 * the default activity.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.AppIdentity;
import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.DeviceIdHelper;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import java.util.ArrayList;
import java.util.List;

public class KME_Setup {

    private static final String TAG = Constants.TAG_PREFFIX + "KMES";

    /**
     * Runs the whole enrollment in the order shown and blocks the caller for at least ten seconds.
     * A failure in the two Knox policy steps is only logged, but any later exception reaches the
     * caller.
     */
    public static void run(Context aNewContext, String encodedActivationCode, String secret) throws Exception {

        // KME-specific
        try {
            // The exemptions are attempted separately, so if one fails the other is still tried;
            // Throwable is caught so that missing Knox classes cannot abort enrollment.
            AppIdentity appIdentity = new AppIdentity(aNewContext.getPackageName(), null);
            int res = KNOX3.enterprise().getApplicationPolicy().addPackageToBatteryOptimizationWhiteList(appIdentity);
            AppLog.i(TAG, "addPackageToBatteryOptimizationWhiteList:" + res);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
        }
        try {
            List<String> forceStopBlackList = new ArrayList<String>();
            forceStopBlackList.add(aNewContext.getPackageName());
            boolean res = KNOX3.enterprise().getApplicationPolicy().addPackagesToForceStopBlackList(forceStopBlackList);
            AppLog.i(TAG, "addPackagesToForceStopBlackList:" + res);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
        }

        TelephonyManager manager = (TelephonyManager) aNewContext.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = manager.getDeviceId();
        String serialNumber = DeviceIdHelper.getSerial();
        AppLog.d(TAG, "original hash:" + deviceId + "|" + serialNumber);
        // Both parts are hashed separately and joined with "|", giving "<hash of device id>|<hash
        // of serial>".
        String hash = DeviceIdHelper.hash(deviceId) + "|" + DeviceIdHelper.hash(serialNumber);
        AppLog.d(TAG, "hash:" + hash);
        String ac = new String(Base64.decode(encodedActivationCode));
        AppLog.d(TAG,"activationCode1:"+ac);
        // replaceAll replaces every occurrence of the placeholder. For example, "X-ACTIVATION"
        // becomes "X-<hash of device id>|<hash of serial>".
        String lProcessedActivationCode = ac.replaceAll("ACTIVATION", hash);
        // Both flags are stored before the broadcast and before activation is finalized, so they
        // are already set if a later step throws.
        MDMWrapper.setFlag(Constants.Flags.KMEDevice.toString(), aNewContext);
        AppLog.d(TAG, "Storing SAFE activation stage...");
        MDMWrapper.setFlag(Constants.Flags.KME_Setup.toString(), aNewContext);
        AppLog.d(TAG, "waiting...");
        Thread.sleep(10000);
        AppLog.d(TAG, "send broadcast...");
        // The device id sent here is the raw telephony id, not the hash that goes into the
        // activation code.
        Intent enrollKME = new Intent("com.sec.enterprise.knox.intent.action.ENROLL");
        enrollKME.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", secret);
        enrollKME.putExtra("com.sec.enterprise.knox.intent.extra.RESULT", true);
        enrollKME.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId);
        aNewContext.sendBroadcast(enrollKME);
        AppLog.d(TAG, "finalize activation...");
        ActivationLogic.finalizeActivation(new ActivationPayload(lProcessedActivationCode, ActivationPayload.Origin.KME), aNewContext);
        Intent intent = new Intent(aNewContext, DefaultActivity.class);
        // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP reuses an
        // existing DefaultActivity instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        aNewContext.startActivity(intent);
        AppToast.makeText(42, aNewContext, "Device is enrolled");
    }
}
