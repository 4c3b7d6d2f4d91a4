/*
 * Fixes the activity's screen orientation to the one it is currently shown in, and later releases
 * it, by mapping the display rotation to a requested orientation constant. It also hides the soft
 * keyboard for whichever view has focus. lockScreenOrientation and unlockScreenOrientation are
 * meant to be used as a pair.
 */
package com.norvivel.mdm.android.client.base.qr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

public class Helper {
    private final static String TAG = Constants.TAG_PREFFIX+"Helper";

    /**
     * Reads the display rotation and the current configuration orientation, and requests the fixed
     * orientation that matches what is on screen now.
     */
    public static void lockScreenOrientation(Activity activity ) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // This is true when rotation and orientation disagree, meaning the display's natural
        // orientation is landscape, so rotation 0 must map to LANDSCAPE. For example, a
        // landscape-natural device at rotation 0 reporting landscape takes this branch and gets
        // LANDSCAPE. A phone held upright (rotation 0, portrait) takes the else branch and gets
        // PORTRAIT.
        if(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                configuration.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;

                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;

                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
        else
        {
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;

                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
    }
    /**
     * Undoes lockScreenOrientation by handing the orientation choice back to the system.
     */
    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    /**
     * Does nothing when no view has focus, since there is no window token to hide from. Any
     * failure is only logged, so callers never see an exception.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch ( Throwable t){
            AppLog.e(TAG, t.getMessage());
        }
    }
}
