/*
 * Carries a VPN connection's type, name and host as public fields. setCertAuthMode stores nothing.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

public class EnterpriseVpnConnection
{
    public Object type;
    public String name;
    public String host;

    public void setCertAuthMode(String type)
    {

    }
}
