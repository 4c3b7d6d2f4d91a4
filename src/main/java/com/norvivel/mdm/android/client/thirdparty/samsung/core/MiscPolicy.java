/*
 * Exposes miscellaneous device queries through one shared instance from singleton(). Each boolean
 * returns false, setCameraState stores nothing, and the SIM change lookup returns null.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

import com.samsung.android.knox.deviceinfo.SimChangeInfo;

public class MiscPolicy
{
    public static final MiscPolicy ref = new MiscPolicy();

    public static MiscPolicy singleton()
    {
        return ref;
    }

    public boolean isCameraEnabled(boolean ignored){ return false; }
    public void setCameraState(boolean enable){ }
    public boolean getCurrentLockScreenString(){ return  false; }
    /**
     * Callers must null-check, since no SimChangeInfo is ever built.
     */
    public SimChangeInfo getLastSimChangeInfo(){ return null; }
}
