/*
 * Two teardown entry points. Both first lift SAFE's dangerous restrictions and run its pre-update
 * steps. uninstallMe then records an uninstall state and forces a server connection, passing the
 * caller's local flag. removeMDMRights instead sets a flag and gives up device admin rights.
 */
package com.norvivel.mdm.android.client.base;

import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;

public class MDMClient {
    private static final String TAG = Constants.TAG_PREFFIX + "MDMC";


    public static void uninstallMe(boolean local) {
        SAFE.removeDangerousRestrictions();
        SAFE.executeBeforeAutoUpdate(ApplicationContext.getContext());
        // Stored before forceConnection, so the value "2" is already in the database when that
        // connection starts.
        MDMWrapper.getInstance().getDB().setString(Constants.Keys.UninstallState.toString(), "2");
        AppLog.i(TAG, "uninstall me:" + local);
        MDMWrapper.getInstance().forceConnection(PeriodicScheduler.Source.OnUninstallRequest, local);
    }

    public static void removeMDMRights() {
        SAFE.removeDangerousRestrictions();
        SAFE.executeBeforeAutoUpdate(ApplicationContext.getContext());
        MDMWrapper.getInstance().setFlag(Constants.Flags.AdminRightsRemoved.toString());
        // Giving up admin rights comes last, after the SAFE steps and the flag have been done.
        MDMDeviceAdmin.disable(ApplicationContext.getContext());
    }

}
