/*
 * Runs Knox and SAFE license commands. activateLicenseAsync and activateLicense both pass the SAFE
 * and Knox keys to SAFE.reactivate and save the current action. The async form also marks the
 * payload as waiting for the user, stores a reminder record, and can finish at once through
 * automaticActivation. The simple* commands call the Knox license and device managers directly,
 * deactivateKnoxLicense removes a temporary license kept in the wrapper's storage, and
 * reactivateLicense delegates to reactivate. The static showActivationForSAFE opens the
 * ActivateSAFE screen as the root of a fresh task.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.app.Activity;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.ui.ActivateSAFE;
import com.norvivel.mdm.android.client.ui.KnoxLicense;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import org.json.JSONObject;

public class CallEnterpriseLicenseModel extends Call {

    private final static String TAG = Constants.TAG_PREFFIX + "ELM";

    public CallEnterpriseLicenseModel(Payload payload, JSONObject macros, String module, JSONObject call) {
        super(payload, macros, module, call);
    }

    public static void showActivationForSAFE(Activity activity) {

        Intent intent = new Intent(activity, ActivateSAFE.class);
        // NEW_TASK together with CLEAR_TASK empties any existing task before ActivateSAFE starts,
        // so pressing back cannot return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
                .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivity(intent);
    }

    @Override
    public Call execute() throws Exception {
        if (is("activateLicenseAsync")) {
            // The mode must be stored before the automatic-activation checks below, because
            // automaticActivation reads it back from the same key.
            if (has("knox_activation_mode")) {
                MDM.DB().setLong(
                        Constants.Keys.KnoxActivationMode.name(),
                        getI("knox_activation_mode")
                );
            }

            SAFE.reactivate(
                    getPayload().getWrapper(),
                    optS("key"),
                    optS("knoxLicense"),
                    optS("knox30Key"),
                    optS("knox30BackwardsKey")
            );
            SafeCompatibilityLayer.saveActivationParameters(getPayload().getCurrentAction());

            // The call reports success even though activation is still pending; the
            // KNOX_LICENSE_WAIT async status marks the payload as awaiting the user.
            setStatus(Status.success);
            setMessage("Waiting for user");
            getPayload().setAsyncStatus(Payload.Async.KNOX_LICENSE_WAIT);

            // Persist to remind the user to activate
            JSONCursor jsonCursor = new JSONCursor();
            jsonCursor.put("safeKey", optS("key"));
            jsonCursor.put("knoxKey", optS("knoxLicense"));
            jsonCursor.put("knox30Key", optS("knox30Key"));
            // The reminder expires 86,400,000 ms, or 24 hours, after now; with now at 1,000 ms it
            // expires at 86,401,000.
            jsonCursor.put("expires", System.currentTimeMillis() + 86400000);

            jsonCursor.put("fileCommandId", getPayload().getFileCommandId());
            jsonCursor.put("currentAction", getPayload().getCurrentAction());

            // Every async activation writes to the same Policies key, so the newest reminder is
            // the one stored.
            MDMWrapper.getInstance().getDB().upsert(
                    Constants.Collections.Policies.toString(),
                    Constants.Keys.ELM_ActivationReminder.toString(),
                    jsonCursor);

            // Two triggers lead to automaticActivation: the automaticAcceptance parameter, or
            // superuser mode with SEC_PROFILE_AUTO_KNOX set to "1". Either one only acts when the
            // stored activation mode is 3; otherwise the method falls through and returns with the
            // waiting status.
            if (getB("automaticAcceptance")) {
                CallEnterpriseLicenseModel m = automaticActivation();
                if (m != null) {
                    return m;
                }
            }

            if (MDM.SU() && StringHelper.equals(MDMWrapper.loadString(ApplicationContext.getContext(), "SEC_PROFILE_AUTO_KNOX"), "1")) {
                CallEnterpriseLicenseModel m = automaticActivation();
                if (m != null) {
                    return m;
                }
            }

        } else if (is("activateLicense")) {
            SAFE.reactivate(
                    getPayload().getWrapper(),
                    optS("key"),
                    optS("knoxLicense"),
                    optS("knox30Key"),
                    optS("knox30BackwardsKey")
            );
            SafeCompatibilityLayer.saveActivationParameters(getPayload().getCurrentAction());

        } else if (is("simpleDeactivateLicense")) {
            // These simple commands have no catch of their own, so an error from the license
            // manager propagates out of execute instead of becoming a failure status.
            KnoxEnterpriseLicenseManager.getInstance(getContext()).deActivateLicense(
                    getS("licenseKey")
            );

            setSuccess(null);
        } else if (is("simpleReactivateLicense")) {
            KnoxEnterpriseLicenseManager.getInstance(getContext()).activateLicense(
                    getS("licenseKey")
            );

            setSuccess(null);
        } else if (is("simpleTestLicense")) {
            // Applies two Knox settings, a fixed time zone and permission for firmware
            // auto-update, and then reports success; any failure is thrown out of execute.
            EnterpriseDeviceManager.getInstance(getContext())
                    .getDateTimePolicy()
                    .setTimeZone("America/Sao_Paulo")
            ;

            EnterpriseKnoxManager.getInstance(getContext())
                    .getAdvancedRestrictionPolicy()
                    .allowFirmwareAutoUpdate(true);

            setSuccess(null);
        } else if (is("deactivateKnoxLicense")) {
            // The temporary license is read with a null default, and a missing value turns into a
            // failed result through mustBeTrue(false).
            String temporaryLicense = getPayload().getWrapper().getDB()
                    .getString(
                            SharedStorageUID.Names.TemporaryKnoxEnterpiseLicense.toString(),
                            null
                    );

            if (temporaryLicense != null) {
                KnoxCompatibilityLayer.removeLicense(getContext(), temporaryLicense);
                mustBeTrue(true);
            } else {
                mustBeTrue(false);
            }
        } else if (is("reactivateLicense")) {
            return reactivate();
        } else {
            setFailure(ErrorTag.UnknownFunction);
            // Besides the UnknownFunction failure, the payload receives a numeric error code.
            getPayload().setErrorCode(411005);
        }

        return this;
    }

    /**
     * Returns this after success when the stored KnoxActivationMode is 3, which first sets the
     * ActivateSafe policy to false and then calls KnoxLicense.TT_activate. For any other mode,
     * including the default 0 when none was stored, it does nothing and returns null, so the
     * caller keeps its waiting status.
     */
    private CallEnterpriseLicenseModel automaticActivation() {
        AppLog.i(TAG, "Autoupdating KNOX");
        if (MDM.DB().getLong(Constants.Keys.KnoxActivationMode.name(), 0) == 3L) {
            PolicyHelper.setPolicy(
                    Constants.PolicyType.ActivateSafe,
                    false
            );
            KnoxLicense.TT_activate(getContext());
            setSuccess(null);
            return this;
        }
        return null;
    }

    /**
     * A knoxLicense parameter, when present, takes precedence. If it is empty, the method fails
     * with InvalidParameters even when a key is also supplied; the key is only used when
     * knoxLicense is absent.
     */
    private Call reactivate() {
        if (contains("knoxLicense")) {
            if (getS("knoxLicense").length() > 0) {
                KnoxCompatibilityLayer.reactivateLicense(
                        getContext(),
                        getS("knoxLicense")
                );
                return setSuccess(null);
            }
        } else if (contains("key")) {
            SafeCompatibilityLayer.activateLicense(
                    getContext(),
                    getS("key")
            );
            return setSuccess(null);
        }
        return setFailure(ErrorTag.InvalidParameters);
    }
}
