/*
 * Handles container lifecycle commands by function name: it reports the container status, locks,
 * unlocks or removes the container, and answers license activation with a fixed already-exists
 * failure. Lock, unlock and remove pause two seconds after the Knox call. An unknown name is
 * flagged as not supported, and every exception or error ends as a failure on the returned call.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxEnterpriseContainerManager extends Call {
    public CallKnoxEnterpriseContainerManager(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    @Override
    public Call execute() {
        try {
            // This branch records neither success nor failure for activateContainer.
            if (is("activateContainer")) {
                // Nothing to do when activating the container
            } else if (is("activateLicense")) {
                try {
                    setFailure(ErrorTag.ContainerAlreadyExists);
                    // Any throwable here is logged with its stack and rethrown, so the outer
                    // catches still record it on the call.
                    getPayload().setErrorCode(411006);
                } catch (Throwable t) {
                    AppLog.e(TAG, t.getMessage(), t);
                    throw t;
                }
            } else if (is("getStatus")) {
                setSuccess("" + KNOX3.container().getStatus());

            } else if (is("lock")) {
                boolean res = KNOX3.container().lock();
                mustBeTrue(res);
                waitSomeTime();
            } else if (is("unlock")) {
                boolean res = KNOX3.container().unlock();
                mustBeTrue(res);
                waitSomeTime();
            } else if (is("removeContainer")) {
                // Removal goes through the static manager with the id from KNOX3, and a return of
                // 0 counts as success.
                int result =
                        KnoxContainerManager.removeContainer(KNOX3.getContainerId());
                mustBeTrue(result == 0);
                waitSomeTime();
            } else {
                setFailure(ErrorTag.UnknownFunction);
                getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
            }
        } catch (Exception e) {
            setFailure(ErrorTag.Exception, e.getMessage());
        } catch (Throwable t) {
            setFailure(ErrorTag.SevereException, t.getMessage());
        }
        return this;
    }

    /**
     * Blocks the calling thread for 2000 ms before logging, so execute returns only after the
     * pause; an interrupt is an Exception and ends up as an Exception failure in execute.
     */
    private void waitSomeTime() throws InterruptedException {
        Thread.sleep(1000 * 2);
        AppLog.d(TAG, "Waiting some time after the operation");
    }
}
