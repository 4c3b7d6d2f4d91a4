// Stand-in for the Knox SDK class com.samsung.android.knox.net.wifi.WifiAdminProfile (the real one exists only on
// Samsung devices): a Wi-Fi network profile, written by the caller and read back from WifiPolicy.getWifiProfile.
package com.samsung.android.knox.net.wifi;

public class WifiAdminProfile {
    public String anonymousIdentity;
    public String caCertificate;
    public String clientCertification;
    public String password;
    public String phase1;
    public String phase2;
    public String psk;
    public String security;
    public String ssid;
    public String staticGateway;
    public String staticIp;
    public boolean staticIpEnabled;
    public String staticPrimaryDns;
    public String staticSecondaryDns;
    public String staticSubnetMask;
    public String userIdentity;
    public String wepKey1;
    public String wepKey2;
    public String wepKey3;
    public String wepKey4;
    public int wepKeyId;
}
