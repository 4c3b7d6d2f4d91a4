/*
 * Carries out network and APN policy functions through the Huawei DeviceNetworkManager, choosing
 * the manager method from the call's function name and reading its arguments from the parameters.
 * Each manager call acts as the app's device admin component. Function names that are not handled
 * fail the call and set the payload error code to operation-not-supported.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;

import com.huawei.android.app.admin.DeviceNetworkManager;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CallApnSettingsPolicy extends Call {

    public CallApnSettingsPolicy(Payload payload, JSONObject results, String function, JSONObject parameters) {
        super(payload,results,function,parameters);
    }

    @Override
    public Call execute() {
        final ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        final DeviceNetworkManager m = new DeviceNetworkManager();
        // Update, delete and set-preferred pick the APN by the apnId parameter, while add and
        // update send the full field map built by getHashMap.
        if (is("addApn") || (is("createApnSettings"))) {
            m.addApn(admin, getHashMap());
        } else if (is("updateApn")) {
            String apnId = getS("apnId");
            m.updateApn(admin, getHashMap(), apnId);
        } else if (is("deleteApn")) {
            m.deleteApn(admin,getS("apnId"));
        } else if (is("setPreferApn")) {
            m.setPreferApn(admin,getS("apnId"));
        } else if (is("addNetworkAccessBlackList")) {
            // All four list functions read their domains from the addDomainList parameter,
            // removals included. Only the blacklist functions pass the manager's boolean result to
            // mustBeTrue.
            mustBeTrue( m.addNetworkAccessBlackList(admin,getArray(getS("addDomainList"))));
        } else if (is("addNetworkAccessWhitelist")) {
            m.addNetworkAccessWhitelist(admin,getArray(getS("addDomainList")));
        } else if (is("removeNetworkAccessBlackList")) {
            mustBeTrue( m.removeNetworkAccessBlackList(admin,getArray(getS("addDomainList"))));
        } else if (is("removeNetworkAccessWhitelist")) {
            m.removeNetworkAccessWhitelist(admin,getArray(getS("addDomainList")));
        } else if (is("queryBrowsingHistory")) {
            setSuccess(concatArray(m.queryBrowsingHistory(admin)));
        } else {
            setFailure(ErrorTag.UnknownFunction);

            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        return this;
    }

	/**
	 * All fourteen keys are always present in the map. Each holds whatever getS returns for it,
	 * including for parameters the caller left out.
	 */
	private Map<String,String> getHashMap() {
		Map<String, String> m = new HashMap<>();
		m.put("name", getS("name"));
		m.put("apn", getS("apn"));
		m.put("mcc", getS("mcc"));
		m.put("mnc", getS("mnc"));
		m.put("user", getS("user"));
		m.put("server", getS("server"));
		m.put("password", getS("password"));
		m.put("proxy", getS("proxy"));
		m.put("port", getS("port"));
		m.put("mmsProxy", getS("mmsProxy"));
		m.put("mmsPort", getS("mmsPort"));
		m.put("mmsc", getS("mmsc"));
		m.put("type", getS("type"));
		m.put("authType", getS("authType"));
		return m;
	}
}
