/*
 * Opens HTTPS connections pinned to one certificate. build gets the certificate text through
 * getCertificate, which reads it from encrypted shared storage under the Security2 name. When it
 * is absent there, getCertificate loads the bundled security raw resource, Base64-decodes and
 * decrypts it, and stores the result. PinningHelper then creates the connection for the URL with
 * that certificate.
 */
package com.norvivel.mdm.android.client.base.web;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.security.pinning.EncryptionTools;
import com.norvivel.mdm.android.client.security.pinning.PinningHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

class PinnedCertificateHelper {
    private static final String TAG = Constants.TAG_PREFFIX +"PCH";

    /**
     * Returns null if the resource cannot be read or decrypted; nothing is stored then, so the
     * next call tries the resource again.
     */
    private static String getCertificate(ThreadSafeEncryptedNoSQLStorage storage, String name){
        // if the certificate is not stored yet, it is read from the bundled resource and stored.
        String firstCertificate = storage.getString(name,null);

        if ( firstCertificate == null ){
            try (InputStream is = ApplicationContext.getContext().getResources().openRawResource(R.raw.security)) {
                // available() is taken as the whole resource length; a shorter read is only logged
                // and the buffer is used as is.
                int size = is.available();

                // Read the entire asset into a local byte buffer.
                byte[] buffer = new byte[size];
                int readBytes = is.read(buffer);
                if( readBytes != size){
                    AppLog.w(TAG,"not all the bytes were read");
                }
                String temp=new String(buffer);
                firstCertificate=new String(EncryptionTools.decrypt(Base64.decode(temp)));
            } catch (Exception e) {
                AppLog.e(TAG,e.getMessage(),e);
            }
            if ( firstCertificate != null) {
                storage.setString(name,firstCertificate);
            }
        }

        return firstCertificate;

    } // getCertificate

    public static HttpURLConnection build(URL url) throws CertificateException, KeyStoreException, IOException {
        AppLog.d(TAG,"Using certificate pinning");

        ThreadSafeEncryptedNoSQLStorage storage= ThreadSafeEncryptedNoSQLStorage.getInstance();
        String firstCertificate= getCertificate(storage,SharedStorageUID.Names.Security2.toString());

        // A missing certificate throws CertificateException instead of opening an unpinned
        // connection.
        if (firstCertificate != null)
            {
                AppLog.d(TAG,"Using pinning certificate with "+ firstCertificate);
                return PinningHelper.getPinnedHttpsURLConnection(url, firstCertificate);
            }else{
                throw new CertificateException("Invalid pinning certificate: empty");
            }

    } // build

} // PinnedCertificateHelper
