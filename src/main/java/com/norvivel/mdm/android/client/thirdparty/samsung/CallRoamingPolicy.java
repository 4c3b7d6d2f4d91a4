/*
 * Handles Samsung Knox roaming commands: queries of whether roaming data, push, sync and voice
 * calls are enabled, plus a setter for each of the four. execute takes the RoamingPolicy from
 * KNOX3.enterprise() and dispatches on the command name. Queries report through returnBoolean,
 * setters mark success themselves, and unknown names fail with an operation-not-supported error
 * code.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.restriction.RoamingPolicy;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallRoamingPolicy extends Call {

    public CallRoamingPolicy(Payload parent,
                             JSONObject command,
                             String TAG,
                             JSONObject arguments ) {

        super(parent, command, TAG, arguments);
    }

    @Override
    public Call execute() {
        // The policy always comes from the main enterprise instance. Unlike the restriction
        // commands, there is no parent or compatibility-layer handling here.
        RoamingPolicy rpolicy = KNOX3.enterprise().getRoamingPolicy();
        if (is("isRoamingDataEnabled")) {
            returnBoolean(rpolicy.isRoamingDataEnabled());
        } else if (is("isRoamingPushEnabled")) {
            returnBoolean(rpolicy.isRoamingPushEnabled());
        } else if (is("isRoamingSyncEnabled")) {
            returnBoolean(rpolicy.isRoamingSyncEnabled());
        } else if (is("isRoamingVoiceCallsEnabled")) {
            returnBoolean(rpolicy.isRoamingVoiceCallsEnabled());
        } else if (is("setRoamingData")) {
            // All roaming setters read the "enable" argument and return nothing, so success is set
            // explicitly.
            rpolicy.setRoamingData(getB("enable"));
            setSuccess(null);
        } else if (is("setRoamingPush")) {
            rpolicy.setRoamingPush(getB("enable"));
            setSuccess(null);
        } else if (is("setRoamingSync")) {
            rpolicy.setRoamingSync(getB("enable"));
            setSuccess(null);
        } else if (is("setRoamingVoiceCalls")) {
            rpolicy.setRoamingVoiceCalls(getB("enable"));
            setSuccess(null);
        } else {
            // Any other command name marks the call as an unknown function and sets the
            // not-supported error code on the payload.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }
}
