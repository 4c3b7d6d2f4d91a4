package com.norvivel.mdm.android.client.security.pinning;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PinningHelper {

    /**
     * Opens an HTTPS connection that trusts only the given certificate (PEM text): the server's
     * chain must end in it. As in HTTPPostConnection.build, a non-HTTPS URL fails on the cast.
     */
    public static HttpURLConnection getPinnedHttpsURLConnection(URL url, String certificate)
            throws CertificateException, KeyStoreException, IOException {
        Certificate pinned = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certificate.getBytes(StandardCharsets.US_ASCII)));
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            trusted.load(null, null);
            trusted.setCertificateEntry("pinned", pinned);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(context.getSocketFactory());
            return conn;
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Cannot pin the certificate: " + e.getMessage(), e);
        }
    }
}
