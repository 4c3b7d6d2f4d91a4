// Stand-in for the Knox SDK class com.samsung.android.knox.restriction.RoamingPolicy (the real one exists only on
// Samsung devices): keeps the roaming switches set through it; all start enabled.
package com.samsung.android.knox.restriction;

public class RoamingPolicy {
    private boolean data = true;
    private boolean push = true;
    private boolean sync = true;
    private boolean voiceCalls = true;

    public synchronized boolean isRoamingDataEnabled() { return data; }
    public synchronized boolean isRoamingPushEnabled() { return push; }
    public synchronized boolean isRoamingSyncEnabled() { return sync; }
    public synchronized boolean isRoamingVoiceCallsEnabled() { return voiceCalls; }
    public synchronized void setRoamingData(boolean enable) { data = enable; }
    public synchronized void setRoamingPush(boolean enable) { push = enable; }
    public synchronized void setRoamingSync(boolean enable) { sync = enable; }
    public synchronized void setRoamingVoiceCalls(boolean enable) { voiceCalls = enable; }
}
