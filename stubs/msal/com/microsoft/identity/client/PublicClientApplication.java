// Stand-in for Microsoft's sign-in library (MSAL), without any network. The client is made from
// the JSON configuration resource it is given (a "client_id" is needed; an "account_mode", when
// present, must be "SINGLE"). signIn signs in one local account, named by the login hint or
// "local-user", and answers with an unsigned token (JWT with "alg":"none") whose claims are the
// client id (aud), the account (preferred_username, oid), the scopes (scp), the device's
// ANDROID_ID (deviceid) and the times. One account at a time per process: signing in again before
// signOut fails, as with a single-account client. Answers come on the calling thread.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.microsoft.identity.client.exception.MsalException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private static final Object LOCK = new Object();
    private static String signedInAccount;

    private final Context context;
    private final String clientId;

    private PublicClientApplication(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        JSONObject config;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            config = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            listener.onError(new MsalException("unreadable configuration: " + e));
            return;
        }
        String clientId = config.optString("client_id");
        if (clientId.isEmpty()) {
            listener.onError(new MsalException("the configuration has no client_id"));
        } else if (!config.optString("account_mode", "SINGLE").equals("SINGLE")) {
            listener.onError(new MsalException("the configuration's account_mode is not SINGLE"));
        } else {
            listener.onCreated(new PublicClientApplication(context.getApplicationContext(), clientId));
        }
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        if (activity == null || scopes == null || scopes.length == 0) {
            callback.onError(new MsalException("an activity and at least one scope are needed"));
            return;
        }
        String account = loginHint == null || loginHint.isEmpty() ? "local-user" : loginHint;
        String token;
        synchronized (LOCK) {
            if (signedInAccount != null) {
                callback.onError(new MsalException("an account is already signed in: " + signedInAccount));
                return;
            }
            try {
                token = token(account, scopes);
            } catch (Exception e) {
                callback.onError(new MsalException("cannot make the token: " + e));
                return;
            }
            signedInAccount = account;
        }
        callback.onSuccess(() -> token);
    }

    private String token(String account, String[] scopes) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject()
                .put("aud", clientId)
                .put("preferred_username", account)
                .put("oid", UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)).toString())
                .put("scp", String.join(" ", scopes))
                .put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .put("iat", now)
                .put("exp", now + 3600);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** True when an account was signed in. */
    @Override
    public boolean signOut() {
        synchronized (LOCK) {
            boolean wasSignedIn = signedInAccount != null;
            signedInAccount = null;
            return wasSignedIn;
        }
    }
}
