/*
 * Phone ownership check whose SMS is sent by the mobile web service, with authentication, instead
 * of from the device; on success it forces a connection.
 */
package com.norvivel.mdm.android.client.base.tools;

import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.BaseActivity;

import org.json.JSONObject;

public class PhoneConfirmationService extends WaitForPhoneConfirmation
{
    public PhoneConfirmationService(BaseActivity activity, String phone)
    {
        super(activity, phone);
    }


    protected void sendConfirmation()
	{
		MDMWrapper.forceConnection(parentActivity, PeriodicScheduler.Source.OnOwnerShipSuccess, true);
	}
	
	protected String sendSMS() throws Exception
	{
		String message = buildSMS();
		JSONObject input = new JSONObject();
		
		input.put("action", "sendSms");
		input.put("msisdn", phoneNumber);
		// Prefixed here so the delivered text matches the "//MDMP//" plus message that the base
		// task checks against.
		input.put("message", "//MDMP//" + message);
		WebServicesHelper.post(WebServicesHelper.getMobileServiceEndPoint(),input, WebServicesHelper.buildAuth() );
		return message;
	}
}
