/*
 * Opens the Huawei system manager's protected-apps screen, but only on devices where that screen
 * exists. askUser first asks the package manager whether an activity with that component name
 * resolves. Only if it does, the screen is started with an `am start` shell command aimed at the
 * current user's serial number. The serial is read through reflection on Process.myUserHandle and
 * UserManager.getSerialNumberForUser, and any lookup failure yields an empty string.
 */
package com.norvivel.mdm.android.client.core.providers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.norvivel.mdm.android.client.base.ApplicationContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class HuaweiDoze {
    public static void askUser(Context context) {
        ifHuaweiAlert(context);
    }

    private static void ifHuaweiAlert(Context context) {
        Intent intent = new Intent();
        intent.setClassName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // The intent serves only to test whether the screen resolves; the activity itself is
        // launched through the shell command below.
        if (isCallable(intent))
            huaweiProtectedApps();
    }

    private static boolean isCallable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category; an
        // empty list means the screen is absent and nothing is launched.
        List<ResolveInfo> list = ApplicationContext.getContext().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private static void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            Process process = Runtime.getRuntime().exec(cmd);
            // Closing stdin first tells the child process there is no input. waitFor then blocks
            // until the am command exits, and the remaining streams are closed to release their
            // handles.
            process.getOutputStream().close();
            process.waitFor();
            process.getInputStream().close();
            process.getErrorStream().close();
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; an
            // IOException, by contrast, is dropped silently.
            Thread.currentThread().interrupt();
        }
    }

    private static String getUserSerial() {
        Object userManager = ApplicationContext.getContext().getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            // Both lookups go through reflection, so a missing method surfaces as
            // NoSuchMethodException and ends in the empty-string return below.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }
}
