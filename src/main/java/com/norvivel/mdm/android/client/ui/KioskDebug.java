/*
 * Replaces the kiosk app with the APK in the given file while kiosk mode is lifted. The kiosk app
 * is started first, then kiosk mode is disabled, the old package is uninstalled, and the new file
 * is installed. Kiosk mode is then re-enabled for the same package, with one-second pauses between
 * steps that can block the calling thread for about three seconds.
 */
package com.norvivel.mdm.android.client.ui;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.io.File;

public class KioskDebug {

    public static void install(File f) throws InterruptedException {
        ApplicationPolicy app_policy = KNOX.getEnteprisePolicy(ApplicationContext.getContext()).getApplicationPolicy();
        app_policy.startApp("com.norvivel.android.mdm.kiosk","com.norvivel.android.mdm.kiosk.MainActivity");
        Thread.sleep(1000);
        KioskMode kiosk = KNOX3.getKiosk();
        kiosk.disableKioskMode();
        // Uninstall failures are ignored so the install and the return to kiosk mode still run,
        // for example when the package is not installed.
        try {
            app_policy.uninstallApplication("com.norvivel.android.mdm.kiosk",false);
        } catch( Throwable t ) {}
        Thread.sleep(1000);
        SAFE.installApplication(ApplicationContext.getContext(), f.getAbsolutePath(), false);
        Thread.sleep(1000);
        kiosk.enableKioskMode("com.norvivel.android.mdm.kiosk");
    }
}
