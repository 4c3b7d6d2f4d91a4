// Stand-in for the Knox SDK class com.samsung.android.knox.container.ContainerConfigurationPolicy (the real one
// exists only on Samsung devices): keeps the shortcuts and the contacts sharing switch set through it.
package com.samsung.android.knox.container;

import java.util.LinkedHashSet;
import java.util.Set;

public class ContainerConfigurationPolicy {
    private final Set<String> personalShortcuts = new LinkedHashSet<>();
    private boolean contactsSharing;

    public synchronized boolean addHomeShortcutToPersonal(String packageName, String className) {
        return packageName != null && personalShortcuts.add(packageName + "/" + className);
    }

    public synchronized boolean setContactsSharingEnabled(boolean enable) {
        contactsSharing = enable;
        return true;
    }
}
