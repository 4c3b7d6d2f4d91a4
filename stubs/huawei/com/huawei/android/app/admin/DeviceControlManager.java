// Stand-in for the Huawei MDM SDK's DeviceControlManager (no vendor SDK here). Settings are kept
// in process memory; reboot and shutdown are only logged, as the host cannot do them; the root
// check looks for an su binary; a certificate is kept only when it parses.
package com.huawei.android.app.admin;

import android.content.ComponentName;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceControlManager {

    private static final String TAG = "HuaweiStandIn";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};
    /** Installed certificates by "keystore:alias". */
    private static final Map<String, byte[]> CERTIFICATES = new ConcurrentHashMap<>();
    private static volatile ComponentName defaultLauncher;
    private static volatile ComponentName silentAdmin;
    private static volatile boolean gpsOn;

    public boolean isRooted(ComponentName admin) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public void rebootDevice(ComponentName admin) {
        Log.w(TAG, "rebootDevice requested by " + admin + ": not done on this host");
    }

    public void shutdownDevice(ComponentName admin) {
        Log.w(TAG, "shutdownDevice requested by " + admin + ": not done on this host");
    }

    public void setDefaultLauncher(ComponentName admin, String packageName, String className) {
        defaultLauncher = new ComponentName(packageName, className);
    }

    public boolean clearDefaultLauncher(ComponentName admin) {
        defaultLauncher = null;
        return true;
    }

    public void setSilentActiveAdmin(ComponentName admin) {
        silentAdmin = admin;
    }

    public void turnOnGPS(ComponentName admin, boolean on) {
        gpsOn = on;
    }

    /**
     * Keeps the certificate when the bytes parse as a PKCS#12 store (with the password) or as
     * X.509 certificates (DER or PEM); the numeric type is the caller's and is not interpreted.
     */
    public boolean installCertificateWithType(ComponentName admin, int type, byte[] certBuffer, String alias,
                                              String password, int keystore, boolean requestAccess) {
        if (certBuffer == null || alias == null || !parses(certBuffer, password)) {
            return false;
        }
        CERTIFICATES.put(keystore + ":" + alias, certBuffer.clone());
        return true;
    }

    private static boolean parses(byte[] data, String password) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
            return true;
        } catch (Exception notPkcs12) {
            try {
                return !CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(data)).isEmpty();
            } catch (Exception notX509) {
                return false;
            }
        }
    }
}
