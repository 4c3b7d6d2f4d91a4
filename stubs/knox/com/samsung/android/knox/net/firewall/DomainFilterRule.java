// Stand-in for the Knox SDK class com.samsung.android.knox.net.firewall.DomainFilterRule (the real one exists only on
// Samsung devices): the domains one application may not and may reach.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.List;

public class DomainFilterRule {
    final AppIdentity application;
    final List<String> denyList;
    final List<String> allowList;

    public DomainFilterRule(AppIdentity application, List<String> denyList, List<String> allowList) {
        this.application = application;
        this.denyList = denyList;
        this.allowList = allowList;
    }
}
