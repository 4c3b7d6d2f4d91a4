/*
 * Activates an enterprise license key on a background thread, then clears the ActivateSafe policy
 * flag and refreshes the policies screen. TT_activate reads up to four temporary keys through
 * getString under the SharedStorageUID names, marks the SAFE state as waiting for user acceptance,
 * and chooses one key by KNOX3.getKNOXVersionNumber(). Each branch calls activateLicense once and
 * returns. Every exception is logged and swallowed, so activate always continues to its UI update.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Context;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class KnoxLicense {
    /**
     * Marker text that cleanUp removes from a key before some activations.
     */
    public final static String BACKWARDS_ = "backwards_";
    private static final String TAG=  Constants.TAG_PREFFIX + "KLCS";

    /**
     * replaceAll treats the marker as a regex, but it has no special characters, so every literal
     * occurrence is removed.
     */
    private static String cleanUp(String license) {
        return license.replaceAll(BACKWARDS_,"");
    }

    public static void activate(PoliciesActivity context) {
        // The flag is cleared and updateItems runs after TT_activate returns, whether activation
        // was attempted or failed, because TT_activate catches everything.
        new Thread(() -> {
                TT_activate(context);
                PolicyHelper.setPolicy( Constants.PolicyType.ActivateSafe, false );
                context.runOnUiThread(() -> context.updateItems( true ));
        }).start();
    }

    private static void saveLicense(MDMWrapper mdm, String name, String license) {
        mdm.getDB().setString(name, license);
    }

    public static void TT_activate(Context context) {

        try {

            String license = MDM.DB().getString(SharedStorageUID.Names.TemporarySamsungEnterpiseLicense.toString(), null);
            String knoxLicense = MDM.DB().getString( SharedStorageUID.Names.TemporaryKnoxEnterpiseLicense.toString(), null);
            String backwardsLicense = MDM.DB().getString( SharedStorageUID.Names.TemporaryKnox30Key.toString(), null);
            String backwardsLicense2 = MDM.DB().getString( SharedStorageUID.Names.TemporaryKnox30KeyBackwards.toString(), null);


            SAFE.setState(Configuration.ExtendedMDMState.SAFE4_WaitingUserAcceptance);
            SAFE.setLicenseState(SAFE.LicenseActivationState.WaitForKnoxActivation);

            // valueOf throws if the stored text is not an ExtendedMDMState name, which jumps to
            // the catch below before any activation.
            Configuration.ExtendedMDMState safe_state = Configuration.ExtendedMDMState.valueOf(MDM.DB().getString("SAFE_CONFIGURATION", Configuration.ExtendedMDM.toString()));


            SAFE.LicenseActivationState safe_licence_state = SAFE.getLicenseState();
            KNOX.LicenseActivationState knox_licence_state = KNOX.getLicenseActivationState();

            if (MDMWrapper.VERBOSE) {
                AppLog.i(TAG, "MDM:" + safe_state + "\nSAFE-internal: " + safe_licence_state
                        + "\nKNOX-internal: " + knox_licence_state
                        + "\nKNOX:" + KNOX.getKnoxState()
                );
            }

            if ( Release.VERBOSE ) {
                // only report whether each key is present, never the key itself
                AppLog.i(TAG,"KNOX version:" + KNOX3.getKNOXVersionNumber() );
                AppLog.i(TAG,"KNOX 3.0:" + (backwardsLicense != null) );
                AppLog.i(TAG,"KNOX backwards:" + (backwardsLicense2 != null) );
                AppLog.i(TAG,"license:" + (license != null) );
                AppLog.i(TAG,"knoxLicense:" + (knoxLicense != null) );
            }


            // Branch order decides the key: version 300 with backwardsLicense set takes this
            // branch; version 150 with both backward keys takes the next one; version 250 falls to
            // the third. The used key is saved with its marker, but activation receives the
            // cleaned key.
            if ( KNOX3.getKNOXVersionNumber() >= 280 && backwardsLicense != null ) {
                //new API
                AppLog.i(TAG, "Using KNOX 2.8 activation method" );
                KnoxEnterpriseLicenseManager mLicenseMgr = KnoxEnterpriseLicenseManager.getInstance(ApplicationContext.getContext());
                MDM.DB().setString(Constants.Keys.KnoxLicenseUsed.toString(), backwardsLicense );
                mLicenseMgr.activateLicense( cleanUp( backwardsLicense )  );
                AppLog.i(TAG,"activating license [END-1]");
                return;
            }


            // This branch alone uses EnterpriseLicenseManager and the TemporaryKnox30KeyBackwards
            // key.
            if ( KNOX3.getKNOXVersionNumber() < 200 && backwardsLicense2 != null ) {
                EnterpriseLicenseManager mLicenseMgr = EnterpriseLicenseManager.getInstance(context);
                mLicenseMgr.activateLicense( cleanUp( backwardsLicense2 )  );
                AppLog.i(TAG,"activating license [END-0]");
                return;
            }

            // Here the key is saved through saveLicense and passed to activateLicense without
            // cleanUp.
            if ( KNOX3.getKNOXVersionNumber() < 280 && backwardsLicense != null ) {

                AppLog.i(TAG,"mLicenseMgr.activateLicense(...)");
                KnoxEnterpriseLicenseManager mLicenseMgr = KnoxEnterpriseLicenseManager.getInstance(context);
                saveLicense(MDMWrapper.getInstance(), Constants.Keys.KnoxLicenseUsed.toString(), backwardsLicense );
                mLicenseMgr.activateLicense( backwardsLicense );
                AppLog.i(TAG,"activating license [END-2]");
                return;
            }


            // Reached when no backward key matched the version checks; knoxLicense may still be
            // null here.
            KnoxEnterpriseLicenseManager mLicenseMgr = KnoxEnterpriseLicenseManager.getInstance(context);
            mLicenseMgr.activateLicense(knoxLicense);

            AppLog.d(TAG, "KNOX license used OK");

            AppLog.i(TAG,"activating license [END-3]");

        } catch ( Throwable t ) {
            AppLog.e(TAG, t.getMessage(), t);
        }
    }
}
