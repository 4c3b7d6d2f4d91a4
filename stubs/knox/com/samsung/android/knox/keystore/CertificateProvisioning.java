// Stand-in for the Knox SDK class com.samsung.android.knox.keystore.CertificateProvisioning (the real one exists only
// on Samsung devices): keeps the certificates installed through it per keystore (1 default, 2 Wi-Fi, 4 VPN and apps;
// a mask selects several) and the packages allowed to use them. Installs that would need the user's interaction are
// recorded.
package com.samsung.android.knox.keystore;

import com.samsung.android.knox.AppIdentity;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CertificateProvisioning {
    private static final int STATUS_NO_ERROR = 1;
    private static final int STATUS_UNINITIALIZED = 3;

    private final List<CertificateInfo> certificates = new ArrayList<>();
    private final Set<String> whiteList = new LinkedHashSet<>();
    private final List<String> interactiveInstallRequests = new ArrayList<>();
    private int storageStatus = STATUS_NO_ERROR;

    public synchronized boolean addPackagesToCertificateWhiteList(List<AppIdentity> apps) {
        if (apps == null) return false;
        for (AppIdentity app : apps) {
            whiteList.add(app.getPackageName());
        }
        return true;
    }

    public synchronized boolean removePackagesFromCertificateWhiteList(List<AppIdentity> apps) {
        if (apps == null) return false;
        boolean removed = false;
        for (AppIdentity app : apps) {
            removed |= whiteList.remove(app.getPackageName());
        }
        return removed;
    }

    public synchronized boolean deleteCertificateFromKeystore(CertificateInfo cert, int keystore) {
        Iterator<CertificateInfo> it = certificates.iterator();
        while (it.hasNext()) {
            CertificateInfo c = it.next();
            if (cert != null && c.getKeystore() == keystore && c.getAlias().equals(cert.getAlias())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public synchronized List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        List<CertificateInfo> list = new ArrayList<>();
        for (CertificateInfo c : certificates) {
            if ((c.getKeystore() & keystore) != 0) {
                list.add(c);
            }
        }
        return list;
    }

    public synchronized int getCredentialStorageStatus() {
        return storageStatus;
    }

    // type "PKCS12" takes a password-protected key store; any other type an X.509 certificate.
    public synchronized boolean installCertificateToKeystore(String type, byte[] value, String name, String password,
                                                             int keystore) {
        if (value == null || name == null || keystore <= 0) {
            return false;
        }
        try {
            Certificate certificate;
            boolean hasKey = false;
            if ("PKCS12".equalsIgnoreCase(type)) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(value), password == null ? new char[0] : password.toCharArray());
                List<String> aliases = Collections.list(store.aliases());
                if (aliases.isEmpty()) return false;
                certificate = store.getCertificate(aliases.get(0));
                hasKey = store.isKeyEntry(aliases.get(0));
            } else {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value));
            }
            deleteCertificateFromKeystore(new CertificateInfo(name, null, keystore, false), keystore);
            certificates.add(new CertificateInfo(name, certificate, keystore, hasKey));
            storageStatus = STATUS_NO_ERROR;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void installCertificateWithType(String type, byte[] value) {
        interactiveInstallRequests.add(type);
    }

    public synchronized void installCertificatesFromSdCard() {
        interactiveInstallRequests.add("sdcard");
    }

    public synchronized boolean resetCredentialStorage() {
        certificates.clear();
        storageStatus = STATUS_UNINITIALIZED;
        return true;
    }

    public synchronized boolean unlockCredentialStorage(String password) {
        if (password == null || password.isEmpty()) {
            return false;
        }
        storageStatus = STATUS_NO_ERROR;
        return true;
    }
}
