/*
 * Decides whether the connect icon is shown. It returns true only for the two waiting states, and
 * false for null and every other state.
 */
package com.norvivel.mdm.android.client.ui;

import com.norvivel.mdm.android.client.main.MDMWrapper;

class StateHelper {
    public static boolean showConnectIcon(MDMWrapper.HiddenState hiddenState) {
        // Switching on a null enum would throw a NullPointerException, so null is handled first.
        if (hiddenState == null) {
            return false;
        } else {
            switch(hiddenState)
            {
                case WAITING_AFTER_CONNECTION_ERROR:
                case WAIT_FOR_NEXT_CONNECTION:
                    return true;
            }
        }
        return false;
    }
}
