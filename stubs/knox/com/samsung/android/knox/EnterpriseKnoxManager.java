// Stand-in for the Knox SDK class com.samsung.android.knox.EnterpriseKnoxManager (the real one exists only on
// Samsung devices). One per application; keeps its policy objects, container managers and vendor VPN policies.
package com.samsung.android.knox;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.integrity.EnhancedAttestationPolicy;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseKnoxManager {
    private static EnterpriseKnoxManager instance;

    private final Context context;
    private final AdvancedRestrictionPolicy advancedRestrictionPolicy = new AdvancedRestrictionPolicy();
    private final AuditLog auditLog = new AuditLog();
    private final EnhancedAttestationPolicy enhancedAttestationPolicy = new EnhancedAttestationPolicy();
    private final EnterpriseBillingPolicy enterpriseBillingPolicy = new EnterpriseBillingPolicy();
    private final Map<String, GenericVpnPolicy> vpnPolicies = new HashMap<>();
    private final Map<Integer, KnoxContainerManager> containers = new HashMap<>();

    private EnterpriseKnoxManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        Context app = EnterpriseDeviceManager.appContext(context);
        if (instance == null || instance.context != app) {
            instance = new EnterpriseKnoxManager(app);
        }
        return instance;
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() { return advancedRestrictionPolicy; }
    public AuditLog getAuditLogPolicy() { return auditLog; }
    public EnhancedAttestationPolicy getEnhancedAttestationPolicy() { return enhancedAttestationPolicy; }
    public EnterpriseBillingPolicy getEnterpriseBillingPolicy() { return enterpriseBillingPolicy; }

    // Null when the vendor's VPN client is not installed.
    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vendorPackage, int containerId) {
        try {
            context.getPackageManager().getPackageInfo(vendorPackage, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
        String key = vendorPackage + "/" + containerId;
        GenericVpnPolicy policy = vpnPolicies.get(key);
        if (policy == null) {
            policy = new GenericVpnPolicy(context);
            vpnPolicies.put(key, policy);
        }
        return policy;
    }

    public synchronized KnoxContainerManager getKnoxContainerManager(int containerId) {
        KnoxContainerManager manager = containers.get(containerId);
        if (manager == null) {
            manager = new KnoxContainerManager(context, containerId);
            containers.put(containerId, manager);
        }
        return manager;
    }
}
