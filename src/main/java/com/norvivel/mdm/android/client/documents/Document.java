/*
 * Routes one device-management command to the code that carries it out and returns that code's
 * JSON report as a string. execute first asks Payload.fromName for a handler that matches the
 * command name. A matching handler receives the "document" object, the mode, the target and the
 * file command id, and its error code, last message and async status are copied onto this object.
 * Otherwise a fixed chain of exact name comparisons picks a built-in handler or stores or removes
 * settings in the client database. Unknown names throw. Callers read getErrorCode, getMessage and
 * getAsyncStatus only after execute.
 */
package com.norvivel.mdm.android.client.documents;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.KioskHelper;
import com.norvivel.mdm.android.client.enterprise.AndroidEnterprise;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.norvivel.COSU;
import com.norvivel.mdm.android.client.thirdparty.norvivel.Kiosk;
import com.norvivel.mdm.android.client.thirdparty.norvivel.SecureFileContainerActivation;
import com.norvivel.mdm.android.client.thirdparty.norvivel.SecureFileContainerBookmarksUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

// guess the handler based on the name
public class Document {
    private static final String TAG = Constants.TAG_PREFFIX + "Document";
    private final MDMWrapper _wrapper;
    private final JSONObject _command;
    private final String _name;
    /**
     * Handed to the pluggable payload so its work can be tied to the file command that started it.
     */
    private final int _fileCommandId;
    /**
     * Stays 0 unless the pluggable payload path, the push branch or the antivirus branch sets it.
     * Every other branch leaves it untouched.
     */
    private int errorCode = 0;
    /**
     * asyncStatus and message are set only on the pluggable payload path. The built-in branches
     * leave them null.
     */
    private Payload.Async asyncStatus;
    private String message;

    public Document(MDMWrapper wrapper, String name, JSONObject command, int nCommandId) {
        _wrapper = wrapper;
        _command = command;
        _name = name;
        _fileCommandId = nCommandId;
    }

