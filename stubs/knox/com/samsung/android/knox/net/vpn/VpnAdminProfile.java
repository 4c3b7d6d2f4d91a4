// Stand-in for the Knox SDK class com.samsung.android.knox.net.vpn.VpnAdminProfile (the real one exists only on
// Samsung devices): a VPN profile the caller fills in and hands to VpnPolicy.createProfile.
package com.samsung.android.knox.net.vpn;

public class VpnAdminProfile {
    public boolean enablePPTPEncryption;
    public String ipsecPreSharedKey;
    public String l2tpSecret;
    public String profileName;
    public String serverName;
    public String userName;
    public String userPassword;
    public String vpnType;
}
