/*
 * Entry points that call into Samsung Knox only when the Knox SDK classes are present. hasKNOX
 * probes for one of two Knox class names by reflection. processFlags and checkPeriodicOperations
 * run that check first, then pass work to KnoxCompatibilityLayer and swallow anything it throws.
 * validLicense pushes an accepted-license state into KNOX, SAFE and encrypted storage.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.knox;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.UserLog;

public class KnoxHelper {
    private final static String TAG = Constants.TAG_PREFFIX + "KH";

    /**
     * Returns true if either the older com.sec class or the newer com.samsung Knox container class
     * can be loaded; only ClassNotFoundException is caught.
     */
    public static boolean hasKNOX() {
        try {
            Class.forName("com.sec.enterprise.knox.EnterpriseContainerCallback");
            return true;
        } catch (ClassNotFoundException e2) {
            try {
                Class.forName("com.samsung.android.knox.container.KnoxContainerManager");
                return true;
            } catch (ClassNotFoundException e3) {
                return false;
            }
        }
    }

    /**
     * False means Knox is absent, the delegate returned false, or the delegate threw.
     */
    public static boolean processFlags() {
        if (!hasKNOX()) {
            return false;
        }
        try {
            if (KnoxCompatibilityLayer.processFlags(MDMWrapper.getInstance())) {
                return true;
            }
        } catch(Throwable e) {
            Log.w(DefaultActivity.TAG, "processFlags:" + e.getMessage(), e);
        }
        return false;
    }

    public static void checkPeriodicOperations(MDMWrapper mdm) {
        if (!hasKNOX()) {
            return;
        }
        try {
            KnoxCompatibilityLayer.checkPeriodicOperation(mdm);
        } catch(Throwable e) {
            Log.w(TAG, "check periodic:" + e.getMessage());
        }
    }


    /**
     * Example: "KNOX_ENTERPRISE_SDK_VERSION_2_6" gives "2.6".
     */
    public static String niceVersion(String s) {
        return s.replaceAll("KNOX_ENTERPRISE_SDK_VERSION_", "").replaceAll("_", ".");
    }

    /**
     * Marks Knox and SAFE licensing as accepted and saves SAFE4_LicenseAccepted under
     * SAFE_CONFIGURATION in encrypted storage.
     */
    public static void validLicense() {
        UserLog.append(UserLog.Type.NOTICE, "KNOX Licensing: successful");
        KNOX.setKnoxState(KNOX.KnoxStatus.LicenseAccepted, "");
        KNOX.licenseValidated();
        SAFE.setLicenseState(SAFE.LicenseActivationState.SAFE_LicenseAccepted);
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString("SAFE_CONFIGURATION",
                Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString());
    }
}
