// Stand-in for the Huawei MDM SDK's DeviceVpnProfile (no vendor SDK here): the VPN profile the app
// builds for DeviceVpnManager.setVpnProfile; the key names it.
package com.huawei.android.app.admin;

public class DeviceVpnProfile {

    public final String key, name, server, username, password, l2tpSecret, ipsecIdentifier, ipsecSecret,
            ipsecUserCert, ipsecCaCert, ipsecServerCert;
    public final int type;
    public final boolean mppe;

    public DeviceVpnProfile(String key) {
        this(key, null, 0, null, null, null, false, null, null, null, null, null, null);
    }

    public DeviceVpnProfile(String key, String name, int type, String server, String username, String password,
                            boolean mppe, String l2tpSecret, String ipsecIdentifier, String ipsecSecret,
                            String ipsecUserCert, String ipsecCaCert, String ipsecServerCert) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.server = server;
        this.username = username;
        this.password = password;
        this.mppe = mppe;
        this.l2tpSecret = l2tpSecret;
        this.ipsecIdentifier = ipsecIdentifier;
        this.ipsecSecret = ipsecSecret;
        this.ipsecUserCert = ipsecUserCert;
        this.ipsecCaCert = ipsecCaCert;
        this.ipsecServerCert = ipsecServerCert;
    }
}
