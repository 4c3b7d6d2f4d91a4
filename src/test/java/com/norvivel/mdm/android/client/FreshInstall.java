package com.norvivel.mdm.android.client;

import androidx.work.impl.WorkManagerImpl;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.ui.PhoneNumberConfirmationActivity;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric keeps the app's static state from one test to the next in the same JVM, while each test gets a new
 * Application with new files and databases. This clears the app's singletons, as a fresh process would have them.
 */
public final class FreshInstall {

    private FreshInstall() {
    }

    public static void reset() throws Exception {
        // The last test's work may still run: it would write into this test's files once the singletons are new.
        Field last = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        last.setAccessible(true);
        if (last.get(null) != null) {
            ExecutorService executor = (ExecutorService) ((WorkManagerImpl) last.get(null)).getConfiguration().getExecutor();
            executor.shutdown();
            executor.awaitTermination(60, TimeUnit.SECONDS);
        }
        // ... and so may its background tasks (a phone-number confirmation waits a minute): they end with the process.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AsyncTask #")) {
                t.interrupt();
            }
        }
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
