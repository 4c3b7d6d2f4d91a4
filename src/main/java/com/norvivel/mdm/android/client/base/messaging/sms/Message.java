/*
 * Recognizes MDM command SMS bodies by their prefix and parses them into fields on a JSON row.
 * findMessageType classifies a body, and successfulParsing stores that type and calls the matching
 * parser. Each parser adds trimmed_body, command_id and mdm_id and returns true; an unknown type
 * or any exception gives false. Normal commands must carry this device's IMEI after the header,
 * may be Base64 encoded, and are parsed here only when they fit in one part. isNormalMultipart
 * separately tags the pieces of a multi-part command with their index and count.
 */
package com.norvivel.mdm.android.client.base.messaging.sms;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.samsung.SafeCompatibilityLayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    private static final String TAG = Constants.TAG_PREFFIX + "Message";

    public static final int MESSAGE_TYPE_UNKNOWN = 0;
    public static final int MESSAGE_TYPE_LINK_ACTIVATION = 1;
    public static final int MESSAGE_TYPE_MULTIPART_NORMAL_SMS = 5;
    public static final int MESSAGE_TYPE_ADDITIONAL_INFO = 3;
    public static final int MESSAGE_TYPE_CONFIRM_MSISDN = 6;
    public static final int MESSAGE_TYPE_NORMAL_SMS = 4;

    public static final int MESSAGE_STATUS_NOT_MDM= 2;
    public static final int MESSAGE_STATUS_NOT_PROCESSED = 1;
    public static final int MESSAGE_STATUS_PROCESSED= 5;
    public static final int MESSAGE_STATUS_NOT_SUPPORTED = -5;
    public static final int MESSAGE_STATUS_INVALID_SESSION_KEY = -6;

    /**
     * A body shorter than 8 characters, or without 'M' as its third character, is rejected before
     * any prefix check. Every fixed prefix below has 'M' at index 2.
     */
    public static int findMessageType(String bodyText) {
        int t_UNKNOWN = MESSAGE_TYPE_UNKNOWN;
        if (null==bodyText || bodyText.length()<8 || bodyText.charAt(2)!='M') {
            return t_UNKNOWN;
        }
        else {
            if (bodyText.startsWith("MDM Client.")) {
                return MESSAGE_TYPE_LINK_ACTIVATION;

            }
            else if (bodyText.startsWith("MDM4 Client.")) {
                return MESSAGE_TYPE_LINK_ACTIVATION;
            }
            else if (bodyText.startsWith("//MDMP//")) {
                return MESSAGE_TYPE_CONFIRM_MSISDN;
            }
            else if (bodyText.startsWith("//MDMI//")) {
                return MESSAGE_TYPE_ADDITIONAL_INFO;
            }
            else if (bodyText.startsWith("//MDM//")) {
                return MESSAGE_TYPE_NORMAL_SMS;
            }
            else {
                if (bodyText.startsWith(SafeCompatibilityLayer.getSMSMessageHeader())) {
                    return MESSAGE_TYPE_NORMAL_SMS;
                }
                else {
                    return t_UNKNOWN;
                }
            }
        }
    }

    /**
     * The detected type is written into jInput before parsing, so the row keeps it even if parsing
     * fails. A missing "body" field throws a JSONException and gives false.
     */
    public static boolean successfulParsing(JSONObject jInput, String imei) {
        try {
            String bodyText = jInput.getString("body");
            int mType = Message.findMessageType(bodyText);
            jInput.put("type", mType);

            switch (mType) {
                case Message.MESSAGE_TYPE_LINK_ACTIVATION:
                    return parseLinkAndActivation(jInput, bodyText);
                case Message.MESSAGE_TYPE_NORMAL_SMS:
                    return parseNormalMessage(jInput, bodyText, imei);
                case Message.MESSAGE_TYPE_CONFIRM_MSISDN:
                    return parseConfirmPhoneNumber(jInput, bodyText);
                case Message.MESSAGE_TYPE_ADDITIONAL_INFO:
                    return parseAdditionalInformation(jInput, bodyText);
                default:
                    AppLog.w(TAG, "Unknown mesage type");
                    return false;
            }
        }
        catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage());
            return false;
        }
    }

    private static boolean parseAdditionalInformation(JSONObject myInput, String bodyText) throws JSONException {
        // Drops the fixed 8-character //MDMI// prefix and keeps the rest. These messages carry no
        // command or MDM id, so both are set to 0.
        myInput.put("trimmed_body", bodyText.substring(8));
        myInput.put("command_id", 0);
        myInput.put("mdm_id", 0);
        return true;
    }

    private static boolean parseConfirmPhoneNumber(JSONObject myInput, String bodyText) throws JSONException {
        // Handled the same way as additional information, but for the //MDMP// prefix.
        myInput.put("trimmed_body", bodyText.substring(8));
        myInput.put("command_id", 0);
        myInput.put("mdm_id", 0);
        return true;
    }

    private static boolean parseLinkAndActivation(JSONObject myInput, String bodyText) throws Exception {

        // 1. substring between (D) as base64
        int firstBracket = bodyText.indexOf('(');
        // The payload sits between the first '(' and the last ')'. If ')' comes before '(',
        // substring throws, and successfulParsing turns that into false.
        int lastBracket = bodyText.lastIndexOf(')');

        if (firstBracket < 0) {
            throw new Exception("Link & activation '(' symbol not found!");
        } else if (lastBracket <= 0) {
            throw new Exception("Link & activation ')' symbol is invalid = " + lastBracket);
        }

        String encodedJSON = bodyText.substring(firstBracket + 1, lastBracket);
        byte[] deCoded = Base64.decode(encodedJSON);
        // Decodes the bytes with the platform default charset.
        String asString = new String(deCoded);

        myInput.put("trimmed_body", asString);
        myInput.put("command_id", 0);
        myInput.put("mdm_id", 0);
        return true;
    }

    /**
     * For a body starting with "<#> ", removes that marker and everything from the last space on.
     * For example, "<#> //MDM//x/ TOKEN" becomes "//MDM//x/". The loop stops at index 1, so a
     * space at index 0 is never used as the cut point.
     */
    private static String clean(String input) {
        String output = input;
        if (output.startsWith("<#> ")) {
            // note the ending/token may vary.
            output = output.substring(4);
            for (int i=output.length()-1;i>0;i--) {
                if (output.charAt(i)==' ') {
                    output = output.substring(0, i).trim();
                    break;
                }
            }
        }

        // Keeps only the first word, up to a space, CR or LF, and then cuts it just after its last
        // '/'. For example, "//MDM//a/b/c/xyz tail" gives "//MDM//a/b/c/". A word with no '/' is
        // returned whole.
        try {
            StringBuilder input2 = new StringBuilder();
            for (int i = 0; i < output.length(); i++) {
                char charAt = output.charAt(i);
                if (charAt == '\r' || charAt == '\n' || charAt == ' ') {
                    break;
                }
                input2.append(charAt);
            }
            int endsAt = input2.toString().lastIndexOf('/');
            if (endsAt < 0)
                return input2.toString();

            return ((endsAt < input2.length() - 1) ? new StringBuilder(input2.substring(0, ++endsAt)) : input2).toString();
        }
        catch (Exception ex) {
            return output;
        }
    }

    private static boolean parseNormalMessage(JSONObject myInput, String bodyText, String imei)
            throws Exception {

        if (MDMWrapper.VERBOSE) AppLog.d(TAG,"parseNormalMessage(" + myInput.toString() + "," + bodyText + "," + imei + ")");

        // Rewrites the 8-character //MDM4// header to //MDM// so the rest is parsed as the normal
        // form.
        if (bodyText.startsWith("//MDM4//")) {
            bodyText = "//MDM//" + bodyText.substring(8);
        }

        final String cleaned = clean(bodyText);
        final String pref = "//MDM//" + "/" + imei + "/";
        final int BODYLENGTH = cleaned.length();

        // The body must start with "//MDM///" + IMEI + "/". A mismatch is tolerated only when
        // MDMDeviceInfo.wp12() is true, which skips the check, or when Release.VERBOSE is on,
        // which only logs it.
        if ((!cleaned.startsWith(pref)) && (!MDMDeviceInfo.wp12()))  {
            if (Release.VERBOSE) {
                AppLog.d(TAG, "IMEI does not match " + cleaned + " vs " + pref + " but this is a debug mode, so going on...");
            }
            else {
                MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_DAEMON, "IMEI does not match (" + pref + ")" + cleaned);
                return false;
            }
        }

        // Worked example with IMEI 123 and cleaned "//MDM///123/42/PAYLOAD/11/". pref has length
        // 12 and the next '/' is at 14, so mdmID is "42". The length is 26, so the count is the
        // character at 24, "1", and encodedData is substring(15, 22), "PAYLOAD". Non-numeric
        // fields throw, and the caller treats that as failure.
        int mdmID_end_index = cleaned.indexOf('/', pref.length() + 1);
        String mdmID = cleaned.substring(pref.length(), mdmID_end_index);
        int multipartCount = Integer.parseInt(cleaned.substring(BODYLENGTH - 2, BODYLENGTH - 1));
        String encodedData = cleaned.substring(mdmID_end_index + 1, BODYLENGTH - 4);

        if (multipartCount != 1) {
            // doesn't supported at this level.
            MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_DAEMON, "Multipart messages do not supported at this level:" + cleaned);
            return false;
        }

        // A trailing '/' marks the payload as Base64.
        if (cleaned.charAt(BODYLENGTH - 1) == '/') {
            // need to decode.
            encodedData = new String(Base64.decode(encodedData));
        }
        // The decoded payload has the form "<c>id|body", and the first character is skipped
        // whatever it is. For example, "|7|rest" gives command id 7 and trimmed_body "rest".
        int commandID_end_index = encodedData.indexOf('|', 1);
        String commandID = encodedData.substring(1, commandID_end_index);

        myInput.put("trimmed_body", encodedData.substring(commandID.length() + 2));
        myInput.put("command_id", Integer.parseInt(commandID));
        myInput.put("mdm_id", Integer.parseInt(mdmID));
        return true;
    }

    /**
     * Recognizes one piece of a multi-part normal command with the same header and layout as
     * parseNormalMessage. The tail "/<index><count>/" is read as single digits, so a command can
     * have at most 9 parts. For example, "//MDM///123/42/PART/23/" is part 2 of 3. Only a count
     * above 1 tags the row, keeping the payload still encoded, and returns true. There is no IMEI
     * bypass here, and any parse exception gives false.
     */
    public static boolean isNormalMultipart(JSONCursor row, String imei) {
        try {
            final String cleaned = clean(row.getString(SMSManager.CURSOR_COLUMN_BODY));
            final String pref = "//MDM//" + "/" + imei + "/";
            final int BODYLENGTH = cleaned.length();

            if (!cleaned.startsWith(pref))
                return false;

            int bodyType = findMessageType(cleaned);

            if (cleaned.endsWith("/") && (cleaned.charAt(cleaned.length() - 4) == '/')) {

                if (!(bodyType == Message.MESSAGE_TYPE_NORMAL_SMS))
                    return false;

                int mdmID_end_index = cleaned.indexOf('/', pref.length() + 1);
                String mdmID = cleaned.substring(pref.length(), mdmID_end_index);

                String encodedData = cleaned.substring(mdmID_end_index + 1, BODYLENGTH - 4);
                int multipartIndex = Integer.parseInt("" + cleaned.charAt(cleaned.length() - 3));
                int multipartCount = Integer.parseInt("" + cleaned.charAt(cleaned.length() - 2));

                if (multipartCount > 1) {
                    row.put("multipart_count", multipartCount);
                    row.put("multipart_index", multipartIndex);
                    row.put("trimmed_body", encodedData);
                    row.put("mdm_id", Integer.parseInt(mdmID));
                    row.put("type", Message.MESSAGE_TYPE_MULTIPART_NORMAL_SMS);
                    return true;
                }
            }
            return false;
        }
        catch (Exception ex) { return false; }
    }
}
