package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.helpers.Android10Helper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.afw.CallBasicFunctions;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

/**
 * Runs application-policy commands ("android.app.enterprise.ApplicationPolicy") through Knox's
 * ApplicationPolicy, the Samsung twin of the Huawei CallApplicationPolicy. App data is wiped
 * through the device policy manager. Unknown names fail with UnknownFunction and 411005.
 */
public class CallApplicationPolicy extends Call {

    public CallApplicationPolicy(Payload p, JSONObject json, String t, JSONObject params) {
        super(p, json, t, params);
    }

    @Override
    public Call execute() throws Exception {
        if (is("wipeApplicationData")) {
            CallBasicFunctions.wipeAppData(this, getS("packageName"));
            return this;
        }

        ApplicationPolicy policy = KNOX3.enterprise().getApplicationPolicy();
        if (is("installApplication")) {
            String path = Android10Helper.addLocalPath(getS("apkFilePath"), false);
            AppLog.i(TAG, "knox install:" + path);
            mustBeTrue(policy.installApplication(path, false));
        } else if (is("uninstallApplication")) {
            mustBeTrue(policy.uninstallApplication(getS("packageName"), getB("keepDataAndCache")));
        } else if (is("startApp")) {
            mustBeTrue(policy.startApp(getS("packageName"), optS("className")));
        } else {
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }
}
