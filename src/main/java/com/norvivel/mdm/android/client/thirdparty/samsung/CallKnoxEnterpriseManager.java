/*
 * Dispatches enterprise-level Knox commands: SDK version query, container lock and unlock, storing
 * a transparency mode or a license string in the wrapper's database, and container removal or
 * wipe. removeContainer also deletes both stored keys before removing, while wipeContainer removes
 * the container and keeps them. A static check reports whether a container exists with status 91.
 * Two private helpers poll the container status until it matches a requested code, and activate
 * the license stored under knox_license.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.Context;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallKnoxEnterpriseManager extends Call {
    /**
     * Log tag for every MDMLogger line this class writes, including trace output.
     */
    private final String logTag = "CallKnoxEnterpriseManager";

    public CallKnoxEnterpriseManager(Payload wrapper, JSONObject jRoot, String forFunction, JSONObject payload) {
        super(wrapper, jRoot, forFunction, payload);
    }

    /**
     * Returns true only when KNOX3 reports a container and its status equals 91; no container, any
     * other status, or any throwable gives false.
     */
    public static boolean isContainerReady(Context context) {
        try {
            if (KNOX3.hasKnoxContainer()) {
                return (KNOX3.container().getStatus() == 91);
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public Call execute() {
        try {
            if (is("getVersion")) {
                String verRel = KNOX3.getSDKVersion();
                setSuccess("" + verRel);
            } else if (is("lockContainer")) {
                final boolean res = KNOX3.container().lock();
                mustBeTrue(res);
            } else if (is("unlockContainer")) {
                final boolean res = KNOX3.container().unlock();
                mustBeTrue(res);
            } else if (is("setTransparency")) {
                // valueOf throws for a mode that is not a constant name, including null, so such a
                // mode becomes an Exception failure and nothing is stored.
                String kt = getS("mode");
                getPayload().getWrapper().getDB().setString("knox_transparency", Constants.KnoxTransparencyStatus.valueOf(kt).toString());
                setSuccess(null);
            } else if (is("activate")) {
                // Only stores the license and sets no success here; acticateLicense later reads
                // this same key to activate it.
                String license = getS("license");
                getPayload().getWrapper().getDB().setString("knox_license", license);
                trace("storing new license");
            } else if (is("createContainer")) {
                // Not supported here
                setFailure(ErrorTag.NoSuchMethodError);
            } else if (is("removeContainer")) {
                // Both keys are dropped before removal is attempted, so they are gone even when
                // removeContainer returns non-zero or throws.
                getPayload().getWrapper().getDB().remove("knox_license");
                getPayload().getWrapper().getDB().remove("knox_transparency");

                int result = KnoxContainerManager.removeContainer(KNOX3.getContainerId());
                mustBeTrue(result == 0);
            } else if (is("wipeContainer")) {
                int result =
                        KnoxContainerManager.removeContainer(KNOX3.getContainerId());
                mustBeTrue(result == 0);
            } else {
                setFailure(ErrorTag.UnknownFunction);
                getPayload().setErrorCode(411005);
            }
        } catch (Exception e) {
            setFailure(ErrorTag.Exception, e.getMessage());
        } catch (Throwable t) {
            setFailure(ErrorTag.SevereException, t.getMessage());
        }
        return this;
    }

    /**
     * Polls once per second and checks the elapsed time first, so it gives up with a Timeout
     * failure on the first check past 60 s, after about 61 sleeps. Code 1 accepts status -1, 91 or
     * 94, and code 2 also accepts 95; any other code never matches, so only the timeout ends the
     * loop. An iteration with no container just sleeps again.
     */
    private void waitForGoodState(int desiredStateCode) throws Exception {
        boolean waiting = true;
        long start = System.currentTimeMillis();
        while (waiting) {
            Thread.sleep(1000);
            // Integer division truncates, so time counts whole seconds; it exceeds 60 only after
            // 61 full seconds, for example 60999 ms gives 60 and does not time out.
            long time = (System.currentTimeMillis() - start) / 1000;
            trace("Waiting for good container: " + time);
            if (time > 60) {
                trace("Timeout, cancelling");
                this.setFailure(ErrorTag.Timeout);
                break;
            }

            if (KNOX3.hasKnoxContainer()) {
                int status = KNOX3.container().getStatus();
                trace("Container found. Current status = " + status);
                // Statuses at which the container counts as settled for the requested code
                boolean sub = false;
                if (desiredStateCode == 1 && (
                        status == -1 ||
                                status == 91 ||
                                status == 94
                )) {
                    sub = true;
                }
                if (desiredStateCode == 2 && (
                        status == -1 ||
                                status == 91 ||
                                status == 94 ||
                                status == 95
                )) {
                    sub = true;
                }

                if (sub) {
                    trace("Breaking loop...");
                    break;
                }
            }
        }
    }

    /**
     * Activates the license that activate stored, then sleeps before setting success: for
     * waitAfterLicenseMillis when the payload has that key, otherwise 15000 ms (1500 * 10). A null
     * value gives EmptyLicense. An empty string, which is also the default passed to getString,
     * gives InvalidParameters.
     */
    private void acticateLicense() {
        String license = this.getPayload().getWrapper().getDB().getString("knox_license", "");
        trace("Save KNOX_LICENSE");
        try {
            if (license == null) {
                this.setFailure(ErrorTag.EmptyLicense);
            } else if (license.length() == 0) {
                this.setFailure(ErrorTag.InvalidParameters);
            } else {
                KnoxEnterpriseLicenseManager.getInstance(this.getContext()).activateLicense(license);
                MDMLogger.writeInfo(this.logTag, "activateLicense OK");

                if (contains("waitAfterLicenseMillis")) {
                    Thread.sleep(this.getI("waitAfterLicenseMillis"));
                } else {
                    Thread.sleep(1500 * 10);
                }
                setSuccess(null);
            }
        } catch (Exception e) {
            this.setFailure(ErrorTag.Exception, e.getMessage());
        } catch (Throwable t) {
            this.setFailure(ErrorTag.SevereException, t.getMessage());
        }
    }

    private void trace(String message) {
        MDMLogger.writeInfo(this.logTag, message);
    }
}
