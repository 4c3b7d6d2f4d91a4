/*
 * Represents one server command addressed to a named function, holding its JSON parameters and
 * building the reply sent back. A subclass passes in the payload, the reply object whose "ref" key
 * becomes the reference, the function name and the parameters. Its execute then picks a branch
 * with is(), reads arguments through the getS/getI-style helpers, and records the outcome with
 * setSuccess, setFailure or the must* checks. buildResult reads the state that execute left
 * behind, logs and audits it, and writes value, status, errorCode and message into the reply
 * object. Failures also set an error code on the Payload, which keeps its first nonzero code
 * unless a caller overwrites it.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.helpers.ExceptionHelper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for commands; its own execute only logs a warning, so subclasses override it and dispatch
 * on the function name.
 */
public class Call {
    protected static final String TAG = Constants.TAG_PREFFIX + "CALL";
    /**
     * Compared case-insensitively by is and isFunction, and used as the last segment of the log
     * prefix in buildResult.
     */
    protected String function;
    /**
     * Reply object supplied by the caller; buildResult adds keys to this same instance and returns
     * it, so the caller's reference sees the changes.
     */
    private final JSONObject result;
    /**
     * Read from the reply's "ref" key; optString yields an empty string when the key is missing,
     * so it is never null.
     */
    private final String reference;
    /**
     * Starts unset; buildResult logs unset as ERROR yet writes success into the reply, so a call
     * that records nothing still reports success there.
     */
    private Status status = Status.unset;
    private String value;
    private JSONObject parameters;
    /**
     * Null until setFailure runs; buildResult leaves the errorCode key out of the reply while it
     * is null.
     */
    private Integer errorCode;
    private String message;
    private Payload payload;

    public Call(Payload payload, JSONObject object, String function, JSONObject parameters) {
        this.result = object;
        setFunction(function);
        setParameters(parameters);

        // object must be non-null here, since optString is called on it directly.
        reference = object.optString("ref");

        setPayload(payload);
    }

    /**
     * Splits on every comma without trimming, so "a, b" gives ["a", " b"]; as with String.split,
     * trailing empty pieces are dropped, and raw must be non-null.
     */
    public static ArrayList<String> getComaArray(final String raw) {
        ArrayList<String> result = new ArrayList<String>();
        String[] arr = raw.split(",");

        for (int i = 0; i < arr.length; i++) {
            result.add(arr[i]);
        }
        return result;
    }

    public JSONObject getResult() {
        return this.result;
    }

    /**
     * Marks the call failed with NoSuchMethodError, which translateErrorCode maps to 410018, and
     * returns this for chaining.
     */
    public Call fail() {
        setFailure(ErrorTag.NoSuchMethodError, null);

        return this;
    }

    /**
     * Joins with ';' and no trailing separator: {"a","b","c"} gives "a;b;c" and an empty array
     * gives "". 8192 is only the starting capacity of the builder.
     */
    protected String concatArray(String[] array) {
        StringBuilder sb = new StringBuilder(8192);

        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * On false, setFailure stores 410010 as this call's errorCode and, if the payload has no code
     * yet, on the payload too. The next line then overwrites the payload's code with the
     * unspecified-error code in every case, while the call keeps 410010.
     */
    public boolean mustBeTrue(boolean expression) {
        if (expression) {
            this.setSuccess(null);
        } else {
            this.setFailure(ErrorTag.ExpectingTrue);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
        }
        return expression;
    }

    /**
     * Same check as mustBeTrue, but returns this so callers can chain it into a return statement.
     */
    public Call must(boolean expression) {
        if (expression) {
            this.setSuccess(null);
        } else {
            this.setFailure(ErrorTag.ExpectingTrue);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
        }
        return this;
    }

    /**
     * Treats a positive number as a created id: 42 yields success with value "id:42", while 0 or a
     * negative number fails with code 410009 on the call.
     */
    protected boolean mustBePositive(long expression) {
        if (expression > 0) {
            this.setSuccess("id:" + expression);
            return true;
        } else {
            this.setFailure(ErrorTag.ExpectingPositiveReturn);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
            return false;
        }
    }

    /**
     * Only 0 passes, giving value "id:0"; any other number fails under the ExpectingPositiveReturn
     * tag, code 410009.
     */
    public void mustBeZero(int expression) {
        if (expression == 0) {
            this.setSuccess("id:" + expression);
        } else {
            this.setFailure(ErrorTag.ExpectingPositiveReturn);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
        }
    }

    /**
     * Accepts 0 as well as positive numbers, so 0 yields "id:0" while -1 fails.
     */
    protected void mustBeNonNegative(long expression) {
        if (expression >= 0) {
            this.setSuccess("id:" + expression);
        } else {
            this.setFailure(ErrorTag.ExpectingPositiveReturn);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
        }
    }


    /**
     * List form of the array join above, with the same ';' separator and the same empty-input
     * result.
     */
    protected String concatArray(List<String> array) {
        StringBuilder sb = new StringBuilder(8192);

        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(array.get(i));
        }
        return sb.toString();
    }

