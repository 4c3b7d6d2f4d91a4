/*
 * Applies runtime permission states to apps through the Knox application policy. One action grants
 * a single permission to a list of packages, leaving out this client's own package. The other
 * applies a list of permissions in a given state to one package. Both succeed only when each
 * policy call returns ERROR_NONE, and any other action sets the not-supported error code.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallApplicationPermissionControlPolicy extends Call {
    public CallApplicationPermissionControlPolicy(Payload payload, JSONObject parameters, String action, JSONObject defaultValues) {
        super(payload, parameters, action, defaultValues);
    }

    @Override
    public Call execute() {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(getContext());
        ApplicationPolicy apm = edm.getApplicationPolicy();

        // Each package left after filtering gets the single "permission" value with one call per
        // package. Every package is tried, and any status other than ERROR_NONE fails the call.
        if (is("addPackagesToPermissionWhiteList")) {
            // The package list is parsed from the pkgNameList string by getArray and then
            // filtered.
            List<String> list = removeOwnPackage(getArray(getS("pkgNameList")));
            boolean done = true;
            for (String pkgName : list) {
                AppIdentity identity = new AppIdentity(pkgName, null);
                List<String> permissions = new ArrayList<String>();
                permissions.add(getS("permission"));
                // state 1 grants the permission
                done &= apm.applyRuntimePermissions(identity,permissions,1) == ApplicationPolicy.ERROR_NONE;
            }
            return must(done);
        }
        if (is("applyRuntimePermissions")) {
            AppIdentity identity = new AppIdentity(getS("packageName"), null);
            // The return value is logged, and any status other than ERROR_NONE fails the call.
            int done = apm.applyRuntimePermissions(identity,getStringArray("permissions"), getI("state"));
            AppLog.i(TAG, "Returned: " +done);
            return must(done == ApplicationPolicy.ERROR_NONE);
        }
        // An unknown action here only sets the error code on the payload and does not call
        // setFailure.
        getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        return this;
    }

    /**
     * Returns a new list without null entries and without this app's own package name. For
     * example, [own, null, "a"] becomes ["a"], so the whitelist action never changes the client's
     * own permissions.
     */
    private List<String> removeOwnPackage(List<String> packageNames) {
        ArrayList<String> list = new ArrayList<String> ();
        for (int i=0;i<packageNames.size();i++) {
            String pkgName = packageNames.get(i);
            if (pkgName !=null){
                if (getContext().getPackageName().equals(pkgName)){
                    continue;
                }
                else {
                    list.add(pkgName);
                }
            }
        }
        return list;
    }

}
