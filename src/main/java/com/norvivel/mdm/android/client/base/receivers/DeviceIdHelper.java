/*
 * Derives device identifiers. md5 turns a string into lowercase hex, and hash keeps a 16-character
 * prefix of that hex. getSerial picks the first non-empty value from a chain of serial and
 * device-id sources.
 */
package com.norvivel.mdm.android.client.base.receivers;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdHelper {
    /**
     * Returns the 32-character hex MD5 of the string's bytes, or the initial empty string if the
     * MD5 algorithm is unavailable.
     */
    private static String md5(String message) {
        String digest = "";
        try {
            //Create MessageDigest object for MD5
            MessageDigest digester = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            digester.update(message.getBytes());

            //Converts message digest value in base 16 (hex)
            byte[] digestBytes = digester.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : digestBytes) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes "ff" and
                // not a negative value. A byte of 10 gives "a", and the loop pads it to "0a" so
                // every byte adds exactly two characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & b));
                while (h.length() < 2)
                    h.insert(0, "0");
                builder.append(h);
            }

            digest = builder.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    public static String hash(String deviceId) {

        // A null id gives an empty string. Otherwise only the first 16 of the 32 hex characters,
        // which is 64 bits of the digest, are kept.
        return deviceId == null ? "" : md5(deviceId).substring(0, 16).toLowerCase();
    }

    /**
     * Tries the MDMWrapper serial number first, then the Samsung SAFE serial for the application
     * context, then the device id. A source is consulted only while the value is still empty by
     * StringHelper.isEmpty.
     */
    public static String getSerial() {
        String serialNumber = MDMWrapper.getSerialNumber();
        if (StringHelper.isEmpty(serialNumber)) {
            serialNumber = SAFE.getSerialNumber(
                    ApplicationContext.getContext());
        }
        if (StringHelper.isEmpty(serialNumber)) {
            serialNumber = MDMWrapper.getDeviceId();
        }
        if (StringHelper.isEmpty(serialNumber)) {
            serialNumber = MDMWrapper.getDeviceId();
        }
        return serialNumber;
    }
}
