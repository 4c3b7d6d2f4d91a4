/*
 * Builds the value of the HTTP Authorization header for the client's requests. getAuthentication
 * first looks for a token stored in the MDM database under the AuthToken key, which save writes or
 * removes. If none is stored, it builds the same "Bearer " form from device_unique_id in the saved
 * enrollment JSON. Both add methods set the header only when a non-null token results.
 */
package com.norvivel.mdm.android.client.base.web;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.JS;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.json.JSONObject;

public class Android11_Authentication
{
    private static final String TAG = Constants.TAG_PREFFIX+"A11A";

    public static String getAuthentication()
    {
        // Starts as "" so that when there is no stored token and no enrollment data, the result is
        // "" rather than null, and callers still set an empty Authorization header.
        String authToken = "";
        try
        {
            // Check for a saved authentication first
            authToken = MDM.DB().getString(Constants.Keys.AuthToken.name(), null);
            if (!StringHelper.isEmpty(authToken)) {
                return authToken;
            }
            // Fallback: the enrollment JSON must hold response.device_unique_id. For example, id
            // "abc" gives "Bearer abc", and an empty id leaves the result as "".
            String json = MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString());
            if (json != null)
            {
                JSONObject object = new JSONObject(json);
                String deviceId = JS.s(JS.doc(object, "response"), "device_unique_id");
                if (deviceId.length() > 0)
                {
                    authToken = "Bearer "+deviceId;
                }
            }
        }
        catch(Throwable e)
        {
           AppLog.w(TAG,e.getMessage(),e);
           // Any failure, such as reading the database or parsing the JSON, yields null, and the
           // add methods then skip the header entirely, unlike the "" result.
           authToken = null;
        }
        return authToken;
    }

    public static void addAuthentication(HttpURLConnection uc)
    {
       String authToken = getAuthentication();
       if (authToken != null)
       {
          uc.setRequestProperty("Authorization", authToken);
       }
    }

    public static void addAuthenticationV2(URLConnection uc)
    {
        String authToken = getAuthentication();
        if (authToken != null)
        {
            uc.setRequestProperty("Authorization", authToken);
        }
    }

    /**
     * An id that StringHelper.isEmpty reports as empty clears the stored token, so the next
     * getAuthentication falls back to the enrollment data.
     */
    public static void save(String device_unique_id)
    {
       if (StringHelper.isEmpty(device_unique_id))
       {
          MDM.DB().remove(Constants.Keys.AuthToken.name());
       }
       else
       {
          MDM.DB().setString(Constants.Keys.AuthToken.name(), "Bearer "+device_unique_id);          
       }
    }
}
