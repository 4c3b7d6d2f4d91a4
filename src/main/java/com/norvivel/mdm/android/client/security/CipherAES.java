package com.norvivel.mdm.android.client.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streaming AES/CBC without padding, for FileSystem.encryptFile/decryptFile: the caller feeds the
 * file in chunks (update) and pads the plain text itself to a multiple of 16 bytes.
 */
public class CipherAES {

    private final Cipher cipher;

    /**
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; key and iv are 16, 24 or 32 bytes
     *             of which the first 16 make the IV.
     */
    public CipherAES(byte[] key, byte[] iv, int mode) throws Exception {
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] vector = new byte[16];
        System.arraycopy(iv, 0, vector, 0, Math.min(16, iv.length));
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(vector));
    }

    /**
     * Never null; empty while less than one block is buffered.
     */
    public byte[] update(byte[] buffer, int length) {
        byte[] out = cipher.update(buffer, 0, length);
        return out == null ? new byte[0] : out;
    }

    public byte[] updateFinish() throws Exception {
        return cipher.doFinal();
    }
}
