/*
 * Connects the client's internal MDMWrapper.HiddenState to what the user sees. It maps hidden
 * states to VisualStatus values and turns a status into localized text. It also persists the
 * current status in encrypted storage by enum name: setStatus writes the name and getStatus parses
 * it back, returning null when nothing usable is stored.
 */
package com.norvivel.mdm.android.client.main;

import android.content.Context;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

public class VisualStatusHelper {

    public static VisualStatus convert(MDMWrapper.HiddenState hiddenState) {

        // Switching on a null hiddenState throws NullPointerException.
        switch (hiddenState) {
            case DEACTIVATED:
                return VisualStatus.Deactivated;
            case OFFLINE:
                return VisualStatus.Offline ;
            case WAITING_AFTER_CONNECTION_ERROR:
                return VisualStatus.WaitingAfterError;
            case CONNECTING:
                return VisualStatus.CheckingPolicyPeriodically;
            case WAIT_FOR_NEXT_CONNECTION:
                return VisualStatus.Idle;
            case WITHOUT_NETWORK:
                return VisualStatus.WithoutNetwork;
            // Every hidden state not listed above, including any added to HiddenState later, is
            // shown as Busy.
            default:
                return VisualStatus.Busy;
        }

    }


    public static String translate(Context context, VisualStatus status) {

        switch (status) {
            case ExecutingFileCommand:
                return context.getString(R.string.visual_status_executing_file_command);
            case Connecting:
                return context.getString(R.string.visual_status_connecting);
            case ConnectingToServer:
                return context.getString(R.string.visual_status_connecting_to_server);
            case ConnectionError:
                return context.getString(R.string.visual_status_connection_error);
            case ConnectionSuccess:
                return context.getString(R.string.visual_status_connection_success);
            case GatheringInventory:
                return context.getString(R.string.visual_status_gathering_inventory);
            case SendingInventory:
                return context.getString(R.string.visual_status_sending_inventory);
            case ReceivingResponse:
                return context.getString(R.string.visual_status_receiving_response);
            case Initiating:
                return context.getString(R.string.visual_status_initiating);
            case Deactivated:
                return context.getString(R.string.visual_status_deactivated);
            case CheckingPolicyPeriodically:
                return context.getString(R.string.visual_status_checking_policy_periodically);
            case Offline:
                return context.getString(R.string.visual_status_offline);
            case WaitingAfterError:
                return context.getString(R.string.visual_status_waiting_after_error);
            case Idle:
                // Idle deliberately shows no text, returning an empty string instead of a
                // resource.
                return "";
            case WithoutNetwork:
                return context.getString(R.string.visual_status_without_network);
            // The default covers Busy and any status without its own case.
            default:
                return context.getString(R.string.visual_status_busy);
        }
    }

    public static VisualStatus getStatus() {
        String type = null;
        try {
            // If no status has been saved, the method returns null instead of a default status.
            if ((type = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(Constants.Keys.VisualStatus.toString(), null)) == null){
                return null;
            }
            else {
                // valueOf throws IllegalArgumentException for a name no longer in the enum; the
                // catch below turns that into null.
                return VisualStatus.valueOf(type);
            }
        }
        catch (Throwable e){
            // Storage failures also yield null, so callers must handle null both for "never set"
            // and for "unreadable".
            return null;
        }
    }

    public static void setStatus(VisualStatus visualStatus) {
        // A null visualStatus throws NullPointerException at toString before anything is stored.
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.VisualStatus.toString(), visualStatus.toString());
    }
}
