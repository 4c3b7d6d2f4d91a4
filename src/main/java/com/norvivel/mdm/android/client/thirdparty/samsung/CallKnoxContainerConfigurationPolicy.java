/*
 * Handles a single container configuration command, addHomeShortcutToPersonal, passing packageName
 * and className to the KNOX3 configuration policy and its boolean to mustBeTrue; any other command
 * returns this with no action.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxContainerConfigurationPolicy extends Call {

    public CallKnoxContainerConfigurationPolicy(Payload payload,
                                                JSONObject config,
                                                String uid,
                                                JSONObject params) {
        super(payload, config, uid, params);
    }

    @Override
    public Call execute() {

        try {
            if (is("addHomeShortcutToPersonal")) {
                mustBeTrue(KNOX3.getContainerConfigurationPolicy().addHomeShortcutToPersonal(getS("packageName"), getS("className")));
            }
        } catch (Throwable e) {
            // toString records the exception class name along with its message.
            setFailure(ErrorTag.SevereException, e.toString());
        }

        return this;
    }

}
