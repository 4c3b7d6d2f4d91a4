// Stand-in for Zebra's EMDK manager (no vendor SDK here). getEMDKManager opens the stand-in at
// once and hands it to the listener on the main thread; release() ends it, after which
// getInstance() gives null.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class EMDKManager {

    public enum FEATURE_TYPE {
        PROFILE
    }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private final ProfileManager profileManager = new ProfileManager();
    private volatile boolean released;

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        if (context == null || listener == null) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, EMDKResults.EXTENDED_STATUS_CODE.BAD_ARGUMENT,
                    "a context and a listener are needed");
        }
        EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, EMDKResults.EXTENDED_STATUS_CODE.NONE, "opening");
    }

    public Object getInstance(FEATURE_TYPE type) {
        return released || type != FEATURE_TYPE.PROFILE ? null : profileManager;
    }

    public void release() {
        released = true;
    }
}
