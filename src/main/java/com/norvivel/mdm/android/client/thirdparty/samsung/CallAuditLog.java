/*
 * Maps audit-log actions onto the Knox audit log policy: turning the audit log and iptables
 * logging on or off, and setting the critical and maximum log sizes. Each boolean result goes to
 * mustBeTrue. Unknown actions get the unknown-function failure and the not-supported error code.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.log.AuditLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallAuditLog extends Call {
    public CallAuditLog(Payload payload, JSONObject parameters, String action, JSONObject defaultValues) {
        super(payload, parameters, action, defaultValues);
    }

    @Override
    public Call execute() {
        AuditLog access = EnterpriseKnoxManager.getInstance(getContext()).getAuditLogPolicy();
        if (is("disableAuditLog")) {
            mustBeTrue(access.disableAuditLog());
        } else if (is("disableIPTablesLogging")) {
            mustBeTrue(access.disableIPTablesLogging());
        } else if (is("enableAuditLog")) {
            mustBeTrue(access.enableAuditLog());
        } else if (is("enableIPTablesLogging")) {
            mustBeTrue(access.enableIPTablesLogging());
        } else if (is("setCriticalLogSize")) {
            // Both size actions read the same percentageValue parameter as an int.
            mustBeTrue(access.setCriticalLogSize(getI("percentageValue")));
        } else if (is("setMaximumLogSize")) {
            mustBeTrue(access.setMaximumLogSize(getI("percentageValue")));
        } else {
            this.setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        return this;
    }

}
