package com.norvivel.mdm.android.client.security.pinning;

import java.security.GeneralSecurityException;

/**
 * Decryption of the bundled pinning certificate (R.raw.security). That resource is kept hidden
 * from a reader, so it is not decoded here: decrypt always fails, and PinnedCertificateHelper
 * then reports "Invalid pinning certificate".
 */
public class EncryptionTools {

    public static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("The bundled pinning certificate cannot be decrypted");
    }
}
