/*
 * Signs the current user out of the device in two steps. A new background thread first posts a
 * "secondary-user-login" request in "logout" mode to the mobile service endpoint. It then posts a
 * task to the main looper that calls DevicePolicyManager.logoutUser for this app's admin
 * component. The broadcast entry point and the static process method share this path, so other
 * callers can trigger the same logout by passing their own Source. A failed server call is only
 * logged and does not stop the device logout.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.JS;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class LogoutReceiver extends android.content.BroadcastReceiver {

    private final static String TAG = Constants.TAG_PREFFIX + "KSR";

    @Override
    public void onReceive(Context context, Intent intent) {
        process(context, intent, Source.Logout);
    }

    /**
     * Identifies who asked for the logout; onReceive always passes Logout.
     */
    public enum Source {
        Login, Kiosk, Logout;
    }

    public static void process(Context context, Intent intent, final Source source) {

        // The request runs off the main thread because Android forbids network calls there. The
        // logout task is posted only after postRaw returns or throws, so the server notice is
        // always attempted before the session ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject();

                    jo.put("action", "secondary-user-login");
                    JS.putS(jo, "mode", "logout");
                    try {
                        AppLog.i(TAG, "Sending logout");
                        JSONObject resp = WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(), jo, WebServicesHelper.buildAuth());
                        AppLog.i(TAG, "Sending logout:" + resp);
                    } catch (Throwable t) {
                        AppLog.e(TAG, t.getMessage(), t);
                    }
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() { // runs on the UI thread
                        @Override
                        public void run() {
                            try {
                                DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                                ComponentName cn = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
                                // logoutUser's status code is only logged, and a thrown exception
                                // is caught and logged, so the caller never learns whether the
                                // logout happened.
                                int ret = dpm.logoutUser(cn);
                                AppLog.i(TAG, "logout ret " + ret);
                            } catch (Throwable e) {
                                AppLog.e(TAG, e.getMessage(), e);
                            }

                        }

                    });

                } catch (Throwable t) {
                    // This outer catch covers building the JSON and posting to the handler, and it
                    // logs through android.util.Log rather than AppLog.
                    Log.e(TAG, t.getMessage(), t);
                }
            }
        }).start();

    }
}
