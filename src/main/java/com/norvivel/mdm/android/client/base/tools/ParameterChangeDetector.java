/*
 * Decides whether a reported parameter's content differs from what was last sent by comparing an
 * MD5 hash of the content with the hash kept in the encrypted store under the parameter's
 * change-detection key. Callers run prepare before a round, call hasChanged for each parameter,
 * and call successfulSent once a send succeeds. Only then are the new hashes written, so a failed
 * send reports the same changes again next round. All state is static and shared by every caller.
 */
package com.norvivel.mdm.android.client.base.tools;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import java.util.HashMap;
import java.util.Map;

public class ParameterChangeDetector 
{
    private static int total = 0;

    /**
     * Hashes found by hasChanged, keyed by store key, waiting for successfulSent; emptied only by
     * prepare.
     */
    private static HashMap<String, String> newValues = new HashMap<String,String>();

    private final static String [] parameters = new String [] 
    {
        "securepim_state",
        "datalog",
        "iap2",
        "int",
        "priv_call",//5
        "priv_gps",//6
        "priv_key",//7
        "priv_log",
        "priv_net",
        "push_settings",
        "ram_free",//11,
        "rapplist",
        "mdmstart",
        "applist2"
    };

    private final static String TAG = Constants.TAG_PREFFIX + "PCDT";

    /**
     * True only for an exact, case-sensitive match in parameters; a null name throws
     * NullPointerException.
     */
    public static boolean onlySendIfChanged(String parameter)
    {
        for(String p : parameters)
        {
            if ( parameter.equals(p))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean hasChanged(String parameterName, String content)
    {
        total++;

        // Null content is hashed as the text "NULL", so null and the literal string "NULL" count
        // as the same value.
        content = (content == null ) ? "NULL" : content;
        String hash;

        try
        {
            hash = Algorithms.generateHashMD5(content.getBytes());
        }
        catch(Exception e)
        {
            AppLog.w(TAG, e.getMessage(), e);
            // If hashing fails the parameter counts as changed, so it is sent rather than skipped.
            return true;
        }

        ThreadSafeEncryptedNoSQLStorage store = ThreadSafeEncryptedNoSQLStorage.getInstance();
        String lookupKey = Constants.Keys.ChangeDetection + "_" + parameterName;

        String storedValue = store.getString(lookupKey, "");
        if (storedValue.equals(hash))
        {
            return false;
        }
        AppLog.i(TAG, "Parameter change detected => " + lookupKey);
        newValues.put( lookupKey, hash );

        return true;
    }

    public static void successfulSent()
    {
        if (newValues.size() > 0)
        {
            ThreadSafeEncryptedNoSQLStorage store = ThreadSafeEncryptedNoSQLStorage.getInstance();
            for( Map.Entry<String,String> pairThisNewValue : newValues.entrySet() )
            {
                store.setString( pairThisNewValue.getKey(), pairThisNewValue.getValue() );
            }
        }
    }

    public static void prepare()
    {
        total = 0;
        newValues = new HashMap<String,String>();
    }

    public static void clear()
    {
        for ( String p : parameters )
        {
            ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.ChangeDetection + "_" + p, "--erased--");
        }
    }


}
