/*
 * Removes certificates by alias from two Knox keystores by listing each keystore through
 * SecurityPolicy and deleting every entry whose alias matches.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;

import java.util.List;

class KnoxCertificateHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "KCH" ;

    /**
     * Returns true whether or not anything matched. Alias matching is case-insensitive, and a null
     * or empty list skips that keystore.
     */
    public static boolean removeCertificate(CallSecurityPolicy aPolicy, String aAlias, SecurityPolicy aSecurityPolicy){
        // removes every certificate with the given alias from keystores 4 and 1
        int[] keystores = new int[]{4,1};
        for(int keystore: keystores){
            AppLog.i(TAG, "Keystore:" + keystore);
            List<CertificateInfo> certificates = aSecurityPolicy.getCertificatesFromKeystore(keystore);
            if(certificates != null && !certificates.isEmpty()) {
                for(CertificateInfo certificate : certificates) {
                    // Every match is deleted, so duplicate aliases within a keystore are all
                    // removed.
                    if(StringHelper.equalsIgnoreCase(aAlias, certificate.getAlias())) {
                        AppLog.i(TAG, "found");
                        aSecurityPolicy.deleteCertificateFromKeystore(certificate, keystore);
                    }
                }
            }
        }
        return true;
    }
}
