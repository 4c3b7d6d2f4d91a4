/*
 * Signs the user in to Microsoft for a pending policy command and reports the outcome to the MDM
 * service. run starts run_auth, which builds a single-account MSAL client from the raw msal
 * resource and signs in with the scopes from getScopes. On success the decoded access-token claims
 * are kept in auth, and three Graph requests run strictly in turn, each started by the previous
 * success callback: owned devices, registered devices, then the profile. onDataReady posts a
 * success report built from those results, while any failure goes to displayError, which posts an
 * error report instead. Both paths refresh the adapter's UI and show a toast.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MS_Graph {

    private static final String TAG = Constants.TAG_PREFFIX + "MSG";
    /**
     * Supplies the PoliciesActivity used for interactive sign-in and Graph requests; its UI is
     * refreshed after both a success and an error.
     */
    private final PoliciesAdapter adapter;
    /**
     * The policy command being carried out; its key, removeNotificationOnError, successMessage and
     * errorMessage entries decide what happens once the result is known.
     */
    private final JSONObject command;

    /**
     * Filled by the sign-in and Graph callbacks as the chain advances; onDataReady reads auth,
     * profile and registeredDevices once all of them have arrived.
     */
    private JSONArray ownedDevices = new JSONArray();
    private JSONArray registeredDevices = new JSONArray();
    private JSONObject profile = new JSONObject();
    /**
     * Claims of the decoded access token; its deviceid entry is what links this sign-in to one of
     * the user's registered devices.
     */
    private JSONObject auth = new JSONObject();

    /**
     * Set in onSuccess before the first Graph call; every Graph request reads its access token, so
     * none of them may start before sign-in succeeds.
     */
    private IAuthenticationResult authenticationResult;

    public MS_Graph(PoliciesAdapter a, JSONObject cmd){
        this.adapter = a;
        this.command = cmd;
        this.ownedDevices = new JSONArray();
        this.registeredDevices = new JSONArray();
        this.profile = new JSONObject();
        this.auth = new JSONObject();
    }

    /**
     * Scopes requested at sign-in; the access token granted for them is the one sent to all three
     * Graph endpoints.
     */
    public static String[] getScopes(){
        return new String[]{
                "user.read",
                "device.read.all"
        };
    }
    /**
     * Entry point: logs a Base64 SHA-1 hash of each signing certificate of this app, then starts
     * the first sign-in attempt.
     */
    public void run() {
        try {
            PackageInfo info = ApplicationContext.getContext().getPackageManager().getPackageInfo(
                    ApplicationContext.getContext().getPackageName(),PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash" ,new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

         Log.i(TAG, "command:" + command.toString());
        // Hashing failures above are only logged and never stop this call; attempt number 1 allows
        // one sign-out-and-retry in run_auth's error path.
        run_auth(1);
    }


    /**
     * Reads a raw resource one byte at a time into memory and returns it as a String in the
     * platform default charset; an IOException while reading gives null rather than partial text.
     */
    public static String readRawTextFile(Context ctx, int resId)
    {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        try {
            i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            return null;
        }

        return byteArrayOutputStream.toString();
    }

    /**
     * i is the attempt number: 1 on the first try and 2 on the retry started from the sign-in
     * error callback. Creating the client is asynchronous, so everything after it happens in the
     * listener below.
     */
    void run_auth(int i){
        Log.i(TAG, "started " + i);

        PublicClientApplication.createSingleAccountPublicClientApplication(ApplicationContext.getContext(), R.raw.msal,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application) {
                Log.i(TAG, "on created:" + application.toString());
                // Interactive sign-in on the adapter's activity with no login hint.
                application.signIn(adapter.get_context(), /* activity */
                            null, /* loginHint */
                             getScopes(),
                             new AuthenticationCallback() {
                                @Override
                                public void onCancel() {
                                    // A cancelled sign-in is reported like any error, with CANCEL
                                    // as the message.
                                    displayError("CANCEL");
                                }
                                @Override
                                public void onSuccess(IAuthenticationResult authenticationResult) {
                                    Log.i(TAG, "success");
                                    try {
                                        // Parsing the claims comes first: if the decoded token is
                                        // not valid JSON, no result is stored, no Graph call
                                        // starts and the parse error is reported.
                                        auth = new JSONObject(JWTUtils.getDecodedJwt(authenticationResult.getAccessToken()));
                                        // Must be stored before getOwnedDevices, which reads the
                                        // access token from this field.
                                        MS_Graph.this.authenticationResult = authenticationResult;
                                        getOwnedDevices();
                                    } catch (JSONException e) {
                                        displayError(e.getMessage());
                                    }
                                }
                                @Override
                                public void onError(MsalException exception) {
                                    Log.i(TAG, "On error:" + exception.getMessage());
                                    // sign out and retry the sign-in once
                                    new Thread(() -> {
                                        try {
                                            application.signOut();
                                        }
                                        catch (Throwable t){
                                            displayError(t.getMessage());
                                        }
                                        // The retry runs even when signOut threw, but only from
                                        // attempt 1. An error on attempt 2 is signed out and
                                        // then reported through displayError.
                                        if (i == 1)
                                             run_auth(2);
                                        else
                                             displayError(exception.getMessage());
                                    }).start();
                                }
                            });
                }

           @Override
           public void onError(MsalException exception) {
                // A failure to build the client from the msal resource ends the flow here; no
                // retry is attempted, whatever the attempt number.
                displayError(exception.getMessage());
           }
        });

    }


    /**
     * Ends the flow with a failure and can be called from any callback thread: only the optional
     * DB removal runs on the caller's thread, while the error report runs on a new thread and the
     * toast is posted to the activity's UI thread.
     */
    private void displayError(String message) {
        Log.i(TAG, "error " + message);

        // Without removeNotificationOnError the command stays stored in the user-command list
        // after the error.
        if (command.optBoolean("removeNotificationOnError")) {

            MDM.DB().removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), command.optString("key"));
        }
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "MicrosoftAuthentication");
                payload.put("result", "error");
                payload.put("errorMessage", message);
                // Any failure of this report is swallowed, so the UI refresh and toast below still
                // happen.
                WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), payload.toString());
            }
            catch (Throwable t2){
            }

            Log.w(TAG, "displayError + cancel:" + message + " command:" + command);

            PoliciesActivity a = adapter.get_context();
            a.runOnUiThread(() -> {
                adapter.updateUI();
                // Toast text is the command's errorMessage, default ERROR:, followed directly by
                // the message, for example ERROR:CANCEL for a cancelled sign-in.
                AppToast.makeText(8, a, command.optString("errorMessage", "ERROR:") + message);
            });
        }).start();
    }


    /**
     * First of three chained Graph requests; each success callback starts the next one, so a
     * failure at any step skips the rest and reaches displayError, and onDataReady runs only after
     * all three succeed.
     */
    protected void getOwnedDevices() {

        MSGraphRequestWrapper.callGraphAPI(
                adapter.get_context(),
                "https://graph.microsoft.com/v1.0/me/ownedDevices",
                authenticationResult.getAccessToken(),
                /* Successfully called graph, process data and send to UI */
                response -> {
                    Log.w(TAG, response.toString());
                    ownedDevices = JS.array(response, "value");
                    getRegisteredDevices();
                },
                /* Error while calling the endpoint */
                error -> {
                    displayError(error.getMessage());
                });
    }

    /**
     * Second request; the device list it stores is the one onDataReady searches for the signed-in
     * device.
     */
    private void getRegisteredDevices() {
        MSGraphRequestWrapper.callGraphAPI(
                adapter.get_context(),
                "https://graph.microsoft.com/v1.0/me/registeredDevices",
                authenticationResult.getAccessToken(),
                /* Successfully called graph, process data and send to UI */
                response -> {
                    registeredDevices = JS.array(response, "value");
                    getProfile();
                },
                /* Error while calling the endpoint */
                error -> {
                    displayError(error.getMessage());
                });


    }

    /**
     * Last request: the whole /me response becomes profile, whose id is reported as userId, and
     * then onDataReady runs.
     */
    private void getProfile() {
        MSGraphRequestWrapper.callGraphAPI(
                adapter.get_context(),
                "https://graph.microsoft.com/v1.0/me",
                authenticationResult.getAccessToken(),
                /* Successfully called graph, process data and send to UI */
                response -> {
                    this.profile = response;
                    this.onDataReady();
                },
                /* Error while calling the endpoint */
                error -> {
                   displayError(error.getMessage());
                });
    }


    /**
     * Builds the success payload: deviceId from the token claims, userId from the profile and,
     * when one is found, a registeredDevice object copied from the matching Graph entry.
     */
    private void onDataReady() {
        JSONObject payload = new JSONObject();
        String sd = JS.s(auth, "deviceid");
        JS.putS(payload,"deviceId", sd);
        JS.putS(payload,"userId", JS.s(profile ,"id"));


        // Every registered device is checked with a case-insensitive comparison; when several
        // match, the last one overwrites registeredDevice, and when none matches the payload has
        // no registeredDevice key.
        for (int i = 0; i < JS.count(registeredDevices);i ++){
            JSONObject item = JS.child(registeredDevices, i);
            if (StringHelper.equalsIgnoreCase(sd ,JS.s(item, "deviceId"))){
                try {
                    // Only the ten listed fields are copied; a field missing from the Graph entry
                    // comes back from opt as null, and put with null leaves it out of rd.
                    JSONObject rd = new JSONObject();
                    rd.put("id", item.opt("id"));
                    rd.put("approximateLastSignInDateTime", item.opt("approximateLastSignInDateTime"));
                    rd.put("createdDateTime", item.opt("createdDateTime"));
                    rd.put("deviceId", item.opt("deviceId"));
                    rd.put("displayName", item.opt("displayName"));
                    rd.put("operatingSystem", item.opt("operatingSystem"));
                    rd.put("operatingSystemVersion", item.opt("operatingSystemVersion"));
                    rd.put("profileType", item.opt("profileType"));
                    rd.put("registrationDateTime", item.opt("registrationDateTime"));
                    rd.put("trustType", item.opt("trustType"));
                    payload.put("registeredDevice", rd);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // The report, the command removal and the UI update run on a new thread rather than on the
        // Graph callback's thread.
        new Thread(() -> {
            try {
                JSONObject tmp = new JSONObject();
                tmp.put("action", "MicrosoftAuthentication");
                tmp.put("result", "success");
                tmp.put("payload", payload);

                WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), tmp.toString());

                // The command is removed only after the post returned without throwing; if the
                // post throws, displayError runs instead and the command is kept unless
                // removeNotificationOnError is set.
                MDM.DB().removeByKey(Constants.Collections.PolicyUserCommandsList.toString(), command.optString("key"));

                PoliciesActivity a = adapter.get_context();
                a.runOnUiThread(() -> {
                    adapter.updateUI();
                    // Toast shows the command's successMessage, or OK when it has none.
                    AppToast.makeText(8, a, command.optString("successMessage", "OK"));
                });
            }
            catch (Throwable t){
                displayError(t.getMessage());
            }
        }).start();
    }
}
