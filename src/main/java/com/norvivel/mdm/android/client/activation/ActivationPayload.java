/*
 * Parses and carries an activation string of the form "<Origin>:<comma-separated fields>". parse
 * and parseKme first try the text as a prefixed plain payload; if no known prefix matches, they
 * Base64-decode it and prefix DeviceOwner or KME_DO respectively before parsing again. The
 * constructor maps fixed field positions to PIN, address, page, port, password, activation id,
 * flags, code and an optional extra, and serialize rebuilds the prefixed form that parse accepts.
 */
package com.norvivel.mdm.android.client.activation;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.StringTools;

import java.io.Serializable;
import java.util.ArrayList;

public class ActivationPayload implements Serializable {

    private static final long serialVersionUID = -7789330345291698052L;
    private static final String TAG = Constants.TAG_PREFFIX + "ACPL";
    private final Origin origin;
    private final String flags;
    private final String pin;
    private final String password;
    private final String page;
    private final String port;
    private final String web;

    /*
        #0=PIN,
        #1=webAddress,
        #2=PAGE
        #3=PORT,
        #4=password
        #6=ActivationID,
        #7=FLAGS
        #8=CODE
        #10=EXTRA
     */
    private final String code;
    /**
     * Payload text without the origin prefix; serialize prepends the origin, so setData changes
     * what gets stored but not the fields already parsed.
     */
    private String data;
    private String verifiedPhoneNumber;
    private String activationId;
    private String extra;
    /**
     * Starts false; while it is false, ActivationLogic.evolve sends any PIN other than "1234" to
     * confirmation.
     */
    private boolean pinConfirmed;

    public ActivationPayload(String payload, Origin origin) throws Exception {

        this.origin = origin;

        this.data = payload;

        ArrayList<String> values = StringTools.split(payload, ',', 15);

        // Indices 0 to 8 are required, 5 and 9 are never read and 10 is optional; e.g.
        // "1234,host,page,443,pw,,ID7,F,C" has nine fields, so it passes with extra left null.
        if (values.size() < 9)
            throw new Exception("invalid payload");

        pin = values.get(0);

        // 6
        activationId = values.get(6).trim();

        //7
        flags = values.get(7);

        // 10
        if (values.size() > 10) {
            extra = values.get(10);
        }

        // For the SMS origin, field 6 holds the verified phone number, so the value moves there
        // and activationId becomes null.
        if (origin == Origin.SMS) {
            this.verifiedPhoneNumber = activationId;
            activationId = null;
        }

        web = values.get(1);
        page = values.get(2);
        port = values.get(3);

        password = values.get(4);
        code = values.get(8);
    }

    public static ActivationPayload parseKme(String payload) {

        if (payload == null)
            return null;

        try {
            AppLog.i(TAG, "parse:" + payload.length());

            // A prefixed plain payload wins; only when no prefix matches is the whole text treated
            // as Base64.
            ActivationPayload plainPayload = parseValid(payload);

            if (plainPayload != null)
                return plainPayload;

            // The added KME_DO prefix does not match the earlier "KME:" check, so parseValid
            // reaches the KME_DO branch; bad Base64 or too few fields throw and end in null.
            ActivationPayload encryptedPayload = parseValid(
                    Origin.KME_DO + ":" + new String(Base64.decode(payload))
            );

            if (encryptedPayload != null)
                return encryptedPayload;

            AppLog.w(TAG, "Invalid payload");

        } catch (Throwable e) {
            // Any Throwable, including a constructor rejection, is logged to both AppLog and Log,
            // and the method returns null.
            AppLog.e(TAG, e.getMessage(), e);
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    public static ActivationPayload parse(String payload) {

        if (payload == null)
            return null;

        try {
            AppLog.i(TAG, "parse:" + payload.length());

            ActivationPayload plainPayload = parseValid(payload);

            if (plainPayload != null)
                return plainPayload;

            // Same fallback as parseKme, but the decoded text is tagged DeviceOwner.
            ActivationPayload encryptedPayload = parseValid(
                    Origin.DeviceOwner + ":" + new String(Base64.decode(payload))
            );

            if (encryptedPayload != null)
                return encryptedPayload;

            AppLog.w(TAG, "Invalid payload");

        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Checks each Origin prefix together with its colon and builds the payload from the text after
     * it, e.g. "QR:1234,..." gives Origin QR with data "1234,..."; returns null when none matches.
     */
    private static ActivationPayload parseValid(String payload) throws Exception {


            if (payload.startsWith(Origin.AFW + ":"))
                return new ActivationPayload(payload.substring(Origin.AFW.toString().length() + 1), Origin.AFW);

            if (payload.startsWith(Origin.ZeroTouch + ":"))
                return new ActivationPayload(payload.substring(Origin.ZeroTouch.toString().length() + 1), Origin.ZeroTouch);

            if (payload.startsWith(Origin.DeviceOwner + ":"))
                return new ActivationPayload(payload.substring(Origin.DeviceOwner.toString().length() + 1), Origin.DeviceOwner);

            if (payload.startsWith(Origin.QR + ":"))
                return new ActivationPayload(payload.substring(Origin.QR.toString().length() + 1), Origin.QR);

            if (payload.startsWith(Origin.SMS + ":"))
                return new ActivationPayload(payload.substring(Origin.SMS.toString().length() + 1), Origin.SMS);

            if (payload.startsWith(Origin.KME + ":"))
                return new ActivationPayload(payload.substring(Origin.KME.toString().length() + 1), Origin.KME);

            if (payload.startsWith(Origin.KME_DO + ":"))
                return new ActivationPayload(payload.substring(Origin.KME_DO.toString().length() + 1), Origin.KME_DO);

        return null;
    }

    public String getFlags() {
        return flags;
    }

    public String getWeb() {
        return web;
    }

    public String getPage() {
        return page;
    }

    public String getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public String getVerifiedPhoneNumber() {
        return verifiedPhoneNumber;
    }

    public Origin getOrigin() {
        return origin;
    }

    /**
     * Produces the same "<Origin>:<data>" form that parseValid accepts, so a stored code can be
     * parsed back.
     */
    public String serialize() {
        return origin + ":" + data;
    }

    public String getCode() {
        return code;
    }


    public String getPin() {
        return pin;
    }

    public String getActivationId() {
        return activationId;
    }

    public void setActivationId(String activationId) {
        this.activationId = activationId;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isPinConfirmed() {
        return pinConfirmed;
    }

    public void setPinConfirmed(boolean pinConfirmed) {
        this.pinConfirmed = pinConfirmed;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Constant names are written and matched verbatim as prefixes, so renaming one changes the
     * stored and accepted payload format.
     */
    public enum Origin {
        SMS,
        QR,
        AFW,
        KME,
        DeviceOwner,
        KME_DO,
        ZeroTouch,
    }
}
