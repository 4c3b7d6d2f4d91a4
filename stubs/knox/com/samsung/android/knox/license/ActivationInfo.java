// Stand-in for the Knox SDK class com.samsung.android.knox.license.ActivationInfo (the real one exists only on
// Samsung devices): the details of an active licence. The stand-in's licence managers never activate one, so none
// is ever handed out.
package com.samsung.android.knox.license;

import java.util.Date;

public class ActivationInfo {
    public enum State { ACTIVE }

    private final Date activationDate;
    private final String maskedLicenseKey;
    private final String packageName;
    private final State state;

    ActivationInfo(Date activationDate, String maskedLicenseKey, String packageName, State state) {
        this.activationDate = activationDate;
        this.maskedLicenseKey = maskedLicenseKey;
        this.packageName = packageName;
        this.state = state;
    }

    public Date getActivationDate() { return activationDate; }
    public String getMaskedLicenseKey() { return maskedLicenseKey; }
    public String getPackageName() { return packageName; }
    public State getState() { return state; }
}
