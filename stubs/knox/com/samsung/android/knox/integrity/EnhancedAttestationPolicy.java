// Stand-in for the Knox SDK class com.samsung.android.knox.integrity.EnhancedAttestationPolicy (the real one exists
// only on Samsung devices). The host has no attestation hardware: the policy reports itself unsupported, and an
// attestation started anyway ends, on the main thread, with an error result and no attestation data.
package com.samsung.android.knox.integrity;

import android.os.Handler;
import android.os.Looper;

public class EnhancedAttestationPolicy {
    private static final int ERROR_NOT_SUPPORTED = -1;
    private static final int ERROR_INVALID_ARGUMENT = -2;

    public boolean isSupported() {
        return false;
    }

    public void startAttestation(String authKey, String nonce, final EnhancedAttestationPolicyCallback callback) {
        if (callback == null) {
            return;
        }
        final EnhancedAttestationResult result = authKey == null || nonce == null
                ? new EnhancedAttestationResult(ERROR_INVALID_ARGUMENT, "auth key and nonce are required")
                : new EnhancedAttestationResult(ERROR_NOT_SUPPORTED, "attestation is not supported on this device");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAttestationFinished(result);
            }
        });
    }
}
