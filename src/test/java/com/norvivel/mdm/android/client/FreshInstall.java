package com.norvivel.mdm.android.client;

import androidx.work.impl.WorkManagerImpl;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.ui.PhoneNumberConfirmationActivity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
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
        if (workManager() != null) {
            ExecutorService executor = (ExecutorService) workManager().getConfiguration().getExecutor();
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

    /**
     * Waits until the work this test's app set off has ended (a connection a broadcast or a tap started near the end).
     * Work writes into whatever app ApplicationContext holds, so a test ends with this before the next test's app is
     * made; work still delayed then dies with the test's looper, and reset() shuts down what is left.
     */
    public static void settle() throws Exception {
        WorkManagerImpl workManager = workManager();
        if (workManager == null) {
            return;
        }
        ThreadPoolExecutor workers = (ThreadPoolExecutor) workManager.getConfiguration().getExecutor();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) workManager.getConfiguration().getTaskExecutor();
        // Idle three checks in a row: a task hands on to the next, or to the main looper, before it ends.
        for (int idle = 0, i = 0; idle < 3 && i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = workers.getActiveCount() + workers.getQueue().size() + tasks.getActiveCount() + tasks.getQueue().size() > 0;
            idle = busy ? 0 : idle + 1;
            Thread.sleep(50);
        }
    }

    /** The last test's WorkManager, or null; getInstance would make one. */
    private static WorkManagerImpl workManager() throws Exception {
        Field last = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        last.setAccessible(true);
        return (WorkManagerImpl) last.get(null);
    }

    private static void clear(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