    /**
     * The pipe is escaped because split takes a regular expression, where a bare | matches the
     * empty string and would split between every character. "a|b" gives [a, b], null gives null,
     * and "" gives a list holding one empty string.
     */
    protected ArrayList<String> getArray(String param) {
        if (param == null) {
            return null;
        }

        ArrayList<String> result = new ArrayList<String>();
        String[] arr = param.split("\\|");

        for (int i = 0; i < arr.length; i++) {
            result.add(arr[i]);
        }
        return result;
    }

    /**
     * Array form of getArray without its null check, so a null param throws NullPointerException.
     */
    public String[] getSimpleArray(String param) {
        return param.split("\\|");
    }


    public Context getContext() {
        return getPayload().getContext();
    }

    /**
     * Convenience form with no details that returns this for chaining.
     */
    public Call setFailure(ErrorTag tag) {
        this.setFailure(tag, null);
        return this;
    }

    /**
     * Records the failure in three places: this call's status and errorCode, the payload's error
     * code, and the message.
     */
    public void setFailure(ErrorTag tag, String details) {
        this.setStatus(Status.failure);

        this.errorCode = this.translateErrorCode(tag);
        // Fills the payload's code only while it is still 0. After a NotFound failure has stored
        // 410020, a later Timeout failure leaves the payload at 410020, while this call's
        // errorCode becomes 410025.
        if (this.getPayload().getErrorCode() == 0) {
            this.getPayload().setErrorCode(this.errorCode);
        }
        this.setMessage("");
        // The message defaults to the tag's name, such as "NotFound", and is replaced by details
        // when they are given.
        this.setMessage(tag.toString());
        if (details != null) {
            this.setMessage(details);
        }
    }

    protected void notFound() {
        this.setFailure(ErrorTag.NotFound);
    }

    /**
     * A null argument leaves the value unchanged but still marks success; otherwise the value
     * becomes "true" or "false".
     */
    protected void returnBoolean(Boolean b) {
        if (b != null) {
            this.setValue(b.toString());
        }
        this.setStatus(Status.success);
    }

    /**
     * Stores the number as text, so 7 becomes "7"; setValue already marks success.
     */
    protected void returnLong(long id) {
        this.setValue(Long.toString(id));
        this.setStatus(Status.success);
    }

    /**
     * A null value keeps whatever value was stored before, so a later setSuccess(null) does not
     * erase an earlier result.
     */
    public Call setSuccess(String value) {
        this.setStatus(Status.success);
        if (value != null) this.value = value;

        return this;
    }

