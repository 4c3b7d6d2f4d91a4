/*
 * Static helpers that describe an X.509 certificate as JSON and keep CA certificates in encrypted
 * storage. toJson adds certificate fields on top of what SafeCompatibilityLayer writes from the
 * Knox CertificateInfo: type, GMT validity dates, subject and issuer with their CN values, and a
 * SHA-1 thumbprint built by getThumbPrint and hexify. storeCA and loadCA share the key prefix
 * ca_cert. followed by the given string.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CertificateHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "CH";

    /**
     * Splits the DN on commas and returns the trimmed text after the first = of the first part
     * containing att, or an empty string when no part does; e.g. "CN=Root, O=Org" with "CN=" gives
     * "Root". A value that itself holds a comma is cut at that comma.
     */
    public static String getValByAttributeTypeFromDN(String s, String att) {
        String[] s1 = s.split(",");
        for (String a : s1) {
            if (a.contains(att)) {
                String val = a.trim().split("=", -1)[1];
                if (val != null)
                    return val.trim();
            }
        }
        return "";
    }

    /**
     * SHA-1 over the DER encoding gives 20 bytes, returned as 40 lowercase hex characters.
     */
    public static String getThumbPrint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {

        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(cert.getEncoded());
        byte[] hash = digest.digest();
        return hexify(hash);
    }

    private static String hexify(byte[] bytes) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // High nibble first, so byte 0xA5 becomes "a5"; masking before the shift keeps the
            // sign extension of negative bytes out of the array index.
            buf.append(hexDigits[(aByte & 0xf0) >> 4]);
            buf.append(hexDigits[aByte & 0x0f]);
        }
        return buf.toString();
    }

    public static JSONObject toJson(SecurityPolicy p, CertificateInfo cInfo, X509Certificate cert, boolean isTrusted) {
        JSONObject r = new JSONObject();

        try {
	    SafeCompatibilityLayer.certificateToJson(r, cInfo, p, isTrusted);
            r.put("type", cert.getType());
            // GMT and a US locale keep the date text independent of the device's time zone and
            // language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long v = cert.getNotAfter().getTime();
            r.put("validTo", format.format(new Date(v)));
            long f = cert.getNotBefore().getTime();
            r.put("validFrom", format.format(new Date(f)));

            if (cert.getSubjectDN() != null) {
                r.put("subject", cert.getSubjectDN().getName());
                r.put("subjectCN", getValByAttributeTypeFromDN(cert.getSubjectDN().getName(), "CN="));
            }

            if (cert.getIssuerDN() != null) {
                r.put("issuer", cert.getIssuerDN().getName());
                r.put("issuerCN", getValByAttributeTypeFromDN(cert.getIssuerDN().getName(), "CN="));
            }
            r.put("hash", getThumbPrint(cert));
        } catch (Throwable t) {
            // Any failure is logged and the partly filled object is still returned.
            AppLog.e(TAG, t.getMessage(), t);
        }
        return r;
    }

    public static void storeCA(String threadPrint, String pem) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString("ca_cert." + threadPrint, pem);
    }

    public static String loadCA(String threadPrint) {
        return ThreadSafeEncryptedNoSQLStorage.getInstance().getString("ca_cert." + threadPrint, null);
    }
}
