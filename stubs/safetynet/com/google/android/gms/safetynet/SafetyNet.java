// Stand-in for Google's SafetyNet entry point (no served artifact): hands out a SafetyNetClient.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
