/*
 * Runs one container restriction command, chosen by the call's function name, and records the
 * outcome on the call before returning it. The camera, secure keypad and share list commands each
 * read one boolean key and count a missing key as success with nothing changed. Each of those
 * commands catches its own exceptions, so the outer handlers only see failures from getting the
 * singleton or from the contacts sharing branch.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.ContainerRestrictionPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxContainerRestrictionPolicy extends Call {
    public CallKnoxContainerRestrictionPolicy(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    @Override
    public Call execute() {
        try {
            ContainerRestrictionPolicy policy = ContainerRestrictionPolicy.singleton();
            if (is("setCameraState")) {
                // The inner try is the body of the if, so the catches below cover only this setter
                // call, and a failure from the setter is recorded here.
                if (contains("enable")) try {
                    policy.setCameraState(getB("enable"));
                    setSuccess(null);
                } catch (Exception e) {
                    setFailure(ErrorTag.Exception, e.getMessage());
                } catch (Throwable t) {
                    setFailure(ErrorTag.SevereException, t.getMessage());
                }
                // Runs after the guarded block and sets the only outcome when the key is absent;
                // when the key is present it is skipped, so a failure recorded above stands.
                if (!contains("enable")) setSuccess(null);
            } else if (is("setUseSecureKeypad")) {
                if (contains("enable")) try {
                    policy.setUseSecureKeypad(getB("enable"));
                    setSuccess(null);
                } catch (Exception e) {
                    setFailure(ErrorTag.Exception, e.getMessage());
                } catch (Throwable t) {
                    setFailure(ErrorTag.SevereException, t.getMessage());
                }
                if (!contains("enable")) setSuccess(null);
            } else if (is("allowShareList")) {
                if (contains("allow")) try {
                    policy.allowShareList(getB("allow"));
                    setSuccess(null);
                } catch (Exception e) {
                    setFailure(ErrorTag.Exception, e.getMessage());
                } catch (Throwable t) {
                    setFailure(ErrorTag.SevereException, t.getMessage());
                }
                if (!contains("allow")) setSuccess(null);
            } else if (is("setContactsSharingEnabled")) {
                // Goes through the configuration policy from KNOX3 rather than the singleton,
                // reads "enabled" instead of "enable", and has no absent-key guard.
                mustBeTrue(KNOX3.container().getContainerConfigurationPolicy()
                        .setContactsSharingEnabled(this.getB("enabled")));
            }
        } catch (Exception e) {
            setFailure(ErrorTag.Exception, e.getMessage());
        } catch (Throwable t) {
            setFailure(ErrorTag.SevereException, t.getMessage());
        }
        return this;
    }
}
