// Stand-in for the Knox SDK class com.samsung.android.knox.integrity.EnhancedAttestationResult (the real one exists
// only on Samsung devices): the outcome of an attestation. Error 0 would mean success; the stand-in never gives it,
// and carries no attestation data.
package com.samsung.android.knox.integrity;

public class EnhancedAttestationResult {
    private final int error;
    private final String reason;

    EnhancedAttestationResult(int error, String reason) {
        this.error = error;
        this.reason = reason;
    }

    public int getError() { return error; }
    public String getReason() { return reason; }
    public byte[] getResponseRawData() { return null; }
    public String getServerResponseId() { return null; }
    public String getUniqueId() { return null; }
    public String getUrl() { return null; }
}
