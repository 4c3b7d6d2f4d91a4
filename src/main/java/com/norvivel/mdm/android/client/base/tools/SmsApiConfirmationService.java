/*
 * Phone ownership check whose SMS is sent unprefixed through the mobile web service; the message
 * starts with "<#>" and carries 16 random hex characters before a fixed final token.
 */
package com.norvivel.mdm.android.client.base.tools;

import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.ui.BaseActivity;

import org.json.JSONObject;

public class SmsApiConfirmationService extends WaitForPhoneConfirmation
{
    public SmsApiConfirmationService(BaseActivity activity, String phone)
    {
        super(activity, phone);
    }

    String buildSMS()
    {
        return "<#> PHONE CONFIRMATION " + getRandomHexString(16) + " " + "APP_HASH_PLACEHOLDER";
    }


    /**
     * Returns the text unchanged, unlike the base class, which prepends "//MDMP//".
     */
    protected String addPrefix(String sms)
    {
        return sms;
    }

    protected void sendConfirmation() throws Exception
    {
        JSONObject input = new JSONObject();
        input.put("action", "confirmedPhoneNumber");
        input.put("msisdn", phoneNumber);

        MDMWrapper.forceConnection(parentActivity, PeriodicScheduler.Source.OnOwnerShipSuccess, true);
    }

    /**
     * Posts with authentication to the mobile service endpoint and returns the message for the
     * base task to use in its check.
     */
    protected String sendSMS() throws Exception
    {
        String message = buildSMS();
        JSONObject input = new JSONObject();

        input.put("action", "sendSms");
        input.put("msisdn", phoneNumber);
        input.put("message", message);

        WebServicesHelper.post(WebServicesHelper.getMobileServiceEndPoint(),input, WebServicesHelper.buildAuth() );
        return message;
    }
}
