/*
 * Decides whether a command should run against the Knox container or the device side. gather turns
 * the stored "knox_transparency" setting and the container's readiness into two default flags.
 * isUseKnox and isUseSafe let a call's "target" value override those defaults.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;

public class KNOXTransparency {

    private static final String TAG = Constants.TAG_PREFFIX + "KNOXTransparency";
    private static final String KNOX = "knox";
    private static final String DEVICE = "device";
    private static final String TARGET = "target";
    private boolean useKnox;

    public KNOXTransparency() {
    }

    /**
     * A missing or unparsable setting becomes Unknown, which behaves like OnlySAFE.
     */
    public static KNOXTransparency gather(ThreadSafeEncryptedNoSQLStorage aStorage, Context aContext) {
        Constants.KnoxTransparencyStatus originalStatus = Constants.KnoxTransparencyStatus.Unknown;
        String originalStatusString = aStorage.getString("knox_transparency", null);
        if(originalStatusString != null){
            try{
                originalStatus = Constants.KnoxTransparencyStatus.valueOf(originalStatusString);
            }catch(Exception e){

            }
        }
        KNOXTransparency lResult = new KNOXTransparency();
        lResult.setOriginal(originalStatus);
        switch(originalStatus) {
            // Only useKnox is set here, so when the container is not ready neither flag is true.
            case OnlyKNOX:
                boolean isContainerReady = KnoxCompatibilityLayer.isContainerReady(aContext);
                lResult.setUseKnox(isContainerReady);
                break;
            case OnlySAFE:
            case Unknown:
                lResult.setUseSafe(true);
            break;
            // Exactly one of the two flags ends up true, depending on whether the container is
            // ready.
            case UseKNOXifAvailable:
                isContainerReady = KnoxCompatibilityLayer.isContainerReady(aContext);
                if(isContainerReady) {
                    lResult.setUseKnox(true);
                }else{
                    lResult.setUseSafe(true);
                }
                break;
        }
        return lResult;
    }

    private void setUseKnox(boolean aUse){
        this.useKnox = aUse;
    }

    private boolean isUseSafe() {
        return useSafe;
    }

    private void setUseSafe(boolean aUse) {
        this.useSafe = aUse;
    }

    private void setOriginal(Constants.KnoxTransparencyStatus aStatus){
        original = aStatus;
    }

    public Constants.KnoxTransparencyStatus getOriginal() {
        return original;
    }

    private Constants.KnoxTransparencyStatus original;
    private boolean useSafe;

    /**
     * A target of "knox" or "device" (any case) overrides the default; any other target value, or
     * a null call, keeps it. For example, target "DEVICE" gives false.
     */
    public boolean isUseKnox(Call aCall) {
        boolean result = this.useKnox;
        if(aCall != null) {
            if(aCall.has(TARGET)) {
                String lExplicitTarget = aCall.getS(TARGET);
                AppLog.d(TAG, "using target:"+lExplicitTarget);
                if (lExplicitTarget.equalsIgnoreCase(KNOX)) {
                    result = true;
                }else if(lExplicitTarget.equalsIgnoreCase(DEVICE)) {
                    result = false;
                }
            }
        }
        return result;
    }
    /**
     * Uses the opposite mapping to isUseKnox: target "DEVICE" gives true and "knox" gives false.
     * Unlike isUseKnox, aCall must not be null.
     */
    public boolean isUseSafe(Call aCall) {
        boolean launchSafe = this.isUseSafe();
        if(aCall.has(TARGET)) {
            String lExplicitTarget = aCall.getS(TARGET);
            AppLog.d(TAG, "using target:"+lExplicitTarget);
            if (lExplicitTarget.equalsIgnoreCase(KNOX)) {
                launchSafe = false;
            }else if(lExplicitTarget.equalsIgnoreCase(DEVICE)) {
                launchSafe = true;
            }
        }
        return launchSafe;
    }
}
