/*
 * Wraps a JSONObject that carries a request's type, stored under "type" as the enum constant's
 * name, plus any string fields. Requests are built either from a Type, from an existing JSONObject
 * or by parsing JSON text. toJSON or toString output can be read back with parse.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.activation.ActivationPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMRequest
{
    private JSONObject content;

    /**
     * Key names inside the content object. PIN and TYPE are private, so only this class writes
     * them.
     */
    public static final String MYSTIC              = "password";
    public static final String PHONE_NUMBER        = "phone_number";
    public static final String CODE                = "code";
    public static final String ACTIVATION_ID       = "activation_id";
    public static final String MDM_ID              = "mdm_id";
    public static final String FLAGS               = "flags";
    public static final String PAGE                = "page";
    public static final String WEB                 = "web";
    public static final String PORT                = "port";
    private static final String PIN                 = "pin";
    private static final String TYPE                 = "type";
    public static final String CURRENT_SIM          = "current_sim";
    public static final String STORED_SIM           = "stored_sim";
    public static final String ACCESS_POINT         = "access_point";
    public static final String COMMAND_ID           = "command_id";

    /**
     * An empty object receives the type's enum name; any JSONException from that put is printed,
     * not rethrown.
     */
    public MDMRequest(Type type)
    {
        setContent(new JSONObject());
        try
        {
            getContent().put(TYPE, type.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the given object as is, without checking it, so getType can later fail if "type" is
     * absent.
     */
    public MDMRequest(JSONObject content)
    {
        setContent(content);
    }

    /**
     * Returns null when data is not valid JSON object text, so callers must check for null.
     */
    public static MDMRequest parse(String data)
    {
        try
        {
            JSONObject content = new JSONObject(data);
            return new MDMRequest(content);
        }
        catch (JSONException e)
        {
        }
        return null;
    }

    /**
     * Copies the activation payload into a LINK_AND_ACTIVATION request, adding origin only when it
     * is non-null. Any exception is traced, and the request is still returned, holding only the
     * fields set before the failure.
     */
    public static MDMRequest parseLinkAndActivation(ActivationPayload payload)
    {
        MDMRequest request = new MDMRequest(Type.LINK_AND_ACTIVATION);
        try
        {
            if ( payload.getOrigin() != null )
            {
                request.getContent().put("origin", payload.getOrigin().toString());
            }
            request.getContent().put(PIN, payload.getPin());
            request.getContent().put(WEB, payload.getWeb());
            request.getContent().put(PAGE, payload.getPage());
            request.getContent().put(PORT, payload.getPort());
            request.getContent().put(MYSTIC, payload.getPassword());
            request.getContent().put(ACTIVATION_ID, payload.getActivationId());
            request.getContent().put(PHONE_NUMBER, payload.getVerifiedPhoneNumber());
            request.getContent().put(CODE, payload.getCode());
            request.getContent().put(FLAGS, payload.getFlags());
        }
        catch(Exception e)
        {
            MDMWrapper.traceException(e);
        }
        return request;
    }

    @Override
    public String toString()
    {
        return content.toString();
    }

    /**
     * Gives the same text as toString.
     */
    public String toJSON()
    {
        return content.toString();
    }

    public JSONObject getContent()
    {
        return content;
    }

    private void setContent(JSONObject content)
    {
        this.content = content;
    }

    /**
     * Constants are stored by name, so renaming one makes getType fail for any JSON that was
     * written with the old name.
     */
    public enum Type
    {
        PushSMS,
        PushDisplayNotification,
        LINK_AND_ACTIVATION,
        Wipe,
        Connect,
        ResetSecurityCode,
        Deactivate,
        Lock,
        Unlock,
        SIM_CHANGE,
        USER_FORCED_RESET_DATA,
        USER_NEW_SECURITY_CODE,
        USER_CHANGED_SECURITY_CODE,
        ACTIVATE,
        TEST_USER_REQUEST,
        SERVER_RESET_DB,
        SERVER_RESET_ENCRYPTION,
        READ_SMS_INBOX,
        CREATE_ACCESS_POINT,
        Reboot,
        EnableData,
        DisableMobileData,
        MSISDN_CONFIRMATION,
        Evolve;
    }

    /**
     * A missing or unrecognised type string makes Type.valueOf throw IllegalArgumentException.
     */
    public Type getType()
    {
        return Type.valueOf(content.optString(TYPE));
    }

    /**
     * Returns an empty string instead of throwing when the key is absent.
     */
    public String get(String key)
    {
        String result = "";
        try
        {
            result = content.getString(key);
        }
        catch (JSONException e)
        {
        }
        return result;
    }

    /**
     * Stores a string value; a JSONException is printed and not rethrown.
     */
    public void put(String name, String value)
    {
        try
        {
            getContent().put(name, value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
