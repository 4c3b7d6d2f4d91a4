/*
 * Holds the outcome of one connection-change policy run: when it ran, in seconds since the epoch,
 * and the document's error code, or -1 when execution threw.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

class ConnectionChangeExecution {
    public ConnectionChangeExecution(long createdAt, int errorCode) {
        this.setCreatedAt(createdAt);
        this.setErrorCode(errorCode);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    private void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    private long createdAt;

    public int getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    private int errorCode;
}
