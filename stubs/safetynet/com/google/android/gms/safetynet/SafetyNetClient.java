// Stand-in for Google's SafetyNet client (no served artifact). Both requests go to Google Play
// services, which this host does not have: each task fails with an ApiException, so no consent and
// no attestation verdict is ever produced. A request without a nonce or API key fails as a
// developer error instead.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SafetyNetClient {

    SafetyNetClient() {
    }

    private static <T> Task<T> fail(int statusCode, String message) {
        return Tasks.forException(new ApiException(new Status(statusCode, message)));
    }

    public Task<SafetyNetApi.VerifyAppsUserResponse> enableVerifyApps() {
        return fail(CommonStatusCodes.API_NOT_CONNECTED, "no Google Play services on this host");
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (nonce == null || nonce.length == 0 || apiKey == null || apiKey.isEmpty()) {
            return fail(CommonStatusCodes.DEVELOPER_ERROR, "a nonce and an API key are needed");
        }
        return fail(CommonStatusCodes.API_NOT_CONNECTED, "no Google Play services on this host");
    }
}
