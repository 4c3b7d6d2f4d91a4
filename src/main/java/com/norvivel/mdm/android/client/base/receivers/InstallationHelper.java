/*
 * Records when the app inventory changed and checks whether the saved client state is one of a
 * fixed set of HiddenState values.
 */
package com.norvivel.mdm.android.client.base.receivers;

import android.content.Context;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.main.MDMWrapper;

public class InstallationHelper {

    public static void process(final Context context) {

        // Stores the current time in epoch milliseconds under the AppInventoryChange key in the
        // MDM database.
        MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(),
                System.currentTimeMillis());
    }

    /**
     * Returns false when no "state" string is saved or when it is not the name of a HiddenState
     * constant, because valueOf throws for unknown names.
     */
    public static boolean inValidState(Context context) {

        String s = MDMWrapper.loadString(context, "state");

        if (s == null) {
            return false;
        }

        int ordinal;
        try {
            ordinal = MDMWrapper.HiddenState.valueOf(s).ordinal();
        } catch (Exception e) {
            return false;
        }
        // valid states are identified by their position in HiddenState
        switch (ordinal) {
            case 5:
            case 4:
            case 7:
            case 3:
            case 6:
                return true;
        }
        return false;
    }
}
