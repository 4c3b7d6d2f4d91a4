/*
 * Exposes enterprise VPN operations through one shared instance. Because the constructor is
 * package-private, code outside this package reaches the instance only through singleton() or
 * KNOX3.getEnterpriseVPNPolicy(). Every lookup, change and listing method throws RuntimeException.
 * installClientCertificate instead returns true without reading its arguments.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

import com.samsung.android.knox.keystore.CertificateInfo;

import java.util.List;

public class EnterpriseVpnPolicy
{
    public static final EnterpriseVpnPolicy ref = new EnterpriseVpnPolicy();

    public static EnterpriseVpnPolicy singleton()
    {
        return ref;
    }

    /**
     * String constants for certificate modes and one VPN type; nothing in this class reads them.
     */
    public static final String VPN_CERT_TYPE_AUTOMATIC = "Automatic";
    public static final String VPN_CERT_TYPE_MANUAL = "Manual";
    public static final String VPN_CERT_TYPE_DISABLED = "Disabled";
    public static final String VPN_TYPE_ANYCONNECT = "anyconnect";

    EnterpriseVpnPolicy()
    {
    }
    /**
     * Throws RuntimeException on every call. A catch for UnsupportedOperationException alone will
     * not intercept it, because that type is a subclass of RuntimeException and not the reverse.
     */
    public EnterpriseVpnConnection getEnterpriseVpnConnection(String packageName,
            String profileName)
            throws UnsupportedOperationException
    {
        throw new RuntimeException("Stub!");
    }
    public boolean setEnterpriseVpnConnection(EnterpriseVpnConnection connectionInfo,String packageName)
            throws UnsupportedOperationException
    {
        throw new RuntimeException("Stub!");
    }
    public boolean removeEnterpriseVpnConnection(String packageName, String connectionName)
            throws UnsupportedOperationException
    {
        throw new RuntimeException("Stub!");
    }
    public List<EnterpriseVpnConnection> getAllEnterpriseVpnConnections()
            throws UnsupportedOperationException
    {
        throw new RuntimeException("Stub!");
    }
    public List<CertificateInfo> getClientCertificates(String packageName)
            throws UnsupportedOperationException
    {
        throw new RuntimeException("Stub!");
    }
    /**
     * Returns true for any alias, byte array or type, including null, and installs nothing.
     */
    public boolean installClientCertificate(String alias, byte[] certificate, String type)
            throws UnsupportedOperationException
    {
        return true;
    }
}
