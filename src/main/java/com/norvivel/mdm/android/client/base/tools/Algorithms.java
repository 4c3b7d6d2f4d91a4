/*
 * Static helpers for bytes and text: an MD5 digest as lowercase hex, UTF-8 encoding of a string,
 * and a bounded hex dump of a byte array for log output.
 */
package com.norvivel.mdm.android.client.base.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Algorithms {
 
    public static String generateHashMD5(byte[] data) throws Exception {
        return generateHashMD5(data, data.length);
    }

    /**
     * Hashes only the first len bytes. Each digest byte is masked to 0..255 and padded to two hex
     * digits, so 0x05 becomes "05" and the result is always 32 characters.
     */
    public static String generateHashMD5(byte[] data, int len) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(data, 0, len);
        byte[] messageDigest = md.digest();

        StringBuilder s = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            int intDigest = aMessageDigest & 0xFF;
            if (intDigest < 0x10) {
                s.append("0");
            }
            s.append(Integer.toHexString(intDigest));
        }
        return s.toString();
    }

    public static byte[] ConvertToUTF8(final String string) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);
        writer.write(string);
        // Flush so that buffered encoded bytes reach outStream before it is read.
        writer.flush();
        writer.close();
        return outStream.toByteArray();
    }

    public static String toHexArray(byte[] bytes, int max) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        int i = 0;
        if (bytes != null) {
            for (; i < max && i < bytes.length; i++) {
                // toHexString sign-extends negative bytes, so 0x80 gives "ffffff80"; keeping the
                // last two characters of the zero-prefixed text yields "80", and 0x0A yields "0A".
                String str = "0000" + Integer.toHexString(bytes[i]);
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(upperCase(str.substring(str.length() - 2)));
            }
            // Truncation marker: max 1 over {0x0A,0x80} gives "{0A...}(2)Bytes", and a null array
            // gives "{null}(0)Bytes".
            if (i < bytes.length) {
                sb.append("...");
            }
        } else {
            sb.append("null");
        }
        sb.append("}(").append(bytes != null ? bytes.length : 0).append(")Bytes");
        return sb.toString();
    }

    public static String upperCase(final String s) {
        return s.toUpperCase();
    }

    public static String toLowerCase(final String s) {
        return s.toLowerCase();
    }
}
