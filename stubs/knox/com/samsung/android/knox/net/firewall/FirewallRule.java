// Stand-in for the Knox SDK class com.samsung.android.knox.net.firewall.FirewallRule (the real one exists only on
// Samsung devices): one IP rule the caller builds; its status is set by the Firewall that holds it.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

public class FirewallRule {
    public enum RuleType { ALLOW, DENY, REDIRECT, REDIRECT_EXCEPTION }

    public enum Status { ENABLED, PENDING }

    final RuleType ruleType;
    final Firewall.AddressType addressType;
    Status status = Status.PENDING;
    AppIdentity application;
    Firewall.Direction direction = Firewall.Direction.ALL;
    String ipAddress;
    Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    String portNumber;
    Firewall.Protocol protocol = Firewall.Protocol.ALL;
    String targetIpAddress;
    String targetPortNumber;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public RuleType getRuleType() { return ruleType; }
    public Status getStatus() { return status; }
    public void setApplication(AppIdentity application) { this.application = application; }
    public void setDirection(Firewall.Direction direction) { this.direction = direction; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) { this.networkInterface = networkInterface; }
    public void setPortLocation(Firewall.PortLocation portLocation) { this.portLocation = portLocation; }
    public void setPortNumber(String portNumber) { this.portNumber = portNumber; }
    public void setProtocol(Firewall.Protocol protocol) { this.protocol = protocol; }
    public void setTargetIpAddress(String targetIpAddress) { this.targetIpAddress = targetIpAddress; }
    public void setTargetPortNumber(String targetPortNumber) { this.targetPortNumber = targetPortNumber; }
}
