// Stand-in for the Knox SDK class com.samsung.android.knox.integrity.EnhancedAttestationPolicyCallback (the real one
// exists only on Samsung devices): receives the end of an attestation.
package com.samsung.android.knox.integrity;

public abstract class EnhancedAttestationPolicyCallback {
    public abstract void onAttestationFinished(EnhancedAttestationResult result);
}
