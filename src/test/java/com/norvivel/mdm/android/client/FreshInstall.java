package com.norvivel.mdm.android.client;

import androidx.work.impl.WorkManagerImpl;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.ui.PhoneNumberConfirmationActivity;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static state from one test to the next in the same JVM, while each test gets a new
 * Application with new files and databases. This clears the app's singletons, as a fresh process would have them.
 */
public final class FreshInstall {

    private FreshInstall() {
    }

    public static void reset() throws Exception {
        clear(MDMWrapper.class, "instance", null);
        clear(ThreadSafeEncryptedNoSQLStorage.class, "instance", null);
        clear(ApplicationContext.class, "started", false);
        clear(WorkManagerImpl.class, "sDefaultInstance", null);
        clear(WorkManagerImpl.class, "sDelegatedInstance", null);
        clear(PhoneNumberConfirmationActivity.class, "activityVisible", false);
    }

    private static void clear(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
