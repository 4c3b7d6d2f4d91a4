/*
 * Turns a failure into an error line in the user log plus an MDM error code, and raises the
 * untrusted-server flag for certificate, key and SSL peer failures. HTTP errors keep their status
 * and translated code.
 */
package com.norvivel.mdm.android.client.helpers;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.web.HttpErrorException;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class ExceptionHelper {

    public static int appendToLog(Throwable ce) {


        // Any of these security-type failures sets the ServerUnstrusted flag, and nothing in this
        // class clears it.
        boolean catSecurity = (ce instanceof CertificateException
                || ce instanceof SSLPeerUnverifiedException
                || ce instanceof KeyStoreException
                || ce instanceof KeyManagementException
                || ce instanceof NoSuchAlgorithmException) ? true : false;

        if (catSecurity) {
            FlagHelper.determine(Constants.Flags.ServerUnstrusted, true);
        }


        int errorCode = 0;
        String toLog = null;
        if (ce instanceof HttpErrorException) {
            HttpErrorException he = (HttpErrorException) ce;
            toLog = he.buildMessage() + " (HTTP ERROR " +
                    he.getResponseCode() + ")";
            errorCode = he.translateToMDMErrorCode();
        } else {
            errorCode = MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        }
        // Only non-HTTP failures reach this with toLog still null, so they too are logged under
        // the "HTTP request FAILED" wording.
        if (toLog == null) {
            toLog = "HTTP request FAILED: '"
                    + ce.getMessage() + "'";
        }
        UserLog.append(UserLog.Type.ERROR, toLog);
        return errorCode;
    }

    /**
     * A null exception returns errorCode unlogged; otherwise the failure is logged and the
     * caller's code is kept unless it is the unspecified code, in which case the derived one, such
     * as a translated HTTP code, is returned.
     */
    public static int appendToLog(Exception ce, int errorCode) {
        int result = errorCode;
        if (ce != null) {
            result = appendToLog(ce);
            if (errorCode != MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR) {
                result = errorCode;
            }
        }

        return result;

    }


    /**
     * Writes the stack trace to logcat only, not to the user log.
     */
    public static void forTheRecord(Throwable e) {
        Log.w(Constants.TAG_PREFFIX, e);
    }


}
