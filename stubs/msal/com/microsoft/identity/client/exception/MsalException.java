// Stand-in for Microsoft's sign-in library (MSAL; its supporting libraries are not served): the
// error a sign-in step reports.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

    public MsalException(String message) {
        super(message);
    }
}
