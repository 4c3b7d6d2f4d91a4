package com.norvivel.mdm.android.client.security;

import android.util.Base64;

// Reversible XOR and Base64 obfuscation, applied REPS times.
class SecurityHelper {
    private static final String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * The key used is target followed by source, a 72-byte string.
     */
    private static final String target = "Q9A8ZWS7XEDC6RFVT5GBY4HNU3J2MI1KO0LP";
    private final static int REPS = 11;

    /**
     * Bytes come from the platform default charset, and NO_WRAP keeps the Base64 output on a
     * single line.
     */
    private static String encode(String value, String thecypher) {
        byte[] data = value.getBytes();
        byte[] cipher = thecypher.getBytes();
        byte[] encryptedData = xorWithKey(data, cipher);
        return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
    }

    /**
     * Because XOR with the same key restores the original bytes, this undoes encode after Base64
     * decoding.
     */
    private static String decode(String value, String thecypher) {
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        byte[] cipher = thecypher.getBytes();
        byte[] decryptedData = xorWithKey(data, cipher);
        return new String(decryptedData);
    }


    /**
     * The key repeats by index; with the 72-byte key, index 72 uses key[0]. An empty key would
     * fail with division by zero.
     */
    private static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ key[i % key.length]);
        }
        return out;
    }

    private static String obfuscate(String value) {
        return encode(value, target+source);
    }

    private static String unobfuscate(String value) {
        return decode(value, target+source);
    }

    public static String unobfuscateManyTimes(String source){
        String result = source;
        for (int i = 0; i < REPS; i++) {
            result = unobfuscate(result);
        }
        return result;
    }
    /**
     * Each round expands the text by about 4/3, so 11 rounds grow it about 23.7 times, since
     * (4/3)^11 is about 23.68.
     */
    public static String obfuscateManyTimes(String source) {
        String result = source;
        for (int i = 0; i < REPS; i++) {
            result = obfuscate(result);
        }
        return result;
    }
}