    /**
     * Returns null when the key is absent or does not hold an array. Each element is converted
     * with toString, so numbers and nested objects come back as their JSON text. If reading an
     * element throws, the loop stops and returns the elements collected so far.
     */
    public List<String> getStringArray(String n) {
        JSONArray array = getParameters().optJSONArray(n);
        if (array == null) return null;

        List<String> result = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            try {
                result.add(array.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return result;
    }

    /**
     * optInt returns 0 for a missing or non-numeric value and converts a numeric string such as
     * "5" to 5. The catch also turns a null parameters object into 0.
     */
    public int getI(String n) {
        try {
            return getParameters().optInt(n);
        } catch (Exception e) {
        }
        return 0;

    }

    /**
     * A missing key gives NaN from optDouble, not 0; this method returns 0 only when the lookup
     * throws, for example when parameters is null.
     */
    protected double getD(String n) {
        try {
            return getParameters().optDouble(n);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Same defaults as getI, but for long values.
     */
    protected long getL(String n) {
        try {
            return getParameters().optLong(n);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * optBoolean accepts true or the string "true" in any letter case; anything else, or a missing
     * key, gives false.
     */
    public boolean getB(String n) {
        try {
            return getParameters().optBoolean(n);
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Identical to has; both require parameters to be non-null because nothing is caught.
     */
    public boolean contains(String n) {
        return getParameters().has(n);
    }

    /**
     * The literal text "NULL" is read as null, whether it is the key or the stored value. A
     * missing key yields the empty string from optString rather than null; optS tells a missing
     * key apart from an empty value.
     */
    public String getS(String n) {

        if (n.equals("NULL")) {
            return null;
        }

        String value = getParameters().optString(n);

        if (value.equals("NULL")) {
            return null;
        }

        return value;
    }

    public boolean has(String n) {
        return getParameters().has(n);
    }

    /**
     * Returns null for a missing key and the value's text otherwise, so a stored empty string
     * stays "". Unlike getS, it gives "NULL" no special meaning and swallows a null parameters
     * object.
     */
    protected String optS(String name) {
        String result = null;
        try {
            if (this.getParameters().has(name)) {
                result = getParameters().optString(name);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Default for calls with no handler: it only logs and leaves status unset, which buildResult
     * later writes out as success.
     */
    public Call execute() throws Exception {
        AppLog.w(TAG, "not implemented");
        return this;
    }

    /**
     * Both comparisons ignore case, so "Enable" matches "enable".
     */
    protected boolean isFunction(String f) {
        return this.getFunction().equalsIgnoreCase(f);
    }

    public boolean is(String f) {
        return this.getFunction().equalsIgnoreCase(f);
    }

    protected String getFunction() {
        return function;
    }

    private void setFunction(String function) {
        this.function = function;
    }

    public Payload getPayload() {
        return payload;
    }

    private void setPayload(Payload payload) {
        this.payload = payload;
    }

    /**
     * Logs, audits and fills the reply. It reads status, value, errorCode and message, so it must
     * run after execute has recorded its outcome.
     */
    public JSONObject buildResult() {
        String call = "ERROR";

        if (this.getStatus() != null) {
            // unset and a null status both give the ERROR prefix, and the default label shares
            // that branch.
            switch (this.getStatus()) {
                case success:
                    call = "OK";
                    break;
                case failure:
                    call = "FAIL";
                    break;
                default:
                case unset:
                    call = "ERROR";
                    break;
            }
        } else {
            call = "ERROR";
        }

        // Produces a prefix such as "FAIL <payload name>.<current package>.<function>".
        call = call + " " + this.getPayload().getName() +
                "." + getPayload().getCurrentPackage() +
                "." + getFunction();

        String subCall =
                " => { value:" + this.getValue() +
                        " status:" + this.getStatus() +
                        " errorCode:" + this.errorCode +
                        " message:" + this.message +
                        "} with ref [" + this.getReference() + "]";

        // The parameters go only into the app log; the audit entry below gets the prefix and the
        // outcome without them.
        AppLog.i(TAG, call + ((this.parameters != null) ? this.parameters.toString() : "") + subCall);


        AuditLogPolicy.push(
                AuditLogPolicy.EventType.ServerCommand,
                AuditLogPolicy.Level.Info,
                call + subCall
        );

        try {
            // A null or empty value is left out of the reply.
            if (this.getValue() != null && !this.getValue().isEmpty()) {
                result.put("value", this.getValue());
            }
            // Converted after logging, so the log shows ERROR and unset while the reply says
            // success.
            if (this.getStatus() == Status.unset) {
                this.setStatus(Status.success);
            }

            result.put("status", this.getStatus());

            if (this.errorCode != null) {
                result.put("errorCode", errorCode);
            }
            if (this.message != null) {
                result.put("message", message);
            }
        } catch (Exception e) {
            // A JSON error is recorded, and the partly filled reply is still returned.
            ExceptionHelper.forTheRecord(e);
        }

        return result;

    }


    private Status getStatus() {
        return status;
    }

    protected void setStatus(Status status) {
        this.status = status;
    }

    private String getValue() {
        return value;
    }

    /**
     * Storing a value always marks the call as successful.
     */
    private void setValue(String value) {
        this.setStatus(Status.success);
        this.value = value;
    }

    /**
     * Maps each tag to a numeric code; for example, NotFound gives 410020. BadRequest uses the
     * shared MDMErrorCodes constant. Tags without a case, such as ContainerAlreadyExists, fall to
     * the default 410001.
     */
    private Integer translateErrorCode(ErrorTag error) {
        int result = 410001;
        switch (error) {
            case Unspecified:
                result = 410028;
                break;
            case ExpectingPositiveReturn:
                result = 410009;
                break;
            case ExpectingTrue:
                result = 410010;
                break;
            case InvalidMode:
                result = 410013;
                break;
            case UnknownFunction:
                result = 410026;
                break;
            case InvalidFile:
                result = 410012;
                break;
            case PackageNameMissmatch:
                result = 410021;
                break;
            case EncryptionFailure:
                result = 410005;
                break;
            case AdminNotActive:
                result = 410002;
                break;
            case ErrorForThisPackage:
                result = 410007;
                break;
            case FileNotFound:
                result = 410011;
                break;
            case SecurityException:
                result = 410022;
                break;
            case SettingNotFound:
                result = 410023;
                break;
            case InvalidTransparency:
                result = 410016;
                break;
            case NotFound:
                result = 410020;
                break;
            case Exception:
                result = 410008;
                break;
            case SevereException:
                result = 410024;
                break;
            case EmptyLicense:
                result = 410004;
                break;
            case ErrorCreatingContainer:
                result = 410006;
                break;
            case Timeout:
                result = 410025;
                break;
            case NoWifiDevice:
                result = 410019;
                break;
            case UnlockNotPossible:
                result = 410027;
                break;
            case UserDidNotUnlock:
                result = 410029;
                break;
            case InvalidStatus:
                result = 410015;
                break;
            case InvalidParameters:
                result = 410014;
                break;
            case NoClassDefFoundError:
                result = 410017;
                break;
            case NoSuchMethodError:
                result = 410018;
                break;
            case CertificateNotFound:
                result = 410003;
                break;
            case InvalidPackage:
                result = 410030;
                break;
            // Htcpro tags take 410702 to 410723, in the order they are declared.
            case HtcproWifiSetAllowance:
                result = 410702;
                break;
            case HtcproWifiSetRestriction:
                result = 410703;
                break;
            case HtcproBluetoothSetAllowance:
                result = 410704;
                break;
            case HtcproBluetoothSetRestriction:
                result = 410705;
                break;
            case HtcproGpsSetAllowance:
                result = 410706;
                break;
            case HtcproGpsSetRestriction:
                result = 410707;
                break;
            case HtcproTetheringSetAllowance:
                result = 410708;
                break;
            case HtcproTetheringSetRestriction:
                result = 410709;
                break;
            case HtcproSdCardSetAllowance:
                result = 410710;
                break;
            case HtcproSdCardSetRestriction:
                result = 410711;
                break;
            case HtcproCameraSetAllowance:
                result = 410712;
                break;
            case HtcproCameraSetRestriction:
                result = 410713;
                break;
            case HtcproBrowserSetAllowance:
                result = 410714;
                break;
            case HtcproBrowserSetRestriction:
                result = 410715;
                break;
            case HtcproGoogleLbsSetAllowance:
                result = 410716;
                break;
            case HtcproGoogleLbsSetRestriction:
                result = 410717;
                break;
            case HtcproVerizonLbsSetAllowance:
                result = 410718;
                break;
            case HtcproVerizonLbsSetRestriction:
                result = 410719;
                break;
            case HtcproLteSetAllowance:
                result = 410720;
                break;
            case HtcproLteSetRestriction:
                result = 410721;
                break;
            case HtcproTextMessagingSetAllowance:
                result = 410722;
                break;
            case HtcproTextMessagingSetRestriction:
                result = 410723;
                break;
            // Htcpro2 tags take 410600 to 410630.
            case Htcpro2DeviceAdminSetRestriction:
                result = 410600;
                break;
            case Htcpro2DeviceAdminSetAllowance:
                result = 410601;
                break;
            case Htcpro2WifiSetAllowance:
                result = 410602;
                break;
            case Htcpro2WifiSetRestriction:
                result = 410603;
                break;
            case Htcpro2BluetoothSetAllowance:
                result = 410604;
                break;
            case Htcpro2BluetoothSetRestriction:
                result = 410605;
                break;
            case Htcpro2GpsSetAllowance:
                result = 410606;
                break;
            case Htcpro2GpsSetRestriction:
                result = 410607;
                break;
            case Htcpro2GpsSetAllowanceWithState:
                result = 410608;
                break;
            case Htcpro2GpsSetRestrictionWithState:
                result = 410609;
                break;
            case Htcpro2UsbSetAllowance:
                result = 410610;
                break;
            case Htcpro2UsbSetRestriction:
                result = 410611;
                break;
            case Htcpro2UsbDebuggingSetAllowance:
                result = 410612;
                break;
            case Htcpro2UsbDebuggingSetRestriction:
                result = 410613;
                break;
            case Htcpro2UnknownSourcesSetAllowance:
                result = 410614;
                break;
            case Htcpro2UnknownSourcesSetRestriction:
                result = 410615;
                break;
            case Htcpro2DeviceAdminLockSetRestriction:
                result = 410616;
                break;
            case Htcpro2DeviceAdminLockSetAllowance:
                result = 410617;
                break;
            case Htcpro2NfcSetAllowance:
                result = 410618;
                break;
            case Htcpro2NfcSetRestriction:
                result = 410619;
                break;
            case Htcpro2SdCardSetAllowance:
                result = 410620;
                break;
            case Htcpro2SdCardSetRestriction:
                result = 410621;
                break;
            case Htcpro2ProxySetAllowance:
                result = 410622;
                break;
            case Htcpro2ProxySetRestriction:
                result = 410623;
                break;
            case Htcpro2ProxyServerSet:
                result = 410624;
                break;
            case Htcpro2AddPackagesToBlacklist:
                result = 410625;
                break;
            case Htcpro2DeleteBlacklist:
                result = 410626;
                break;
            case Htcpro2EnablePackage:
                result = 410627;
                break;
            case Htcpro2DisablePackage:
                result = 410628;
                break;
            case Htcpro2EnablePackages:
                result = 410629;
                break;
            case Htcpro2DisablePackages:
                result = 410630;
                break;
            // Dpm tags group by hundreds: storage and SD card in 4101xx, EAS accounts in 4102xx,
            // certificates in 4103xx, VPN in 4104xx and SD encryption in 4105xx.
            case DpmErrorAllStorageWipeFailed:
                result = 410104;
                break;
            case DpmErrorCertCancelled:
                result = 410301;
                break;
            case DpmErrorCertDeletionFailed:
                result = 410302;
                break;
            case DpmErrorCertEmptyCertdata:
                result = 410303;
                break;
            case DpmErrorCertInvalidArguments:
                result = 410304;
                break;
            case DpmErrorCertInvalidCertname:
                result = 410305;
                break;
            case DpmErrorCertInvalidCerttype:
                result = 410306;
                break;
            case DpmErrorCertTooLargeCertificate:
                result = 410307;
                break;
            case DpmErrorCertUnableToSaveCertificate:
                result = 410308;
                break;
            case DpmErrorCertWrongPasswordOrInvalidData:
                result = 410309;
                break;
            case DpmErrorEasAcctAddFailed:
                result = 410201;
                break;
            case DpmErrorEasAcctAlreadyExists:
                result = 410202;
                break;
            case DpmErrorEasAcctDeleteFailed:
                result = 410203;
                break;
            case DpmErrorEasAcctFetchFailed:
                result = 410204;
                break;
            case DpmErrorEasGetActivesyncIdFailed:
                result = 410200;
                break;
            case DpmErrorEncryptSdAlreadyEncrypted:
                result = 410502;
                break;
            case DpmErrorEncryptSdNoSdcard:
                result = 410500;
                break;
            case DpmErrorEncryptSdPasswordRequired:
                result = 410501;
                break;
            case DpmErrorEncryptSdUndefined:
                result = 410503;
                break;
            case DpmErrorFixedStorageWipeFailed:
                result = 410103;
                break;
            case DpmErrorGetVpnFailed:
                result = 410400;
                break;
            case DpmErrorRemovableStorageWipeFailed:
                result = 410102;
                break;
            case DpmErrorSdCardEmulated:
                result = 410105;
                break;
            case DpmErrorSdCardNotFound:
                result = 410100;
                break;
            case DpmErrorSdCardOthers:
                result = 410101;
                break;
            case DpmErrorVpnAddFailed:
                result = 410401;
                break;
            case DpmErrorVpnInvalidCaCertificate:
                result = 410402;
                break;
            case DpmErrorVpnInvalidId:
                result = 410403;
                break;
            case DpmErrorVpnInvalidIdDeleteFailed:
                result = 410404;
                break;
            case DpmErrorVpnInvalidIdFetchFailed:
                result = 410405;
                break;
            case DpmErrorVpnInvalidIpsecPreSharedKey:
                result = 410406;
                break;
            case DpmErrorVpnInvalidL2tpSecret:
                result = 410407;
                break;
            case DpmErrorVpnInvalidServerName:
                result = 410408;
                break;
            case DpmErrorVpnInvalidUserCertificate:
                result = 410409;
                break;
            case DpmErrorVpnInvalidVpnType:
                result = 410410;
                break;
            case DpmErrorVpnNameAlreadyExists:
                result = 410411;
                break;
            case BadRequest:
                result = MDMErrorCodes.ERROR_CODE_BAD_REQUEST;
                break;
            case UsbDataSignalingDisableNotSupported:
                result = 410412;
                break;
            case InvalidType:
                result = 410413;
                break;
            default:
                result = 410001;
        }
        return result;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    /**
     * May be null if the subclass passed null; the helpers above differ in whether they tolerate
     * that.
     */
    protected JSONObject getParameters() {
        return parameters;
    }

    private void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    protected String getReference() {
        return reference;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Outcome of a call; in the log line, buildResult shows success as OK, failure as FAIL and
     * unset as ERROR.
     */
    public static enum Status {
        unset,
        success,
        failure
    }

    /**
     * Failure reasons passed to setFailure; the tag's name becomes the message, and
     * translateErrorCode supplies the numeric code.
     */
    public static enum ErrorTag {
        Unspecified,
        ExpectingPositiveReturn,
        ExpectingTrue,
        InvalidMode,
        UnknownFunction,
        InvalidFile,
        PackageNameMissmatch,
        EncryptionFailure,
        AdminNotActive,
        ErrorForThisPackage,
        FileNotFound,
        SecurityException,
        SettingNotFound,
        InvalidTransparency,
        NotFound,
        Exception,
        SevereException,
        EmptyLicense,
        ErrorCreatingContainer,
        Timeout,
        NoWifiDevice,
        UnlockNotPossible,
        UserDidNotUnlock,
        InvalidStatus,
        InvalidParameters,
        NoClassDefFoundError,
        NoSuchMethodError,
        CertificateNotFound,
        InvalidPackage,
        HtcproWifiSetAllowance,
        HtcproWifiSetRestriction,
        HtcproBluetoothSetAllowance,
        HtcproBluetoothSetRestriction,
        HtcproGpsSetAllowance,
        HtcproGpsSetRestriction,
        HtcproTetheringSetAllowance,
        HtcproTetheringSetRestriction,
        HtcproSdCardSetAllowance,
        HtcproSdCardSetRestriction,
        HtcproCameraSetAllowance,
        HtcproCameraSetRestriction,
        HtcproBrowserSetAllowance,
        HtcproBrowserSetRestriction,
        HtcproGoogleLbsSetAllowance,
        HtcproGoogleLbsSetRestriction,
        HtcproVerizonLbsSetAllowance,
        HtcproVerizonLbsSetRestriction,
        HtcproLteSetAllowance,
        HtcproLteSetRestriction,
        HtcproTextMessagingSetAllowance,
        HtcproTextMessagingSetRestriction,
        Htcpro2DeviceAdminSetRestriction,
        Htcpro2DeviceAdminSetAllowance,
        Htcpro2WifiSetAllowance,
        Htcpro2WifiSetRestriction,
        Htcpro2BluetoothSetAllowance,
        Htcpro2BluetoothSetRestriction,
        Htcpro2GpsSetAllowance,
        Htcpro2GpsSetRestriction,
        Htcpro2GpsSetAllowanceWithState,
        Htcpro2GpsSetRestrictionWithState,
        Htcpro2UsbSetAllowance,
        Htcpro2UsbSetRestriction,
        Htcpro2UsbDebuggingSetAllowance,
        Htcpro2UsbDebuggingSetRestriction,
        Htcpro2UnknownSourcesSetAllowance,
        Htcpro2UnknownSourcesSetRestriction,
        Htcpro2DeviceAdminLockSetRestriction,
        Htcpro2DeviceAdminLockSetAllowance,
        Htcpro2NfcSetAllowance,
        Htcpro2NfcSetRestriction,
        Htcpro2SdCardSetAllowance,
        Htcpro2SdCardSetRestriction,
        Htcpro2ProxySetAllowance,
        Htcpro2ProxySetRestriction,
        Htcpro2ProxyServerSet,
        Htcpro2AddPackagesToBlacklist,
        Htcpro2DeleteBlacklist,
        Htcpro2EnablePackage,
        Htcpro2DisablePackage,
        Htcpro2EnablePackages,
        Htcpro2DisablePackages,
        DpmErrorAllStorageWipeFailed,
        DpmErrorCertCancelled,
        DpmErrorCertDeletionFailed,
        DpmErrorCertEmptyCertdata,
        DpmErrorCertInvalidArguments,
        DpmErrorCertInvalidCertname,
        DpmErrorCertInvalidCerttype,
        DpmErrorCertTooLargeCertificate,
        DpmErrorCertUnableToSaveCertificate,
        DpmErrorCertWrongPasswordOrInvalidData,
        DpmErrorEasAcctAddFailed,
        DpmErrorEasAcctAlreadyExists,
        DpmErrorEasAcctDeleteFailed,
        DpmErrorEasAcctFetchFailed,
        DpmErrorEasGetActivesyncIdFailed,
        DpmErrorEncryptSdAlreadyEncrypted,
        DpmErrorEncryptSdNoSdcard,
        DpmErrorEncryptSdPasswordRequired,
        DpmErrorEncryptSdUndefined,
        DpmErrorFixedStorageWipeFailed,
        DpmErrorGetVpnFailed,
        DpmErrorRemovableStorageWipeFailed,
        DpmErrorSdCardEmulated,
        DpmErrorSdCardNotFound,
        DpmErrorSdCardOthers,
        DpmErrorVpnAddFailed,
        DpmErrorVpnInvalidCaCertificate,
        DpmErrorVpnInvalidId,
        DpmErrorVpnInvalidIdDeleteFailed,
        DpmErrorVpnInvalidIdFetchFailed,
        DpmErrorVpnInvalidIpsecPreSharedKey,
        DpmErrorVpnInvalidL2tpSecret,
        DpmErrorVpnInvalidServerName,
        DpmErrorVpnInvalidUserCertificate,
        DpmErrorVpnInvalidVpnType,
        DpmErrorVpnNameAlreadyExists,
        BadRequest,
        UsbDataSignalingDisableNotSupported,
        ContainerAlreadyExists,
        InvalidType
    }


}
