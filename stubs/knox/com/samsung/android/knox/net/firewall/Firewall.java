// Stand-in for the Knox SDK class com.samsung.android.knox.net.firewall.Firewall (the real one exists only on Samsung
// devices): keeps the IP rules and domain filter rules added through it and the two switches. Rules are ENABLED
// while the firewall is on, PENDING otherwise. No traffic is filtered on the host, so the domain filter report stays
// empty.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Firewall {
    public enum AddressType { IPV4 }

    public enum PortLocation { ALL, LOCAL, REMOTE }

    public enum NetworkInterface { ALL_NETWORKS, MOBILE_DATA_ONLY, WIFI_DATA_ONLY }

    public enum Direction { ALL, INPUT, OUTPUT, FORWARD }

    public enum Protocol { ALL, TCP, UDP }

    // Rule type masks: ALLOW 1, DENY 2, REDIRECT 4, REDIRECT_EXCEPTION 8; 0x10 selects every type.
    private static final int ALL_RULES = 0x10;

    private final List<FirewallRule> rules = new ArrayList<>();
    private final List<DomainFilterRule> domainRules = new ArrayList<>();
    private final List<DomainFilterReport> domainReport = new ArrayList<>();
    private boolean enabled;
    private boolean reportEnabled;

    private static boolean selected(FirewallRule rule, int bitmask) {
        return (bitmask & ALL_RULES) != 0 || (bitmask & (1 << rule.ruleType.ordinal())) != 0;
    }

    private static FirewallResponse response(boolean ok) {
        return new FirewallResponse(ok ? FirewallResponse.ErrorCode.NO_ERROR
                : FirewallResponse.ErrorCode.INVALID_PARAMETER_ERROR);
    }

    public synchronized FirewallResponse[] addRules(FirewallRule[] newRules) {
        if (newRules == null) return new FirewallResponse[]{response(false)};
        FirewallResponse[] responses = new FirewallResponse[newRules.length];
        for (int i = 0; i < newRules.length; i++) {
            FirewallRule rule = newRules[i];
            boolean ok = rule != null && rule.ruleType != null && rule.addressType != null && rule.ipAddress != null
                    && (rule.ruleType != FirewallRule.RuleType.REDIRECT || rule.targetIpAddress != null);
            if (ok) {
                rule.status = enabled ? FirewallRule.Status.ENABLED : FirewallRule.Status.PENDING;
                rules.add(rule);
            }
            responses[i] = response(ok);
        }
        return responses;
    }

    public synchronized FirewallResponse[] clearRules(int bitmask) {
        if (bitmask <= 0) return new FirewallResponse[]{response(false)};
        Iterator<FirewallRule> it = rules.iterator();
        while (it.hasNext()) {
            if (selected(it.next(), bitmask)) it.remove();
        }
        return new FirewallResponse[]{response(true)};
    }

    public synchronized FirewallRule[] getRules(int bitmask, FirewallRule.Status status) {
        List<FirewallRule> list = new ArrayList<>();
        for (FirewallRule rule : rules) {
            if (selected(rule, bitmask) && (status == null || rule.status == status)) {
                list.add(rule);
            }
        }
        return list.toArray(new FirewallRule[0]);
    }

    public synchronized FirewallResponse enableFirewall(boolean enable) {
        enabled = enable;
        for (FirewallRule rule : rules) {
            rule.status = enable ? FirewallRule.Status.ENABLED : FirewallRule.Status.PENDING;
        }
        return response(true);
    }

    public synchronized boolean isFirewallEnabled() { return enabled; }

    public synchronized FirewallResponse enableDomainFilterReport(boolean enable) {
        reportEnabled = enable;
        return response(true);
    }

    public synchronized boolean isDomainFilterReportEnabled() { return reportEnabled; }

    public synchronized FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        if (newRules == null) return new FirewallResponse[]{response(false)};
        FirewallResponse[] responses = new FirewallResponse[newRules.size()];
        for (int i = 0; i < responses.length; i++) {
            DomainFilterRule rule = newRules.get(i);
            boolean ok = rule != null && rule.application != null && rule.application.getPackageName() != null
                    && (rule.denyList != null || rule.allowList != null);
            if (ok) domainRules.add(rule);
            responses[i] = response(ok);
        }
        return responses;
    }

    public synchronized FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> oldRules) {
        if (oldRules == null) return new FirewallResponse[]{response(false)};
        FirewallResponse[] responses = new FirewallResponse[oldRules.size()];
        for (int i = 0; i < responses.length; i++) {
            responses[i] = response(domainRules.remove(oldRules.get(i)));
        }
        return responses;
    }

    // All rules for null, otherwise those of the given applications.
    public synchronized List<DomainFilterRule> getDomainFilterRules(List<AppIdentity> apps) {
        List<DomainFilterRule> list = new ArrayList<>();
        for (DomainFilterRule rule : domainRules) {
            if (apps == null || hasPackage(apps, rule.application.getPackageName())) {
                list.add(rule);
            }
        }
        return list;
    }

    public synchronized List<DomainFilterReport> getDomainFilterReport(List<String> packageNames) {
        List<DomainFilterReport> list = new ArrayList<>();
        for (DomainFilterReport report : domainReport) {
            if (packageNames == null || packageNames.contains(report.getPackageName())) {
                list.add(report);
            }
        }
        return list;
    }

    private static boolean hasPackage(List<AppIdentity> apps, String packageName) {
        for (AppIdentity app : apps) {
            if (app != null && packageName.equals(app.getPackageName())) return true;
        }
        return false;
    }
}
