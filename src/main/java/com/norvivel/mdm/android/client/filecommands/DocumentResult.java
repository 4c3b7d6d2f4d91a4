/*
 * Holds the outcome of a document command: error code, response body, async status and message.
 * All four are set in the constructor and read through getters; no setters exist, although
 * asyncStatus and message are not final.
 */
package com.norvivel.mdm.android.client.filecommands;

import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

public class DocumentResult {
    private final int errorCode;
    private final String body;

    private Payload.Async asyncStatus;

    public String getMessage() {
        return message;
    }

    private String message;

    public DocumentResult(int errorCode, String body, final Payload.Async asyncStatus, String message) {
        this.errorCode = errorCode;
        this.asyncStatus = asyncStatus;
        this.body = body;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getBody() {
        return body;
    }

    public Payload.Async getAsyncStatus() {
        return asyncStatus;
    }
}
