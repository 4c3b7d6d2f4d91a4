/*
 * Proves ownership of a phone number by sending it a random check SMS and waiting for the
 * confirmed number to appear in the activity's store. launch shows a spinner, deletes any earlier
 * LastConfirmedMSISDN entry and starts NetworkTask. In the background, sendSMS sends the text and
 * waitLoop polls for up to a minute. The result goes to OwnerShipHelper.processResponse, which
 * yields an error text or null; on null, sendConfirmation forces a connection. onPostExecute
 * closes the spinner and either opens the default screen with a success toast or toasts the error,
 * and subclasses replace buildSMS, sendSMS and sendConfirmation.
 */
package com.norvivel.mdm.android.client.base.tools;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.messaging.sms.SMSManager;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.OwnerShipHelper;
import com.norvivel.mdm.android.client.ui.ActivityHelper;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.BaseActivity;

import java.security.SecureRandom;
import java.util.Random;

public class WaitForPhoneConfirmation
{
    final BaseActivity parentActivity;
    final String phoneNumber;

    private ProgressDialog barProgressDialog;

    public WaitForPhoneConfirmation(BaseActivity activity, String phone)
    {
        parentActivity = activity;
        phoneNumber = phone;
    }


    /**
     * Each nextInt gives 1 to 8 hex digits, since toHexString drops leading zeros, so chunks are
     * appended until size is reached and then cut; size 0 returns "" and a negative size throws.
     */
    public static String getRandomHexString(int size)
    {
        Random rand = new SecureRandom();
        StringBuilder entropy = new StringBuilder();

        while (entropy.length() < size)
        {
            entropy.append(Integer.toHexString(rand.nextInt()));
        }
        return entropy.substring(0, size);
    }


    public static String getRandomHexStringSeed(int size)
    {
        // Seeded from the clock, so calls in the same millisecond return the same string.
        Random rand = new Random(System.currentTimeMillis());

        StringBuilder entropy = new StringBuilder();

        while (entropy.length() < size)
        {
            entropy.append(Integer.toHexString(rand.nextInt()));
        }
        return entropy.substring(0, size);
    }


    String buildSMS()
    {
        return "PHONE-CHECK " + getRandomHexString(32);
    }

    protected String addPrefix(String sms)
    {
        return "//MDMP//" + sms;
    }

    /* shows the toast on the UI thread */
    private void toast(String message)
    {
        parentActivity.runOnUiThread(() -> AppToast.makeText(4, parentActivity, message));
    }

    class NetworkTask extends AsyncTask<String, Void, String>
    {
        private String error;

        protected String doInBackground(String... params)
        {
            try
            {
                String sms = sendSMS();
                // A timeout passes null to processResponse; the expected text given to it carries
                // the "//MDMP//" prefix.
                error =  OwnerShipHelper.processResponse( waitLoop(), "//MDMP//" + sms, parentActivity, phoneNumber);
                if (error == null)
                {
                    sendConfirmation();
                }
            } catch (Exception e)
            {
                // Falls back to toString so error is never null after a failure, which
                // onPostExecute would read as success.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return null;
        }

        protected void onPostExecute(String sms)
        {
            barProgressDialog.dismiss();
            if (error == null)
            {
                ActivityHelper.goToDefault(parentActivity);
                toast(parentActivity.getString(R.string.ownership_success));
            } else
            {
                displayError(error);
            }
        }
    }


    private void removePreviousConfirmation()
    {
        // Cleared before sending so that a value left from an earlier attempt cannot be taken as
        // this attempt's confirmation.
        parentActivity.getDB().remove(Constants.Keys.LastConfirmedMSISDN.toString());
    }

    private void displayError(String error)
    {
        toast(error);
    }

    private String waitLoop() throws InterruptedException
    {
        long start = System.currentTimeMillis();
        String result = null;

        while (true)
        {
            // Gives up after 60000 ms, checking once a second.
            if (System.currentTimeMillis() - start > 60000)
                return null;

            result = parentActivity.getDB().getString(Constants.Keys.LastConfirmedMSISDN.toString(), null);
            if (result != null) return result;

            Thread.sleep(1000);
        }
    }


    public void launch()
    {
        barProgressDialog = new ProgressDialog(parentActivity);
        barProgressDialog.setMessage(parentActivity.getString(R.string.ownership_waiting));
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        barProgressDialog.show();

        removePreviousConfirmation();

        NetworkTask task = new NetworkTask();
        task.execute("GO");
    }

    String sendSMS() throws Exception
    {
        String message = buildSMS();
        SMSManager smsManager = new SMSManager(parentActivity);
        smsManager.send(phoneNumber, message);
 
        return message;
    }

    void sendConfirmation() throws Exception
    {
        MDMWrapper.forceConnection(parentActivity, PeriodicScheduler.Source.OnOwnerShipSuccess, true);
    }
}
