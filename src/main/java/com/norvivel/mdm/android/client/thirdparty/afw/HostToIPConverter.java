/*
 * Resolves a host name to its IP address text with InetAddress.getByName, and returns null when
 * resolution fails with UnknownHostException.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostToIPConverter {
    public static String getIPFromHost(String hostName){
        try {
            InetAddress inetAddress = InetAddress.getByName(hostName);
            return inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }
}
