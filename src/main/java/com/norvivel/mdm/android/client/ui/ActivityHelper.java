/*
 * Chooses the next screen and starts it with an explicit intent. jumpToActivity does the routing
 * in order. An unenrolled normal device goes to enrollment; otherwise a pending uninstall
 * post-action stops routing, a set SIM-change flag wins, and then the stored hidden state picks
 * enrollment or the default screen. The other helpers each open one fixed target: the default
 * screen, the home launcher or preferences.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.daemon.PostActions;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.ui.preferences.PreferencesActivity;

public class ActivityHelper {

    private final static String TAG = Constants.TAG_PREFFIX+"ACTHPR";

    
    public static void jumpToActivity(Activity activity){

        AppLog.d(TAG,  "Jumping to activity");
        
        /* If it is not enrolled, let's show the enrollment screen */
        if (!SMSHelper.isEnrolled()){
    
        	// Unenrolled devices that AFWHelper does not count as normal skip enrollment here and
        	// go through the normal routing below.
        	if (AFWHelper.isNormalDevice(activity)){
                Log.w(TAG, "not enrolled, going to activate activity");
                Intent intent = new Intent(activity, EnrollmentActivity.class);
                activity.startActivity(intent);
                return;
        	}
        }

        MDMWrapper wrapper = MDMWrapper.getInstance();

        // When checkUninstall returns true, no screen is started from here.
        if (PostActions.checkUninstall(activity)){
        	return;
        }
        
		Intent intent = null;
		// Any value above zero counts, and the SIM change screen takes precedence over the saved
		// state.
		if (wrapper.getFlag("SIM_CHANGE_FLAG")>0) {
		    
		    AppLog.d(TAG,  "going to sim changed");
		    intent = new Intent(activity, SimChanged.class);
		}else{

			MDMWrapper.HiddenState state = wrapper.loadState();
			wrapper.trace("Current state = " + state);

			switch (state) {

				// First run and deactivated both lead to enrollment; all remaining states land on
				// the default screen.
				case FIRST_RUN:
				case DEACTIVATED:

		        	AppLog.d(TAG,  "going to deactivated activity");
					intent = new Intent(activity, EnrollmentActivity.class);
					break;
				default:

		        	AppLog.d(TAG,  "going to default activity");
					intent = new Intent(activity, DefaultActivity.class);
					break;
			}
		}

        activity.startActivity(intent);
	}

    public static void goToDefault(Activity activity){
    	
        Intent intent = new Intent(activity, DefaultActivity.class);
        activity.startActivity(intent);
    }

    public static void exitHome(Activity activity){

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the launcher come up in its own task rather than on top of this app's
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        activity.startActivity(intent);        
    }

    public static void goToPreferences(Activity activity){
    	
        Intent intent = new Intent(activity, PreferencesActivity.class);
        activity.startActivity(intent);        
    }
	
}
