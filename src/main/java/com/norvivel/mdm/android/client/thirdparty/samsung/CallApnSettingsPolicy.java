/*
 * Carries out APN requests against the Knox APN settings policy, choosing the operation by action
 * name and reading its arguments from the request parameters. Alongside the device calls it keeps
 * a managed-APN list in encrypted storage as one string of names, each followed by a semicolon.
 * Creating or updating an APN adds its name through apnEdit, and deleting removes it through
 * apnRemove. Read actions turn ApnSettings into JSON with toJSON, and write actions build
 * ApnSettings from parameters with getObject. Results and failures are recorded on the Call
 * itself, which execute returns.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallApnSettingsPolicy extends  Call{
    public CallApnSettingsPolicy(Payload payload, JSONObject parameters, String action, JSONObject defaultValues) {
        super(payload, parameters, action, defaultValues);
    }


    /**
     * Removes one name from the managed-APN list. The added leading semicolon lets the first entry
     * match the same ;name; pattern as the others, and substring(1) drops it again. For example,
     * removing "b" from "a;b;c;" goes through ";a;b;c;" and ";a;c;" to "a;c;". A missing list
     * stays missing, and any failure is only logged.
     */
    public static void apnRemove(String fullName) {
        AppLog.w(TAG, "apnRemove:" + fullName);
        try {
            ThreadSafeEncryptedNoSQLStorage encryptedNoSQLStorage = ThreadSafeEncryptedNoSQLStorage.getInstance();
            String value = encryptedNoSQLStorage.getString(Constants.Keys.ManagedApns.toString(), null);
            if (value != null) {
                String newValue = (";" + value).replace(";" + fullName + ";", ";").substring(1);
                encryptedNoSQLStorage.setString(Constants.Keys.ManagedApns.toString(), newValue);
            }
        } catch (Throwable error) {
            AppLog.w(TAG, error.getMessage());
        }

    }


    /**
     * Adds a name to the managed-APN list unless it is already there. For example, with "a;b"
     * stored, the value first becomes "a;b;", the check looks for ";c;" in ";a;b;", and "a;b;c;"
     * is written. Adding "b" instead returns without writing. With nothing stored the list starts
     * as "c;". Errors are logged and swallowed.
     */
    public static void apnEdit(String fullName) {
        AppLog.w(TAG, "apnEdit:" + fullName);
        try {
            ThreadSafeEncryptedNoSQLStorage encryptedNoSQLStorage = ThreadSafeEncryptedNoSQLStorage.getInstance();
            String value = encryptedNoSQLStorage.getString(Constants.Keys.ManagedApns.toString(), null);
            if (value != null) {
                // Adding the missing separator lets both the containment test and the append work
                // on a list stored without a trailing semicolon.
                if (!value.endsWith(";")) {
                    value += ";";
                }
                if ((";" + value).contains((";" + fullName + ";"))) {
                    return;
                }
                value += fullName + ";";
            } else {
                value = fullName + ";";
            }

            encryptedNoSQLStorage.setString(Constants.Keys.ManagedApns.toString(), value);
        } catch (Throwable error) {
            AppLog.w(TAG, error.getMessage());
        }
    }

    @Override
    public Call execute() {
        // The policy is fetched before the action is checked, so every action, including an
        // unknown one, first calls KNOX3.enterprise().
        ApnSettingsPolicy apnSettingsPolicy = KNOX3.enterprise().getApnSettingsPolicy();
        if (is("createApnSettings")) {
            AppLog.i(TAG, "createApnSettings [deleting existing]");
            String name = getS("name");
            // Every existing APN with the same display name is deleted first, so repeating a
            // create replaces the APN instead of adding a second one. Failures while listing or
            // deleting are only logged, and creation still goes ahead.
            try {
                List<ApnSettings> apnSettings = apnSettingsPolicy.getApnList();
                if (apnSettings != null) {
                    for (ApnSettings a : apnSettings){
                        if (name.equals(a.name)) {
                            apnSettingsPolicy.deleteApn(a.id);
                        }
                    }
                }
            } catch (Throwable e) {
                AppLog.e(TAG, e.getMessage(), e);
            }
            // The value returned by createApnSettings goes to mustBePositive, and the name is
            // added to the managed list afterwards.
            mustBePositive(apnSettingsPolicy.createApnSettings(getObject()));
            apnEdit(getS("name"));
        } else if (is("updateApnSettings")) {
            // The name is recorded in the managed list before the update runs, so it is listed
            // even when updateApnSettings then fails.
            apnEdit(getS("name"));
            // The APN to update is the one with the given id, as getApnSettings reads it.
            ApnSettings apn = getObject();
            apn.id = getI("apnId");
            mustBeTrue(apnSettingsPolicy.updateApnSettings(apn));
        } else if (is("setPreferredApn")) {
            // Only the first APN whose name matches exactly is made preferred. With no match or no
            // list, done stays false and the call fails.
            String name = getS("apnName");
            boolean done = false;
            List<ApnSettings> apnSettings = apnSettingsPolicy.getApnList();
            if (apnSettings != null) {
                for (ApnSettings apn : apnSettings) {
                    if (name.equals(apn.name)) {
                        done = apnSettingsPolicy.setPreferredApn(apn.id);
                        break;
                    }
                }
            }
            mustBeTrue(done);
        } else if (is("deleteAllApns")) {
            // Deletes every APN whose name occurs anywhere inside the apnName string. For example,
            // "work;guest" deletes APNs named "work" and "guest". The deleteApn results are
            // ignored, and success is reported whatever they return.
            String name = getS("apnName");
            List<ApnSettings> apnSettings = apnSettingsPolicy.getApnList();
            if (apnSettings != null) {
                for (ApnSettings apn : apnSettings) {
                    if (name.contains(apn.name)) {
                        apnSettingsPolicy.deleteApn(apn.id);
                    }
                }
            }
            mustBeTrue(true);

        } else if (is("deleteApn")) {
            // The name leaves the managed list before the device is searched. The match ignores
            // case and accepts either the display name or the APN string, and only the first match
            // is deleted.
            String name = getS("apnName");
            // an APN that is not found counts as deleted
            boolean done = true;
            apnRemove(name);
            List<ApnSettings> apnSettings = apnSettingsPolicy.getApnList();
            if (apnSettings != null) {
                for (ApnSettings apn : apnSettings) {
                    if (name.equalsIgnoreCase(apn.name) || name.equalsIgnoreCase(apn.apn)) {
                        done = apnSettingsPolicy.deleteApn(apn.id);
                        AppLog.d(TAG, "found:"+apn.name+","+apn.apn);
                        break;
                    }
                }
            }
            mustBeTrue(done);
        } else if (is("getApnList")) {
            // Answers with a JSON array of every APN, or an empty array when the policy returns no
            // list.
            JSONArray result = new JSONArray();
            List<ApnSettings> apnSettings = apnSettingsPolicy.getApnList();
            if (apnSettings != null) {
                for (ApnSettings apn : apnSettings) {
                    result.put(toJSON(apn));
                }
            }
            setSuccess(result.toString());
        } else if (is("getApnSettings")) {
            // Looks up one APN by id and reports a null result through notFound.
            ApnSettings apnSettings = apnSettingsPolicy.getApnSettings(getI("apnId"));
            if (apnSettings != null) {
                setSuccess(toJSON(apnSettings).toString());
            } else {
                notFound();
            }
        } else if (is("getPreferredApnSettings")) {
            ApnSettings apnSettings = apnSettingsPolicy.getPreferredApnSettings();
            if (apnSettings != null) {
                setSuccess(toJSON(apnSettings).toString());
            } else {
                notFound();
            }
        } else
        {
            // Unknown actions are marked as an unknown function, and the payload gets the
            // not-supported error code.
            this.setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }


    /**
     * Writes the APN fields into a JSON object under the keys the read actions return. All puts
     * share one try block, so a JSONException leaves only the keys written before it.
     */
    private Object toJSON(ApnSettings settings) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", settings.id);
            object.put("name", settings.name);
            object.put("apn", settings.apn);
            object.put("MCC", settings.mcc);
            object.put("MNC", settings.mnc);
            object.put("user", settings.user);
            object.put("server", settings.server);
            object.put("password", settings.password);
            object.put("proxy", settings.proxy);
            object.put("port", settings.port);
            object.put("MmsProxy", settings.mmsProxy);
            object.put("MMSC", settings.mmsc);
            object.put("type", settings.type);
            object.put("authType", settings.authType);

        } catch (JSONException e) {

        }

        return object;
    }

    /**
     * Builds an ApnSettings from request parameters, reading each field under its own key with
     * getS or getI. The id is not set here, so the update action assigns it afterwards.
     */
    private ApnSettings getObject() {
        ApnSettings apnSettings = new ApnSettings();
        apnSettings.name = getS("name");
        apnSettings.apn = getS("apn");
        apnSettings.mcc = getS("mcc");
        apnSettings.mnc = getS("mnc");
        apnSettings.user = getS("user");
        apnSettings.server = getS("server");
        apnSettings.password = getS("password");
        apnSettings.proxy = getS("proxy");
        apnSettings.port = getI("port");
        apnSettings.mmsProxy = getS("mmsProxy");
        apnSettings.mmsPort = getS( "mmsPort");
        apnSettings.mmsc=getS("mmsc");
        apnSettings.type = getS("type");
        apnSettings.authType = getI("authType");

        return apnSettings;
    }
}
