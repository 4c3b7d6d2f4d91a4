// Stand-in for the Knox SDK class com.samsung.android.knox.net.wifi.WifiControlInfo (the real one exists only on
// Samsung devices): the administrator that set an SSID list.
package com.samsung.android.knox.net.wifi;

public class WifiControlInfo {
    public String adminPackageName;
}
