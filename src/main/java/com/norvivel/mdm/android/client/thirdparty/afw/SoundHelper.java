/*
 * Runs a lost-mode alarm sound: trigger sets the LOST_MODE flag, turns the PlaySound policy on and
 * starts SoundService; acceptClicked turns the policy off, clears the flag and stops the service.
 * The flag is the shared state: triggered and keepPlaying both report whether it is set, so
 * clearing it is what signals that playing should end.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.content.Intent;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.media.SoundService;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class SoundHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "SH";

    public static boolean triggered(){
        return MDMWrapper.hasFlag(ApplicationContext.getContext(), MDMServiceClient.UserRequests.LOST_MODE.toString());
    }

    public static void trigger() {
        MDMWrapper.getInstance().setFlag(MDMServiceClient.UserRequests.LOST_MODE.toString());
        PolicyHelper.setPolicy(Constants.PolicyType.PlaySound, true);

        // Creates the intent object to launch the service
        Intent svc = new Intent(ApplicationContext.getContext(), SoundService.class);
        // Starts the service
        ApplicationContext.getContext().startService(svc);

    }

    /**
     * Errors are logged only. If an early step throws, the later ones are skipped; for example, a
     * failing setPolicy leaves the flag set and the service running.
     */
    public static void acceptClicked(){
        try {
            PolicyHelper.setPolicy(Constants.PolicyType.PlaySound, false);
            MDMWrapper.getInstance().removeFlag(MDMServiceClient.UserRequests.LOST_MODE.toString());
        // Creates the intent object for the service
            Intent svc = new Intent(ApplicationContext.getContext(), SoundService.class);
        // Stops the service
            ApplicationContext.getContext().stopService(svc);
        }catch(Throwable t){
            Log.e(TAG, t.getMessage());
        }

    }

    /**
     * keepPlaying gives the same answer as triggered, so playback continues exactly while the
     * LOST_MODE flag is set.
     */
    public static boolean keepPlaying() {
        return triggered();
    }
}
