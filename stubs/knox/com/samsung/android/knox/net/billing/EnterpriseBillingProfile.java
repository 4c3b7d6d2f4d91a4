// Stand-in for the Knox SDK class com.samsung.android.knox.net.billing.EnterpriseBillingProfile (the real one exists
// only on Samsung devices): a named billing profile with its access points.
package com.samsung.android.knox.net.billing;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseBillingProfile {
    final String profileName;
    final List<EnterpriseApn> apns = new ArrayList<>();

    public EnterpriseBillingProfile(String profileName) {
        this.profileName = profileName;
    }

    public void addApnsToProfile(List<EnterpriseApn> apns) {
        if (apns != null) {
            this.apns.addAll(apns);
        }
    }
}
