/*
 * Adds container apps to, or removes them from, a Knox per-app VPN profile. Each method reads
 * vpnProvider, profileName and, where needed, packageList from the CallVpnPolicy. It gets the
 * generic VPN policy for that provider in the current Knox container and runs the operation with
 * the same container id. The return code is passed to policy.mustBeZero.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.knox;

import com.norvivel.mdm.android.client.thirdparty.samsung.CallVpnPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

public class KnoxPerAppVpnController {
    public static void addContainerPackagesToVpn(CallVpnPolicy policy) {
        policy.mustBeZero(KNOX3.manager().getGenericVpnPolicy(policy.getS("vpnProvider"),
                KNOX3.getContainerId()).
                addContainerPackagesToVpn(KNOX3.getContainerId(),
                        policy.getSimpleArray("packageList"),
                        policy.getS("profileName")));
    }

    public static void removeContainerPackagesFromVpn(CallVpnPolicy policy) {
        policy.mustBeZero(KNOX3.manager().getGenericVpnPolicy(policy.getS("vpnProvider"),KNOX3.getContainerId()).
                removeContainerPackagesFromVpn(KNOX3.getContainerId(),
                        policy.getSimpleArray("packageList"), policy.getS("profileName")));
    }

    /**
     * Takes no packageList and removes every container package from profileName.
     */
    public static void removeAllContainerPackagesFromVpn(CallVpnPolicy policy) {
        policy.mustBeZero(KNOX3.manager().getGenericVpnPolicy(policy.getS("vpnProvider"),
                KNOX3.getContainerId()).
                removeAllContainerPackagesFromVpn(KNOX3.getContainerId(),
                        policy.getS("profileName")));
    }
}
