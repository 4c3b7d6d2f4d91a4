/*
 * Polls a command endpoint over HTTPS and carries out the command it returns: a device wipe, or
 * one of several unlock paths that relax password requirements or reset the password with a token.
 * It reads the endpoint, an authorization value and a Base64 token from device-protected storage,
 * which is readable before the user first unlocks the device. callHome drives the whole flow, and
 * test runs it on a background thread. The unlock path depends on whether the app runs in a work
 * profile or on a normal device, and on whether the device is a Samsung device with KNOX.
 * onSuccessfullConnection writes a timestamp and the current reset-password token to a separate
 * file in the same storage.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.enterprise.PasswordChange;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.PasswordQualityHelper;
import com.norvivel.mdm.android.client.main.ResetPasswordTokenPolicyHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.WipeHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class BootAwareHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "BAH";

    /**
     * Runs callHome on a new thread so its five-second sleep, retry sleeps and network I/O stay
     * off the caller's thread; the method returns at once.
     */
    public static void test(Context context) {
        Thread thread = new Thread(() -> {
            Log.w(TAG,"Thread started");
            BootAwareHelper.callHome(context);
            Log.w(TAG,"Thread ended");

        });
        thread.start();

    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static void callHome(Context context) {

        try {

            Log.w(TAG,"BootAwareHelper.Test [BEGIN]");

            Log.w(TAG,"BootAwareHelper.Test Waiting a bit...");
            Thread.sleep(5000);

            Log.w(TAG,"BootAwareHelper.Test Reading file...");


            // BOOT_AWARE.TXT must hold three lines: the endpoint URL, the Authorization header
            // value or "NO", and the Base64 token used by the unlock paths. A missing file, or a
            // missing line (readLine returns null), throws into the outermost catch, so no request
            // is made.
            FileInputStream fIn = context.createDeviceProtectedStorageContext().openFileInput("BOOT_AWARE.TXT");
            String echo, auth, k;
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(fIn), 8192);
                echo = input.readLine().replace("\n","").replace("\r","");
                auth = input.readLine().replace("\n","").replace("\r","");
                k = input.readLine().replace("\n","").replace("\r","");
            } finally {
                fIn.close();
            }

            // Reset so the finally below closes only a stream opened for the second file, never
            // the one already closed above.
            fIn = null;
            boolean without_dns_file = true;
            String withoutDNSSearch="";
            String withoutDNSReplaceWith="";

            // The optional second file gives a search string and a replacement for the URL. Any
            // failure is logged and leaves the replacement empty, which turns off the
            // address-substitution attempt. That includes a missing file or a missing second line.
            try {
                fIn = context.createDeviceProtectedStorageContext().openFileInput("BOOT_AWARE_WIHTOUT_DNS.TXT");
                BufferedReader inputWithoutDNS = new BufferedReader(new InputStreamReader(fIn), 8192);
                withoutDNSSearch = inputWithoutDNS.readLine().replace("\n","").replace("\r","");
                withoutDNSReplaceWith = inputWithoutDNS.readLine().replace("\n","").replace("\r","");
                if (Release.VERBOSE) {
                    Log.w(TAG,"BootAwareHelper.Test: search=" + withoutDNSSearch);
                    Log.w(TAG,"BootAwareHelper.Test: replace=" + withoutDNSReplaceWith);
                }
            } catch (Throwable e) {
                Log.w(TAG,e.getMessage());
            } finally {
                if (fIn != null) {
                    fIn.close();
                }
            }

            if (Release.VERBOSE) {
                Log.w(TAG,"BootAwareHelper.Test: url=" + echo);
                // The Authorization value is masked in the log unless it is the "NO" marker.
                Log.w(TAG,"BootAwareHelper.Test: auth=" + (auth.equalsIgnoreCase("NO") ? auth : "***"));
            }

            // The loop runs 41 attempts, with retries counting 40 down to 0. Each failed attempt
            // sleeps one second. On the attempt where retries is 0, the exception is rethrown
            // through both catches to the outermost one, which logs it and ends the method.
            int retries = 40;
            while (retries >= 0) {
                try {

                    HttpsURLConnection httpsURLConnection;

                    if (without_dns_file && retries == 39 && withoutDNSReplaceWith.length() > 0) {
                        String temp_url = echo.replace(withoutDNSSearch, withoutDNSReplaceWith);
                        Log.w(TAG, "temp URL:" + temp_url);
                        httpsURLConnection = (HttpsURLConnection) (new URL(temp_url)).openConnection();
                        // no DNS
                        final String expectedHost = new URL(echo).getHost();
                        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                        // The verifier ignores the host name it is handed and checks the session
                        // against the host of the unmodified URL. The server certificate must
                        // therefore still be valid for the original host, even though the
                        // connection went to the substituted one.
                        httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return defaultVerifier.verify(expectedHost, sslSession);
                            }
                        });
                    } else {
                        httpsURLConnection = (HttpsURLConnection) (new URL(echo)).openConnection();
                    }

                    httpsURLConnection.setRequestMethod("GET");
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    // "NO", in any case, means no Authorization header is sent; any other value is
                    // sent as is.
                    if (!auth.equalsIgnoreCase("NO"))
                        httpsURLConnection.setRequestProperty("Authorization", auth);

                    try {

                        httpsURLConnection.setUseCaches(false);
                        httpsURLConnection.setAllowUserInteraction(false);
                        // Connect and read are each capped at 10 seconds, so one failed attempt
                        // takes at most about 21 seconds including the retry sleep.
                        httpsURLConnection.setConnectTimeout(10000);
                        httpsURLConnection.setReadTimeout(10000);
                        httpsURLConnection.connect();
                        int status = httpsURLConnection.getResponseCode();
                        Log.w(TAG, "response code:" + status);


                        // Only a 200 or 201 body is parsed. Any other status throws nothing, so it
                        // falls through to the success log and return, and polling ends without a
                        // retry.
                        if (status == 200 || status == 201) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();

                            // Lines are joined with "\n". A body that is not a JSON object throws
                            // JSONException, which the catch below treats as a failed attempt and
                            // retries.
                            JSONObject response = new JSONObject(sb.toString());
                            if(Release.VERBOSE) Log.w(TAG,"response:"+response);

                            // Nothing happens unless "status" is exactly "success". If the object
                            // has no "command" key, getString throws and the attempt is retried.
                            // An unrecognized command is ignored, and polling still ends.
                            if(response.optString("status","").equals("success"))
                            {
                                // place a special command to unlock a device!
                                if(response.getString("command").equalsIgnoreCase("wipe"))
                                {
                                    wipe(context);
                                }
                                else {
                                    // Commands are matched case-insensitively. "unlock" uses the
                                    // stored token, "unlock3" goes through MDMWrapper, and
                                    // "unlock2" relaxes the password policy and locks the screen.
                                    if (response.getString("command").equalsIgnoreCase("unlock")) {
                                        simpleUnlock(context, k);
                                    } else if (response.getString("command").equalsIgnoreCase("unlock3")) {
                                        // unlock!
                                        Log.w(TAG,"unlocking....");
                                        MDMWrapper.getInstance().unlockDevice();
                                    } else if (response.getString("command").equalsIgnoreCase("unlock2")) {
                                        // unlock!
                                        Log.w(TAG,"unlocking....");
                                        unlock(context);
                                    }
                                }
                            }

                        }
                        // Reached after any response that did not throw, acted on or not. This is
                        // the only exit from the loop other than a rethrow on the last attempt.
                        Log.w(TAG, "BootAwareHelper.Test [SUCCESS]");
                        return;
                    } catch (Throwable e) {
                        if (retries == 0)
                            throw e;
                        Thread.sleep(1000);
                        Log.w(TAG, "invalid response", e);
                    }

                } catch (Throwable e) {
                    if (retries == 0)
                        throw e;
                    Thread.sleep(1000);
                    Log.w(TAG, "invalid response", e);

                }
                retries--;
            }
        } catch (Throwable e) {
            Log.w(TAG,"BootAwareHelper.Test [ERROR] " + e.getMessage(),e);
            Log.w(TAG, e.getMessage(), e);
        }
        Log.w(TAG,"BootAwareHelper.Test [END]");

    }

    /**
     * In a work profile, the password is reset with the stored token on the app's own manager. An
     * empty password is tried first; if that call returns false, a fixed password with upper-case,
     * lower-case, digit and symbol characters is tried. Exceptions there, including a bad Base64
     * token, are only logged. In any other mode this delegates to unlockDevice.
     */
    private static void simpleUnlock(Context context, String k) {
        Log.w(TAG,"unlocking....");
        if(AFWHelper.isWorkProfile(ApplicationContext.getContext()))
        {


            try {

                DevicePolicyManager manager = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);

                boolean method = manager.resetPasswordWithToken(
                        admin,
                        "",
                        Base64.decode(k),
                        0
                );
                Log.w(TAG,"response #1:" + method);

                if (!method) {
                    method = manager.resetPasswordWithToken(
                            admin,
                            "1234567890aA$",
                            Base64.decode(k),
                            0
                    );
                    Log.w(TAG,"response #2:" + method);

                }

            } catch (Throwable e) {
                Log.w(TAG, "Unlock exception 5:" + e.getMessage(),e);
            }

        }
        else {
            unlockDevice(context,k);
        }
    }

    /**
     * Wipes with flags 0 through WipeHelper. Only when the app is profile owner on an
     * organization-owned device with a managed profile does the call go to the parent profile
     * instance. A failure in the chosen path, including the parent lookup, falls back to wiping
     * through the app's own manager.
     */
    private static void wipe(Context context) {

        Log.w(TAG,"wiping....");
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        try {

            // organization-owned device with a managed profile: wipe through the parent profile
            boolean isProfileOwner = manager.isProfileOwnerApp(context.getPackageName());
            // The SDK check runs before isOrganizationOwnedDeviceWithManagedProfile, and &&
            // short-circuits, so that method is never called below API 30, where it does not
            // exist.
            boolean dousiwmp = isProfileOwner &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && manager.isOrganizationOwnedDeviceWithManagedProfile();
            if (dousiwmp) {
                DevicePolicyManager parent =
                        manager.getParentProfileInstance(MDMDeviceAdminReceiver.getComponentName(context));
                WipeHelper.wipe(parent,0);
            }
            else {
                WipeHelper.wipe(manager,0);
            }
        }
        catch(Throwable e)
        {
            WipeHelper.wipe(manager,0);

        }

    }

    /**
     * Each of four steps sits in its own try, so a failure is logged and the later steps still
     * run: KNOX container unlock, numeric password quality, minimum length 0, then lockNow.
     */
    private static void unlock(Context context)
    {
        try {
            KNOX3.container().unlock();
        }
        catch(Throwable e)
        {
            Log.w(TAG,"Unlock exception:"+e.getMessage());
        }

        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        try {
            PasswordQualityHelper.set(manager, admin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        }
        catch(Throwable e)
        {
            Log.w(TAG,"Unlock exception 1:"+e.getMessage());
        }
        try {
            manager.setPasswordMinimumLength(admin, 0);
        }
        catch(Throwable e)
        {
            Log.w(TAG,"Unlock exception 2:"+e.getMessage());
        }
        try {
            manager.lockNow();
        }
        catch(Throwable e)
        {
            Log.w(TAG,"Unlock exception 3:"+e.getMessage());
        }
    }

    public static void unlockDevice(Context context,String k) {

        Log.w(TAG, "unlockDevice [BEGIN]");

        // The KNOX container unlock is attempted only on Samsung devices, and its failure is only
        // logged.
        if (KNOX.isSamsungDevice()) {
            try {
                KNOX3.container().unlock();
            } catch (Throwable e) {
                Log.w(TAG, "unlockDevice [ERROR-1] "+e.getMessage());
            }
        }

        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);

        try {

            manager.getPasswordQuality(admin);
            manager.getPasswordMinimumLength(admin);

            // Quality is set to unspecified and minimum length to 0 before any reset, so the empty
            // or tokenless reset below is not blocked by the current policy. Either failing skips
            // the other and is logged.
            PasswordQualityHelper.set(
                    manager,
                    admin,
                    DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
            );
            manager.setPasswordMinimumLength(admin, 0);

        } catch (Throwable e) {
            Log.w(TAG, "unlockDevice [ERROR-3] "+e.getMessage());
        }

        // On a normal device, the password is reset to empty: first through the KNOX password
        // policy, only when Release.SDK_INT is above 23, then through PasswordChange.reset. In the
        // other branch the stored token is used instead.
        if (AFWHelper.isNormalDevice(context)) {
            // non personal device owner mode
            String password = "";

            if (Release.SDK_INT > 23) {
                try {
                    PasswordChange.resetPasswordWithKnox(
                            KNOX3.enterprise().getBasePasswordPolicy(),
                            password,
                            0
                    );
                } catch (Throwable e) {
                    Log.w(TAG, "unlockDevice [ERROR-4] "+e.getMessage());
                }
            }
            PasswordChange.reset(
                    manager,
                    password,
                    0,
                    false
            );
        } else {

            String previous = StringHelper.isEmpty("") ? null : "";
            try {

                // When MDM.WP() is true, the token reset goes to the parent profile instance with
                // the last argument true; otherwise it goes to the app's own manager with false.
                if (MDM.WP()) {

                    DevicePolicyManager parent =
                            manager.getParentProfileInstance(admin);
                    PasswordChange.resetPasswordWithToken(
                            parent,
                            admin,
                            previous,
                            Base64.decode(k),
                            0,
                            true
                    );
                } else {
                    PasswordChange.resetPasswordWithToken(
                            manager,
                            admin,
                            previous,
                            Base64.decode(k),
                            0,
                            false
                    );
                }
            } catch (IOException e) {
                Log.w(TAG, "unlockDevice [ERROR-5] "+e.getMessage());
            }

        }

        Log.w(TAG, "unlockDevice [END]");
    }

    /**
     * Replaces BOOT_AWARE_LAST_CONN.TXT, since MODE_PRIVATE truncates an existing file, with two
     * lines: the current time in milliseconds and the Base64 reset-password token. Any failure is
     * logged and swallowed.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void onSuccessfullConnection()
    {
        try {

          FileOutputStream fOut = ApplicationContext.getContext().createDeviceProtectedStorageContext().openFileOutput("BOOT_AWARE_LAST_CONN.TXT", Context.MODE_PRIVATE);

          fOut.write((System.currentTimeMillis() + "\n").getBytes());
          fOut.write((ResetPasswordTokenPolicyHelper.getBase64Token()+"\n").getBytes());

          fOut.close();

          Log.w(TAG,"onSuccessfullConnection [SUCCESS]");

        }
        catch (Throwable e) {
            Log.w(TAG,"onSuccessfullConnection [ERROR] "+e.getMessage());
        }
    }

}
