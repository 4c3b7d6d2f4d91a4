/*
 * Keeps a single certificate pin in encrypted storage under the CertificatePin key. processValue
 * compares each incoming value with the stored one and then clears, replaces or keeps it. Values
 * come from outside this code, and the helper only changes storage.
 */
package com.norvivel.mdm.android.client.main.pinning;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

public class CertificatePinningHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "CAPIN";


    /**
     * A null value and the pin already stored are ignored. "@" removes the stored pin, and any other
     * value replaces it.
     */
    public static void processValue(String value) {
        if (value == null) {
            return;
        }

        Object v = null;

        ThreadSafeEncryptedNoSQLStorage singleInstance = ThreadSafeEncryptedNoSQLStorage.getInstance();

        String key = Constants.Keys.CertificatePin.toString();
        v = singleInstance.getString(key, null);
        // Comparing against the stored pin first avoids rewriting and re-logging an unchanged
        // value.
        if (value.equals(v)) {
            return;
        }
        // The "@" check runs only after the equality test, so an already stored "@" would be kept
        // rather than removed.
        if (value.equalsIgnoreCase("@")) {
            singleInstance.remove(key);
        } else {
            singleInstance.setString(key, value);
            AppLog.d(TAG, "Storing Certificate Pin [" + value +"]");
        }
    }

}
