// Stand-in for the Knox SDK class com.samsung.android.knox.nfc.NfcPolicy (the real one exists only on Samsung
// devices): keeps whether NFC is on and whether the user may change that.
package com.samsung.android.knox.nfc;

public class NfcPolicy {
    private boolean stateChangeAllowed = true;
    private boolean started;

    public synchronized boolean allowNFCStateChange(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }

    public synchronized boolean startNFC(boolean start) {
        started = start;
        return true;
    }
}
