/*
 * Knox container callback that only logs: each status update writes the integer code and, when a
 * bundle is given, every key and value to the info log. getSingleton creates one instance on first
 * use and returns that same instance afterwards.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.os.Bundle;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.EnterpriseContainerCallback;

public class ApplicationContainerCallback extends EnterpriseContainerCallback
{
    private static final String TAG = Constants.TAG_PREFFIX + "KNOX-CALLBACK";
    private static ApplicationContainerCallback ref = null;

    /**
     * Renders every key and value, e.g. a bundle holding a => 1 gives "Bundle{ a => 1; }Bundle".
     */
    private static String bundle2string(Bundle bundle)
    {
        String string = "Bundle{";
        for (String key : bundle.keySet())
        {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }

    public static EnterpriseContainerCallback getSingleton() {
        if (ref == null)
        {
            ref = new ApplicationContainerCallback();
        }
        return ref;
    }

    @Override
    public void updateStatus(int arg0, Bundle arg1) {
        AppLog.i(TAG, "arg0=" + arg0);
        if (arg1 != null)
        {
            AppLog.i(TAG, "arg1=" + bundle2string(arg1));
        }


    }

}
