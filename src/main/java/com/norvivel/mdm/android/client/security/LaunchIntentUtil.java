package com.norvivel.mdm.android.client.security;

import android.os.PersistableBundle;

/**
 * Reads the launch options from the provisioning admin-extras bundle (PostProvisioningTask):
 * whether setup asked for a synchronous sign-in, whether the device is a dedicated (COSU) device,
 * and the account that was added during setup. A missing bundle or key means false / null.
 */
public class LaunchIntentUtil {

    private static final String SYNCHRONOUS_AUTH = "synchronous_auth";
    private static final String COSU = "cosu";
    private static final String ACCOUNT_NAME = "account_name";

    public static boolean isSynchronousAuthLaunch(PersistableBundle extras) {
        return extras != null && extras.getBoolean(SYNCHRONOUS_AUTH, false);
    }

    public static boolean isCosuLaunch(PersistableBundle extras) {
        return extras != null && extras.getBoolean(COSU, false);
    }

    public static String getAddedAccountName(PersistableBundle extras) {
        return extras == null ? null : extras.getString(ACCOUNT_NAME);
    }
}
