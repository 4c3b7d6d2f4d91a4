package com.norvivel.mdm.android.client.base.tools;

import java.io.IOException;

/**
 * Base64 as the server speaks it: decoding accepts line breaks, encoding writes one line.
 */
public class Base64 {

    /**
     * Text that is not Base64 throws IOException.
     */
    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static byte[] decode(byte[] b) {
        return android.util.Base64.decode(b, android.util.Base64.DEFAULT);
    }

    public static String encodeBytes(byte[] b) {
        return android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
    }
}