    public String execute() throws Exception {
        // optJSONObject gives null when "document" is missing or is not an object. The branches
        // below that cast _command.get("document") throw instead in that case.
        JSONObject document = _command.optJSONObject("document");
        Payload p = Payload.fromName(_name, _wrapper, document);
        if (p != null) {
            // A missing "mode" or "target" becomes an empty string. Both are set before execute so
            // the payload sees them.
            p.setMode(document.optString("mode", ""));
            p.setTarget(document.optString("target", ""));
            p.setFileCommandId(_fileCommandId);
            p.execute();
            String result = p.getResults().toString();
            setErrorCode(p.getErrorCode());
            setMessage(p.getLastMessage());
            setAsyncStatus(p.getAsyncStatus());
            return result;
        }
        //// normal workflow
        {
            if (_name.equals("push-notification")) {
                PushCommandActivation i = new PushCommandActivation(_wrapper, (JSONObject) _command.get("document"));
                String report = i.execute();
                setErrorCode(i.errorCode);
                return report;
            } else if (_name.equals("sfc-activation") || _name.equals("secure-file-container")) {
                SecureFileContainerActivation i = new SecureFileContainerActivation((JSONObject) _command.get("document"));
                i.execute();
                JSONObject report = i.getResults();
                _wrapper.trace("===> report = [" + report.toString() + "]");
                return report.toString();
            } else if (_name.equals("sfc-bookmark-update")) {
                SecureFileContainerBookmarksUpdate i = new SecureFileContainerBookmarksUpdate((JSONObject) _command.get("document"));
                i.execute();
                JSONObject report = i.getResults();
                _wrapper.trace("===> report = [" + report.toString() + "]");
                return report.toString();
            } else if (_name.equals("kiosk-activation-v1")) {
                Kiosk k = new Kiosk(_wrapper.getAppContext(), (JSONObject) _command.get("document"));
                k.execute();
                JSONObject report = k.getResults();
                _wrapper.trace("===> report = [" + report.toString() + "]");
                return report.toString();
            } else if (_name.equals("kiosk-activation")) {
                // The raw configuration is saved before activation, so it is kept even if
                // executeV2 fails. The kiosk status is only set after executeV2 returns.
                _wrapper.getDB().setString(Constants.Keys.KioskConfiguration.toString(), String.valueOf(_command.get("document")));
                Kiosk k = new Kiosk(_wrapper.getAppContext(), (JSONObject) _command.get("document"));
                k.executeV2();
                JSONObject report = k.getResults();
                MDMWrapper.getInstance().setKioskStatus("ActivatedFromUI");
                _wrapper.trace("===> report = [" + report.toString() + "]");
                return report.toString();

            } else if (_name.equals("remove-kiosk")) {
                // "kioskPackage" is required; a missing key throws out of execute.
                JSONObject report = COSU.remove(((JSONObject) _command.get("document")).getString("kioskPackage"));
                _wrapper.trace("===> report = [" + report + "]");
                return report.toString();
            } else if (_name.equals("remove-kiosk-by-admin")) {
                JSONObject report = KioskHelper.deactivateKioskByAdmin();
                _wrapper.trace("===> report = [" + report + "]");
                return report.toString();
            } else if (_name.equals("android-enterprise-apply-policy")) {
                JSONObject report = AndroidEnterprise.applyPolicy((JSONObject) _command.get("document"));
                Log.d(TAG, "### android-enterprise-apply-policy ==  " + _command.get("document"));
                return report.toString();
            } else if (_name.equals("android-enterprise-get-device-info")) {
                JSONObject info = AndroidEnterprise.getDeviceInfo();
                return info.toString();
            } else if (_name.equals("android-enterprise-issue-command")) {
                // This branch expects "document" to be a JSON array, so the object read at the top
                // of execute is null here.
                JSONObject result = AndroidEnterprise.issueCommand((JSONArray) _command.get("document"));
                return result.toString();
            } else if (_name.equals("antivirus")) {
                Ikarus ik = new Ikarus(document);
                ik.execute();
                JSONObject report = ik.getResults();
                _wrapper.trace("===> report = [" + report.toString() + "]");
                setErrorCode(ik.getError());
                return report.toString();
            } else if (_name.equals("app-configuration")) {
                // write the payload content into the public folder
                AppConfiguration a = new AppConfiguration(document);
                a.execute();
                JSONObject report = a.getResults();
                _wrapper.trace("===> report = [" + report.toString() + "]");
                return report.toString();
            } else if (_name.equals("afw-nfc-provisioning")) {
                // Stores the whole document as a string under the provisioning key. The removal
                // branch below deletes the same key, and both branches report success.
                MDMWrapper.getInstance().getDB().setString(Constants.Keys.AFW_NFC_Provisioning.toString(), document.toString());
                JSONObject report = new JSONObject();
                report.put("status", "success");
                AppLog.d(TAG,"NFC provisioning was saved OK");
                return report.toString();
            } else if (_name.equals("remove-afw-nfc-provisioning")) {
                MDMWrapper.getInstance().getDB().remove(Constants.Keys.AFW_NFC_Provisioning.toString());
                JSONObject report = new JSONObject();
                report.put("status", "success");
                AppLog.d(TAG,"NFC provisioning was saved OK");
                return report.toString();
            } else if (_name.equals("integrated-app-configuration")) {
                // The payload is stored under remoteAppCode + "::" + the RemotePayload key's
                // string form, so each remote app code keeps its own configuration. For example,
                // code "abc" gives a key starting "abc::".
                String remoteAppCode = document.getString("remoteAppCode");
                // retrieve the payload
                String remotePayload = document.getJSONObject("payload").toString();
                String key = remoteAppCode+ "::"+ Constants.Keys.RemotePayload;
                MDMWrapper.getInstance().getDB().setString(key, remotePayload);
                AppLog.d(TAG, "Storing new integrated app configuration:" + key + "=" + document);
                JSONObject report = new JSONObject();
                report.put("status", "success");
                return report.toString();
            } else {
                // For names that no branch matches, callers get an exception rather than a report.
                throw new Exception("unknown document name: " + _name);
            }
        }
    }

    /**
     * Only meaningful after execute. It is 0 on success and on branches that never set it.
     */
    public int getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setAsyncStatus(Payload.Async r) {
        this.asyncStatus = r;
    }

    public Payload.Async getAsyncStatus() {
        return this.asyncStatus;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String s) {
        this.message = s;
    }
}
