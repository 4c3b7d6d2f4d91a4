/*
 * Detects that the installed client build has changed since the last run by comparing the current
 * build identifier with the one kept in encrypted storage. On the first run it only records the
 * identifier and stamps an app-inventory change time. On a later mismatch it also calls
 * PolicyHelper.removeInstalledApplications, may force a server connection and calls
 * AFWHelper.showApp. The KNOX path compares stored activation markers with the current version and
 * passes saved license parameters to SAFE.reactivate.
 */
package com.norvivel.mdm.android.client.main;

import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import org.json.JSONObject;

public class AppVersionLogic
{
	private static final String TAG = Constants.TAG_PREFFIX + "AVLC";

    /**
     * Every failure is caught and logged only as a warning, so callers never receive an exception
     * from version detection.
     */
    public static void react(MDMWrapper instance)
	{
        try
        {
            Context context = instance.getAppContext();

            ThreadSafeEncryptedNoSQLStorage registry = ThreadSafeEncryptedNoSQLStorage.getInstance();

            // The default is null, so a missing stored value takes the first-run branch below.
            String previousKnownVersion = registry.getString(
                    
                    Constants.Keys.StoredBuildVersion.toString(), null);

            String currentBuildVersion = MDMWrapper.getCurrentBuildIdentifier(context);

            // Detecting changes.

            if (previousKnownVersion == null)
            {
                // First time
                registry.setString(
                        
                        Constants.Keys.StoredBuildVersion.toString(),
                        currentBuildVersion);

                // The change time is the wall-clock time in milliseconds, and it is stamped on
                // first install as well as on each version change.
                MDMWrapper.getInstance().getDB()
                        .
                        
                        putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());
            }
            else
            {
                // Because the comparison ignores case, identifiers such as "1.2.0-RC" and
                // "1.2.0-rc" count as the same build, and only a debug line is logged.
                if (!currentBuildVersion.equalsIgnoreCase( previousKnownVersion))
                {
                    AppLog.i(TAG, "prev="+previousKnownVersion+",current="+currentBuildVersion+" => Version change detected");

                    reactOnVersionChange( registry, currentBuildVersion);
                }
                else {
                    AppLog.d(TAG, "prev="+previousKnownVersion+",current="+currentBuildVersion+" => Version change NOT detected");

                }
                
            }
		}
		catch (Throwable t)
		{
		    AppLog.w(TAG, t.getMessage());
		}
	}
	
	private static void reactOnVersionChange( ThreadSafeEncryptedNoSQLStorage registry, String currentVersion)
	{
        // The new version is stored before the follow-up steps, so if a later step throws, the
        // next call sees no change and does not repeat those steps.
        registry.setString(
                
                Constants.Keys.StoredBuildVersion.toString(),
                currentVersion);

        MDMWrapper.getInstance().getDB()
                .
                
                putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());



        PolicyHelper.removeInstalledApplications(registry, currentVersion);

        long lastConn = MDMWrapper.getInstance().getLastConnectionTime();
        // A stored time of 0 or less is treated as never having connected, and no connection is
        // forced.
        if ( lastConn > 0 ) {
            // only force a connection if the last one is older than one hour
            if ((System.currentTimeMillis() - lastConn) > (1 * 60 * 60 * 1000)) {
                // For example, a last connection 90 minutes ago gives 5,400,000 ms, which is above
                // the 3,600,000 ms limit, so a connection is forced with the OnVersionChanged
                // source.
                MDMWrapper.forceConnection(
                        ApplicationContext.getContext(),
                        PeriodicScheduler.Source.OnVersionChanged,false);
            }
        }

        // This runs whether or not a connection was forced.
        AFWHelper.showApp(ApplicationContext.getContext());
    }

    private static void reactivateKNOX(MDMWrapper instance, ThreadSafeEncryptedNoSQLStorage registry, String currentVersion)
	{
	    String safeActivationLastSuccess = registry.getString(
	    		
	    		Constants.Keys.SafeActivationSuccess.toString(), null);

        String knoxActivationLastSuccess = registry.getString(
        		
        		Constants.Keys.KnoxActivationSuccess.toString(), null);

        String previousELMActParameters = registry.getString(
        		        		
        		Constants.Keys.SafeActivationParameters.toString(), null);

        if ( safeActivationLastSuccess != null || knoxActivationLastSuccess != null && previousELMActParameters != null )
        {
            boolean knoxReactivationNeeded = false;
            boolean safeReactivationNeeded = false;

            // A success marker that equals the current version, ignoring case, means that
            // activation already happened for this build and is not redone.
            if ( knoxActivationLastSuccess != null )
            {
                if ( !knoxActivationLastSuccess.equalsIgnoreCase(currentVersion))
                {
                    AppLog.d(TAG, "Reactivating because of KNOX");
                    knoxReactivationNeeded = true;
                }
            }

            if ( safeActivationLastSuccess != null )
            {
                if ( !safeActivationLastSuccess.equalsIgnoreCase(currentVersion))
                {
                    AppLog.d(TAG, "Reactivating because of SAFE");
                    safeReactivationNeeded = true;
                }
            }

            // Either marker being out of date triggers a single ELM reactivation that uses the
            // saved parameters.
            if ( knoxReactivationNeeded || safeReactivationNeeded )
            {
                reactivateELM( instance, previousELMActParameters);
            }
    
        }

	}

	/**
	 * The saved text must parse as JSON containing a "parameters" object with all four string
	 * keys. Bad JSON or a missing key throws and is only logged, and in that case SAFE.reactivate
	 * is not called.
	 */
	private static void reactivateELM(MDMWrapper instance, String lastELMActivationParameters)
    {
        try
        {
        	AppLog.d(TAG, "Reactivating ELM");

        	// Only verbose builds log the full payload, which includes the key and license values
        	// read below.
        	if ( MDMWrapper.VERBOSE )
        	{
        		AppLog.d(TAG, "Payload = "+lastELMActivationParameters);
        	}



            JSONObject activationPayload = new JSONObject(lastELMActivationParameters);

            JSONObject parameters = activationPayload.getJSONObject("parameters");	                        

            SAFE.reactivate(
            		instance,
                    		parameters.getString("key"),
                    		parameters.getString("knoxLicense"),
                    		parameters.getString("knox30Key"),
                    		parameters.getString("knox30BackwardsKey"));


        	AppLog.i(TAG, "Reactivation sent OK");
            
        }
        catch (Throwable t)
        {
            AppLog.w(TAG, t.getMessage());
        }

    }
}
