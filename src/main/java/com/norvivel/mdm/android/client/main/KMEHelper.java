/*
 * Marks an outgoing parameter set with is_kme_device and enrollment_program, checking stored
 * signals in a fixed order: the activation password, the ZTE flag, the KME flag, saved enrollment
 * data, then the stored activation origin. The password and ZTE checks end the method early. Any
 * error is logged, and parameters already added stay in p.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.ui.JS;

import org.json.JSONObject;

public class KMEHelper {

    private static final String TAG = Constants.TAG_PREFFIX;

    static public void addParameters(HTTPURLParameter p, MDMWrapper w) {
        try {
            // activation_data password is "KME" for KME devices
            try {
                // Any Throwable while reading activation_data is swallowed, so the remaining
                // checks still run.
                String password = MDMWrapper.getInstance().getDB().getObject("activation_data").getS("password");
                if (password != null && password.equalsIgnoreCase("kme")) {
                    p.addParameter("is_kme_device", "1");
                    p.addParameter("enrollment_program", "1");
                    return;
                }
            } catch (Throwable tt) { }

            // AfW ZTE
            if (MDMWrapper.hasFlag(w.getAppContext(), Constants.Flags.ZTEDevice.toString())) {
                // ZTE devices report enrollment_program 2 and is_kme_device 0, while KME devices
                // report 1 for both.
                p.addParameter("enrollment_program", "2");
                p.addParameter("is_kme_device", "0");
                return;
            }

            boolean kmeDevice = MDMWrapper.hasFlag(w.getAppContext(), Constants.Flags.KMEDevice.toString());
            try {
                // Any non-empty activation.kme value marks the device. A parse failure is logged
                // as a warning and leaves the flag as hasFlag set it.
                String enrollmentDataText = MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString());
                if (enrollmentDataText != null) {
                    JSONObject ed = new JSONObject(enrollmentDataText);
                    String activation = JS.s(JS.doc(ed, "activation"), "kme");
                    if (activation.length() > 0) {
                        kmeDevice = true;
                    }
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }

            // Consulted only when no earlier signal marked the device. Both KME and KME_DO match,
            // ignoring case.
            if (!kmeDevice) {
                // ActivationOrigin = KME/KME_DO
                String activationOrigin = MDMWrapper.getInstance().getDB().getString(Constants.Keys.ActivationOrigin.name(), "");
                if (StringHelper.equalsIgnoreCase(activationOrigin, "KME")) {
                    kmeDevice = true;
                } else if (StringHelper.equalsIgnoreCase(activationOrigin, "KME_DO")) {
                    kmeDevice = true;
                }
            }

            // With no signal, only is_kme_device=0 is sent and enrollment_program is left out.
            p.addParameter("is_kme_device", kmeDevice ? "1" : "0");
            if (kmeDevice) {
                p.addParameter("enrollment_program", "1");
            }

        } catch(Throwable t) {
            AppLog.e(TAG, t.getMessage());
        }
    }

}
