// Stand-in for the Knox SDK class com.samsung.android.knox.multiuser.MultiUserManager (the real one exists only on
// Samsung devices): keeps whether several users are allowed; whether they are supported comes from the system.
package com.samsung.android.knox.multiuser;

import android.os.UserManager;

public class MultiUserManager {
    private boolean multipleUsersAllowed = true;

    public synchronized boolean allowMultipleUsers(boolean allow) {
        multipleUsersAllowed = allow;
        return true;
    }

    public synchronized boolean multipleUsersAllowed() { return multipleUsersAllowed; }
    public synchronized boolean isUserCreationAllowed() { return multipleUsersAllowed; }
    public synchronized boolean isUserRemovalAllowed() { return multipleUsersAllowed; }

    public boolean multipleUsersSupported() {
        return UserManager.supportsMultipleUsers();
    }
}
