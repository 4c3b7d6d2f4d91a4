/*
 * Turns an enrollment code into a lookup URL, fetches it through a JsonTask and then handles the
 * response. A valid "payload" string goes to the activity for QR-origin provisioning. A null or
 * unparsable response shows a failure toast and provisions with null. The URL's file name is the
 * lowercase hex SHA-1 of the code wrapped between two fixed strings, built by sha1Hash and
 * bytesToHex.
 */
package com.norvivel.mdm.android.client.enroll;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.EnrollmentActivity;
import com.norvivel.mdm.android.client.ui.PayloadValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class EnrollHelper {

    /**
     * Indexed by a 4-bit value from 0 to 15, so each byte becomes exactly two uppercase digits.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Returns null when the runtime has no SHA-1 provider; otherwise a 40-character string,
     * because a SHA-1 digest is 20 bytes.
     */
    public static String sha1Hash(String toHash) {
        String hash = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes(StandardCharsets.UTF_8);
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = bytesToHex( bytes );
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
        return hash;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ )
        {
            // Masking drops the sign before shifting: byte -89 becomes 167, giving
            // hexArray[10]='A' and hexArray[7]='7', so "A7". Without the mask the int would be
            // negative and the shifted index far out of range.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String( hexChars );
    }

    public static void start(EnrollmentActivity activity, String enrollCode) {
        // The uppercase hex from bytesToHex is lowered here, so the requested file name is all
        // lowercase.
        new JsonTask(activity).execute( "https://enrollment.example/" + sha1Hash("dateservice" + enrollCode + "System.out.println").toLowerCase() + ".json" );
    }

    /**
     * A null result and any failure while parsing, such as malformed JSON or a missing "payload"
     * key, take the same path: failure toast, then provision with null. A payload that fails
     * validation is not provisioned and gets no toast from this method.
     */
    public static void onResult(EnrollmentActivity activity, String result) {
        if (result == null) {
            try {
                invalid(activity);
                activity.provision(null, ActivationPayload.Origin.QR);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject json = new JSONObject(result);
                String payload = json.getString("payload");
                if (PayloadValidator.valid(activity, payload, ActivationPayload.Origin.QR)) {
                    activity.provision( payload, ActivationPayload.Origin.QR );
                }
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    invalid(activity);
                    activity.provision(null, ActivationPayload.Origin.QR);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void invalid(EnrollmentActivity activity) {
        AppToast.makeText(34, activity, activity.getString(R.string.aplhanumeric_enrollment_failed));
    }
}
