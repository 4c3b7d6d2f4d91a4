/*
 * Moves a parsed ActivationPayload through activation: evolve chooses PIN confirmation,
 * work-profile provisioning or device-admin activation, and finalizeActivation stores the payload,
 * logs enrollment, restarts on DefaultActivity and forces a server connection. State between steps
 * lives in MDMWrapper strings and flags; a stored KMEActivation string skips the PIN and
 * work-profile steps, and storeActivation clears it.
 */
package com.norvivel.mdm.android.client.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.AuditLogPolicy;
import com.norvivel.mdm.android.client.ui.ActivateAdminActivity;
import com.norvivel.mdm.android.client.ui.ActivationActivity;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.PinConfirmationActivity;
import com.norvivel.mdm.android.client.ui.UninstallHelper;

import java.io.IOException;

public class ActivationLogic {

    public static final String CODE_FILENAME = "activation_code";
    public static final String NEW_ACTIVATION = "new_activation";
    private static final String PAYLOAD = "payload";
    /**
     * When a payload's PIN field equals this value, mustConfirmPin returns false and the PIN
     * confirmation step is skipped.
     */
    private static final String NO_PIN_REQUEST_CODE = "1234";

    public static void evolve(ActivationPayload payload, ActivationActivity activationActivity) {

        // The bundle carries the payload to whichever screen is started next.
        Bundle b = new Bundle();
        b.putSerializable(PAYLOAD, payload);


        if (MDMWrapper.loadString(activationActivity, Constants.Flags.KMEActivation.toString()) != null) {
            // DO NOT CHANGE DA, just finish...
        } else {

            // E.g. a payload with PIN "5678" and pinConfirmed still false goes to
            // PinConfirmationActivity and evolve returns; PIN "1234" skips this step.
            if (!payload.isPinConfirmed() && mustConfirmPin(payload)) {
                Intent pinScreen = new Intent(activationActivity, PinConfirmationActivity.class);
                pinScreen.putExtras(b);
                activationActivity.startActivity(pinScreen);
                return;
            } else {
                if ((payload.getExtra() != null) && payload.getExtra().toLowerCase().startsWith("afw:")) {

                    UninstallHelper.kick(activationActivity);

                    // The alias is the lowercased text after the four-character "afw:" prefix, so
                    // an extra of "AFW:Sales" gives "sales".
                    String mappingAlias = payload.getExtra().toLowerCase().substring(4);
                    boolean inProgress = AFWHelper.provisionWorkProfile(activationActivity, payload.serialize(), mappingAlias);

                    // When provisioning could not start, the activation screen is told to go back;
                    // either way this branch ends here and never reaches the device-admin step.
                    if (!inProgress) {
                        activationActivity.goBack(false);
                    }

                    return;

                }
            }
        }

        if (!MDMDeviceAdmin.isEnabled(activationActivity)) {
            Intent adminScreen = new Intent(activationActivity, ActivateAdminActivity.class);
            adminScreen.putExtras(b);
            activationActivity.startActivity(adminScreen);
        } else {
            finalizeActivation(payload, activationActivity);
        }

    }

    public static void finalizeActivation(ActivationPayload payload, Context context) {

        // Storing comes first, so the activation code and flags are already saved when
        // DefaultActivity and the forced connection start.
        storeActivation(payload, context);

        AuditLogPolicy.push(AuditLogPolicy.EventType.Enrollment, AuditLogPolicy.Level.Info, payload.getData());

        Intent intent = new Intent(context, DefaultActivity.class);
        // NEW_TASK lets the activity start from a plain Context, and CLEAR_TASK removes the
        // activation screens beneath DefaultActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnActivationFinished, false);

    }

    private static boolean mustConfirmPin(ActivationPayload payload) {
        return !payload.getPin().equals(NO_PIN_REQUEST_CODE);
    }


    /**
     * Drops the first and last characters before Base64 decoding, so input shorter than two
     * characters throws from substring; the bytes become a String in the platform default charset.
     */
    public static String decode(String s) throws IOException {
        return new String(Base64.decode(s.substring(1, s.length()-1)));
    }


    public static void storeActivation(ActivationPayload payload, Context context) {

        MDMWrapper.removeString(Constants.Flags.KMEActivation.toString());

        String code = payload.serialize();
        MDMWrapper.storeString(context, ActivationLogic.CODE_FILENAME, code);
        MDMWrapper.storeString(context, ActivationLogic.NEW_ACTIVATION, Long.toString(System.currentTimeMillis()));

        MDMWrapper.setFlag(Constants.Flags.LastActivationAt.toString(), context);
        MDMWrapper.removeFlag(Constants.Flags.LastDeactivation.toString(), context);

    }

    public static boolean hasBeenDeactivated(DefaultActivity activity) {
        long  activationTimestamp = MDMWrapper.getFlag(activity, Constants.Flags.LastActivationAt.toString());
        long deactivationTimestamp = MDMWrapper.getFlag(activity, Constants.Flags.LastDeactivation.toString());

        return deactivationTimestamp > -1 || (deactivationTimestamp > activationTimestamp);

    }


}
