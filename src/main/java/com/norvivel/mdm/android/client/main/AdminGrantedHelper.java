/*
 * Checks whether this app's device admin is enabled and stores the negation under the AdminGranted
 * policy, so that policy is true exactly when admin rights are missing.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class AdminGrantedHelper {
    public static void check() {
        boolean granted = MDMDeviceAdmin.isEnabled(ApplicationContext.getContext());
        PolicyHelper.setPolicy(Constants.PolicyType.AdminGranted, !granted);
    }
}
