// Stand-in for Google's DPC support library (no served artifact): records, per admin, that
// managed configurations were enabled; there is no Play Store on the host to deliver them.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ManagedConfigurationsSupport {

    private static final Set<ComponentName> ENABLED = Collections.synchronizedSet(new HashSet<>());
    private final ComponentName admin;

    public ManagedConfigurationsSupport(Context context, ComponentName admin) {
        this.admin = admin;
    }

    public void enableManagedConfigurations() {
        ENABLED.add(admin);
    }
}
