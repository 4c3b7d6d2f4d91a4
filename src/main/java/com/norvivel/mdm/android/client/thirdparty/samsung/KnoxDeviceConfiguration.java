/*
 * Builds a JSON summary of the certificates in the Knox keystore used for VPN and apps, as one
 * object holding a "certificates" array. buildSecurityPolicy reads the list through the
 * SecurityPolicy singleton and converts each entry with buildCertificate. It then marks each
 * converted entry as identity or CA from its X.509 extensions before adding it. An entry whose
 * conversion fails is dropped, and the rest of the result is still built.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class KnoxDeviceConfiguration {
    private static final String TAG = Constants.TAG_PREFFIX + "KNXD";

    public static JSONObject buildSecurityPolicy() throws Exception {
        final SecurityPolicy securityPolicy = SecurityPolicy.singleton();

        final JSONObject knox = new JSONObject();
        final JSONArray certificates = new JSONArray();

        final List<CertificateInfo> certificateList = securityPolicy.getCertificatesFromKeystore(SecurityPolicy.KEYSTORE_FOR_VPN_AND_APPS);

        // A null or empty list still gives an object with an empty "certificates" array.
        if (certificateList != null && certificateList.isEmpty() == false)
        {
            for(final CertificateInfo certificateInfo : certificateList)
            {
                final X509Certificate certificate = (X509Certificate)certificateInfo.getCertificate();

                final JSONObject element = buildCertificate(certificateInfo, certificate,  securityPolicy, true);

                // buildCertificate returns null when conversion threw, so that certificate is
                // skipped.
                if (element != null){
                    boolean is_ca = false;
                    try{
                        // Bit 5 of the key usage extension is keyCertSign; getKeyUsage returns
                        // null when the extension is absent, which leaves is_ca false.
                        final boolean[] key_usage = certificate.getKeyUsage();
                        if (key_usage != null){
                            is_ca = key_usage[5];
                        }
                    }catch (Throwable t){AppLog.w(TAG, t.getMessage());} // Unable to check key usage
                    // getBasicConstraints returns -1 unless the certificate is a CA, so this can
                    // set the flag even when the key usage bit is clear; e.g. keyUsage bit 5 false
                    // but a path length of 0 still gives isIdentity false.
                    if (certificate.getBasicConstraints() != -1){
                        is_ca = true;
                    }
                    // put replaces any isIdentity value the converter may have written, so this
                    // flag is the one callers see.
                    element.put("isIdentity", !is_ca);
                    certificates.put(element);
                }
            }

        }

        knox.put("certificates", certificates);

        return knox;
    }

    /**
     * Wraps CertificateHelper.toJson so that any Throwable is logged and turned into a null
     * result.
     */
    private static JSONObject buildCertificate(final CertificateInfo certificateInfo, final X509Certificate certificate, final SecurityPolicy securityPolicy, final boolean is_identity) {
        JSONObject json= null;
        try {
            json = CertificateHelper.toJson(securityPolicy, certificateInfo, certificate, is_identity);
        } catch (Throwable an_exception){AppLog.w(TAG, an_exception.getMessage(), an_exception);}
        return json;
    }


}
