/*
 * Pairs a connection outcome code with an optional exception. convert renders the pair as text,
 * and trace logs the exception and then returns the same object so calls can be chained.
 */
package com.norvivel.mdm.android.client.base;

import com.norvivel.mdm.android.client.base.logger.AppLog;

public class ConnectionReturnCode {

    private static final String TAG = Constants.TAG_PREFFIX + "ConnectionReturnCode";

    private final Code code;
    private Exception exception;

    public ConnectionReturnCode(Code c) {
        code = c;
    }

    public ConnectionReturnCode(Code c, Exception e) {
        code = c;
        exception = e;
    }

    /**
     * A null argument gives "". Otherwise the result is, for example,
     * "ConnectionReturnCode(SUCCESS)", or with an exception whose message is "timeout",
     * "ConnectionReturnCode(PARSING_ERROR exception:timeout)".
     */
    public static String convert(ConnectionReturnCode toConvert) {
        if (toConvert == null) {
            return "";
        }
        return "ConnectionReturnCode(" + toConvert.getCode() + ((toConvert.exception != null) ? " exception:" + toConvert.exception.getMessage() : "") + ")";
    }

    public Code getCode() {
        return code;
    }

    /**
     * Identity comparison is enough because enum constants are singletons.
     */
    public boolean is(Code code) {
        return this.code == code;
    }

    /**
     * Logs only when the two-argument constructor supplied an exception; otherwise it does nothing
     * but return this.
     */
    public ConnectionReturnCode trace() {

        if (exception != null) {
            AppLog.e(TAG, "ConnectionReturnCode:Exception:" + exception.getMessage(), exception);
        }

        return this;
    }

    public enum Code {
        CONNECTION_NOT_NECESSARY,
        SUCCESS,
        PARSING_ERROR,
        NON_SPECIFIED_EXCEPTION,
        QUEUED,
        CONNECTION_SETTINGS_LOST
    }
}
