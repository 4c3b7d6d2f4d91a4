/*
 * Carries out Knox firewall commands. It takes the firewall from the enterprise device manager,
 * swaps in the compatibility-layer version when the payload's transparency selects Knox, and then
 * branches on the function name to clear, enable, trace or add rules. Responses are checked
 * against FirewallResponse.ErrorCode.NO_ERROR. Unknown names set an UnknownFunction failure plus
 * an operation-not-supported error code.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.firewall.DomainFilterReport;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallFirewallPolicy extends Call {

    /**
     * Rule-type mask that clearAll and traceRules pass to clearRules and getRules. The clearRules
     * function instead takes its mask from the bitmask parameter.
     */
    private static final int FIREWALL_ALL_RULES = 0x10;

    public CallFirewallPolicy(final Payload oPayload, final JSONObject oResult, final String function, final JSONObject oParameters) {
        super(oPayload, oResult, function, oParameters);
    }

    @Override
    public Call execute() {
        EnterpriseDeviceManager oEDM = KNOX3.enterprise();
        Firewall firewall = oEDM.getFirewall();
        // There is no failure branch here: without Knox transparency, the device manager's own
        // firewall is used unchanged.
        if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {
            firewall = KnoxCompatibilityLayer.getFirewallPolicy(firewall, getContext());
        }
        if (is("clearRules")) {
            firewall.clearRules(getI("bitmask"));
            setSuccess(null);
        } else if (is("clearAll")) {
            // Clears rules with the fixed mask, then removes whatever domain filter rules
            // getDomainFilterRules(null) returns, in that order.
            firewall.clearRules(FIREWALL_ALL_RULES);
            firewall.removeDomainFilterRules(firewall.getDomainFilterRules(null));
            setSuccess(null);
        } else if (is("enableFirewall")) {
            final FirewallResponse response =
                    firewall.enableFirewall(getB("enabled"));
            mustBeTrue(response.getErrorCode() == FirewallResponse.ErrorCode.NO_ERROR);
        } else if (is("enableDomainFilterReport")) {
            final FirewallResponse response =
                    firewall.enableDomainFilterReport(getB("enabled"));
            mustBeTrue(response.getErrorCode() == FirewallResponse.ErrorCode.NO_ERROR);
        } else if (is("traceRules")) {
            // This branch only logs: both enable flags, each domain filter report entry, and each
            // rule's status and type. It then reports success with no data.
            AppLog.i(TAG, "firewall:" + firewall.isFirewallEnabled());
            AppLog.i(TAG, "domain filter report:" + firewall.isDomainFilterReportEnabled());
            final List<DomainFilterReport> reports = firewall.getDomainFilterReport(null);
            for (DomainFilterReport report : reports) {
                AppLog.i(TAG, "domain filter report:" + report.getDomainUrl() + " " + report.getPackageName() + " " + report.getTimeStamp());
            }
            FirewallRule[] rules = firewall.getRules(FIREWALL_ALL_RULES, null);
            for (FirewallRule rule : rules) {
                AppLog.i(TAG, "rule " + rule.getStatus() + ":" + rule.getRuleType());
            }
            setSuccess(null);
        } else if (is("addRule")) {
            // The address type is fixed to IPv4. Enum parameters are converted by name with
            // valueOf, so an unrecognised name throws IllegalArgumentException out of execute.
            FirewallRule rule = new FirewallRule(FirewallRule.RuleType.valueOf(getS("ruleType")), Firewall.AddressType.IPV4);
            // Each optional setting is applied only when its key is present. The address key must
            // be sent exactly as "IpAdresss".
            if (has("IpAdresss")) rule.setIpAddress(getS("IpAdresss"));
            if (has("portNumber")) rule.setPortNumber(getS("portNumber"));
            if (has("portLocation")) rule.setPortLocation(Firewall.PortLocation.valueOf(getS("portLocation")));
            if (has("networkInterface"))
                rule.setNetworkInterface(Firewall.NetworkInterface.valueOf(getS("networkInterface")));
            if (has("application")) rule.setApplication(new AppIdentity(getS("application"), null));
            if (has("direction")) rule.setDirection(Firewall.Direction.valueOf(getS("direction")));
            if (has("protocol")) rule.setProtocol(Firewall.Protocol.valueOf(getS("protocol")));
            if (has("targetIpAddress")) rule.setTargetIpAddress(getS("targetIpAddress"));
            if (has("targetPortNumber")) rule.setTargetPortNumber(getS("targetPortNumber"));
            FirewallResponse[] response = firewall.addRules(new FirewallRule[]{
                    rule
            });
            // A single rule is sent, and every returned response is checked with mustBeTrue
            // against NO_ERROR.
            for (FirewallResponse r : response) {
                mustBeTrue(r.getErrorCode() == FirewallResponse.ErrorCode.NO_ERROR);
            }
        } else if (is("addDomainFilterRules")) {
            // The package name becomes the rule's app identity, and the deny and allow domain
            // lists come from string-array parameters. Only the first response is checked.
            DomainFilterRule rule = new DomainFilterRule(new AppIdentity(getS("packageName"), null), getStringArray("denyList"), getStringArray("allowList"));
            List<DomainFilterRule> rules = new ArrayList<DomainFilterRule>();
            rules.add(rule);
            FirewallResponse[] response = firewall.addDomainFilterRules(rules);
            mustBeTrue(response[0].getErrorCode() == FirewallResponse.ErrorCode.NO_ERROR);
        } else {
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }
}
