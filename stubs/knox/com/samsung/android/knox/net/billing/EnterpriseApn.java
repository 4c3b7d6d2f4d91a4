// Stand-in for the Knox SDK class com.samsung.android.knox.net.billing.EnterpriseApn (the real one exists only on
// Samsung devices): an access point of a billing profile.
package com.samsung.android.knox.net.billing;

public class EnterpriseApn {
    final String apn;
    final String mcc;
    final String mnc;

    public EnterpriseApn(String apn, String mcc, String mnc) {
        this.apn = apn;
        this.mcc = mcc;
        this.mnc = mnc;
    }
}
