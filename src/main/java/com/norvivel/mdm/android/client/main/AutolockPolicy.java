/*
 * Sets the policy flags that ask the user to define a new password when a password quality is
 * required but the active password does not meet it; reset clears those flags. In a work profile
 * the parent profile is checked first and reported under the parent flag. The admin's own
 * requirement is then checked in a separate try, so a failure in the parent check does not prevent
 * it.
 */
package com.norvivel.mdm.android.client.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class AutolockPolicy
{
	private static final String TAG = Constants.TAG_PREFFIX + "ALP";

	public static void checkPolicy()
	{
		DevicePolicyManager dpm = (DevicePolicyManager) 
				ApplicationContext.getContext().
						getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		ComponentName admin = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
		boolean isRequired = true;
		try
		{
			if (AFWHelper.isWorkProfile(ApplicationContext.getContext()))
			{
				DevicePolicyManager parentDpm = dpm.getParentProfileInstance(admin); 
				// A quality above 0 means some requirement is set, so the flag is true only when a
				// requirement exists and the current password fails it. For example, a numeric
				// requirement with no password set gives true.
				isRequired = 
						(parentDpm.getPasswordQuality(admin) > 0 && !parentDpm.isActivePasswordSufficient());
				PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, isRequired);				
			}

		}
		catch (Throwable t)
		{
		    AppLog.w(TAG, t.getMessage());
		}


		try
		{
			isRequired = dpm.getPasswordQuality(admin) > 0 && !dpm.isActivePasswordSufficient();

			PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, isRequired);							

		}
		catch (Throwable t)
		{
			AppLog.e(TAG, t.getMessage(),t);
		}
	}
	
	public static void reset()
	{
		MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());
		
		PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings,false);

		PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, false);

		PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, false);
	}
}
