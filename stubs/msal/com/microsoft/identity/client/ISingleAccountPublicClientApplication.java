// Stand-in for Microsoft's sign-in library (MSAL): a client with at most one signed-in account.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface ISingleAccountPublicClientApplication {

    void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);

    boolean signOut() throws MsalException, InterruptedException;
}
