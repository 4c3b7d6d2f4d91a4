// Stand-in for the Knox SDK class com.samsung.android.knox.net.firewall.FirewallResponse (the real one exists only on
// Samsung devices): the outcome of one firewall operation.
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum ErrorCode { NO_ERROR, INVALID_PARAMETER_ERROR }

    private final ErrorCode errorCode;

    FirewallResponse(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
