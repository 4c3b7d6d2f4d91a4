// Stand-in for the Knox SDK class com.samsung.android.knox.ex.DexManager (the real one exists only on Samsung
// devices): keeps whether DeX is disabled.
package com.samsung.android.knox.ex;

public class DexManager {
    private boolean dexDisabled;

    public synchronized boolean setDexDisabled(boolean disable) {
        dexDisabled = disable;
        return true;
    }
}
