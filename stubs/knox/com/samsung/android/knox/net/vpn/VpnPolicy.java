// Stand-in for the Knox SDK class com.samsung.android.knox.net.vpn.VpnPolicy (the real one exists only on Samsung
// devices): keeps the VPN profiles created through it, keyed by profile name, and reports their settings back.
// The host never connects them, so a profile's state is always "IDLE". Unknown profiles read as null or false.
package com.samsung.android.knox.net.vpn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VpnPolicy {
    private static final String STATE_IDLE = "IDLE";

    private final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();

    public synchronized boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null || profile.vpnType == null
                || profiles.containsKey(profile.profileName)) {
            return false;
        }
        Map<String, Object> p = new HashMap<>();
        p.put("type", profile.vpnType);
        p.put("server", profile.serverName);
        p.put("user", profile.userName);
        p.put("password", profile.userPassword);
        p.put("psk", profile.ipsecPreSharedKey);
        p.put("l2tpSecret", profile.l2tpSecret);
        p.put("pptpEncryption", profile.enablePPTPEncryption);
        profiles.put(profile.profileName, p);
        return true;
    }

    public synchronized void deleteProfile(String profileName) {
        profiles.remove(profileName);
    }

    public synchronized List<String> getVpnList() {
        return new ArrayList<>(profiles.keySet());
    }

    public synchronized void setProfileName(String oldName, String newName) {
        if (newName != null && !profiles.containsKey(newName) && profiles.containsKey(oldName)) {
            profiles.put(newName, profiles.remove(oldName));
        }
    }

    public synchronized String getState(String profileName) {
        return profiles.containsKey(profileName) ? STATE_IDLE : null;
    }

    public synchronized boolean isAdminProfile(String profileName) {
        return profiles.containsKey(profileName);
    }

    public synchronized boolean isPPTPEncryptionEnabled(String profileName) {
        return Boolean.TRUE.equals(get(profileName, "pptpEncryption"));
    }

    public synchronized String[] getDnsDomains(String profileName) { return list(profileName, "dnsDomains"); }
    public synchronized String[] getDnsServers(String profileName) { return list(profileName, "dnsServers"); }
    public synchronized String[] getForwardRoutes(String profileName) { return list(profileName, "forwardRoutes"); }
    public synchronized String getIPSecCaCertificate(String profileName) { return (String) get(profileName, "caCert"); }
    public synchronized String getIPSecPreSharedKey(String profileName) { return (String) get(profileName, "psk"); }
    public synchronized String getIPSecUserCertificate(String profileName) { return (String) get(profileName, "userCert"); }
    public synchronized String getId(String profileName) { return (String) get(profileName, "id"); }
    public synchronized String getIpSecIdentifier(String profileName) { return (String) get(profileName, "ipsecId"); }
    public synchronized String getL2TPSecret(String profileName) { return (String) get(profileName, "l2tpSecret"); }
    public synchronized String getServerName(String profileName) { return (String) get(profileName, "server"); }
    public synchronized String getType(String profileName) { return (String) get(profileName, "type"); }
    public synchronized String getUserName(String profileName) { return (String) get(profileName, "user"); }
    public synchronized String getUserPassword(String profileName) { return (String) get(profileName, "password"); }

    public synchronized boolean setDnsDomains(String profileName, List<String> domains) { return put(profileName, "dnsDomains", copy(domains)); }
    public synchronized boolean setDnsServers(String profileName, List<String> servers) { return put(profileName, "dnsServers", copy(servers)); }
    public synchronized boolean setForwardRoutes(String profileName, List<String> routes) { return put(profileName, "forwardRoutes", copy(routes)); }
    public synchronized boolean setIPSecCaCertificate(String profileName, String cert) { return put(profileName, "caCert", cert); }
    public synchronized boolean setIPSecPreSharedKey(String profileName, String key) { return put(profileName, "psk", key); }
    public synchronized boolean setIPSecUserCertificate(String profileName, String cert) { return put(profileName, "userCert", cert); }
    public synchronized void setId(String profileName, String id) { put(profileName, "id", id); }
    public synchronized boolean setIpSecIdentifier(String profileName, String id) { return put(profileName, "ipsecId", id); }
    public synchronized void setL2TPSecret(String profileName, boolean enable, String secret) { put(profileName, "l2tpSecret", enable ? secret : null); }
    public synchronized void setPPTPEncryptionEnabled(String profileName, boolean enable) { put(profileName, "pptpEncryption", enable); }
    public synchronized void setServerName(String profileName, String server) { put(profileName, "server", server); }
    public synchronized boolean setUserName(String profileName, String user) { return put(profileName, "user", user); }
    public synchronized boolean setUserPassword(String profileName, String password) { return put(profileName, "password", password); }

    private Object get(String profileName, String key) {
        Map<String, Object> p = profiles.get(profileName);
        return p == null ? null : p.get(key);
    }

    @SuppressWarnings("unchecked")
    private String[] list(String profileName, String key) {
        List<String> values = (List<String>) get(profileName, key);
        return values == null ? null : values.toArray(new String[0]);
    }

    private boolean put(String profileName, String key, Object value) {
        Map<String, Object> p = profiles.get(profileName);
        if (p == null) return false;
        p.put(key, value);
        return true;
    }

    private static List<String> copy(List<String> values) {
        return values == null ? null : new ArrayList<>(values);
    }
}
