// Stand-in for the Knox SDK class com.samsung.android.knox.keystore.CertificateInfo (the real one exists only on
// Samsung devices): one certificate held in a keystore.
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

public class CertificateInfo {
    private final String alias;
    private final Certificate certificate;
    private final int keystore;
    private final boolean hasPrivateKey;

    CertificateInfo(String alias, Certificate certificate, int keystore, boolean hasPrivateKey) {
        this.alias = alias;
        this.certificate = certificate;
        this.keystore = keystore;
        this.hasPrivateKey = hasPrivateKey;
    }

    public String getAlias() { return alias; }
    public Certificate getCertificate() { return certificate; }
    public int getKeystore() { return keystore; }
    public boolean getHasPrivateKey() { return hasPrivateKey; }
    public boolean getEnabled() { return true; }
    // Only certificates installed through CertificateProvisioning are held, so none came with the system.
    public boolean getSystemPreloaded() { return false; }
}
