/*
 * Runs one pass of the MDM background loop and times it. A pass starts the daemon listeners, opens
 * a DaemonServiceWorker environment, handles a pending boot event, runs the location and
 * secondary-user background hooks around the engine's evolve step, then closes everything.
 * Failures are caught and logged by kind so that execute itself never throws.
 */
package com.norvivel.mdm.android.client.base.receivers;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.daemon.DaemonServiceListeners;
import com.norvivel.mdm.android.client.daemon.DaemonServiceWorker;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.filecommands.FileTools;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.ui.LocationPolicyManager;
import com.norvivel.mdm.android.client.ui.SecondaryUserHelper;

import java.io.File;

public class AppService {
    private static final String TAG = Constants.TAG_PREFFIX + "APPS";

    /**
     * Logs the start and elapsed time around run(). Exceptions go to MDMLogger as exceptions,
     * NoSuchMethodError and other throwables as warnings, and the duration line is printed in all
     * cases.
     */
    public void execute() {
        long startTime = System.currentTimeMillis();
        try {
            // Building the status string may fail; that is ignored so it cannot stop the pass.
            AppLog.d(TAG, "AppService [START!] " + MDM.STATUS());
        } catch (Throwable t) {
        }
        MDMWrapper.HiddenState state = MDMWrapper.HiddenState.UNKNOWN;
        try {
            state = run();
        } catch (Exception e) {
            MDMLogger.writeException(ApplicationContext.getContext(),
                    MDMLogger.LOG_TAG_MDM_EVENT,
                    "Alarm-service", e);
        } catch (NoSuchMethodError e) {
            MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_EVENT, "No such a method:" + e.getMessage());
        } catch (Throwable e) {
            MDMLogger.writeWarning(MDMLogger.LOG_TAG_MDM_EVENT, "Throwable:" + e);
            AppLog.e(TAG, "AppService throwable:" + e.getMessage(), e);
        }
        long finishTime = System.currentTimeMillis();
        AppLog.d(TAG, "AppService [FINISHED] in " + (finishTime - startTime) + "ms");
    }

    /**
     * The environment is opened before boot handling and evolve, and closed before the state is
     * read. If a step throws, closeEnvironment and daemonServiceListeners.stop still run.
     */
    private MDMWrapper.HiddenState run() throws Exception {
        // The listeners are started before the engine exists and stopped in the outermost finally,
        // so they span the whole pass.
        DaemonServiceListeners daemonServiceListeners = new DaemonServiceListeners();
        daemonServiceListeners.start();
        try {
            DaemonServiceWorker engine = new DaemonServiceWorker(MDMWrapper.getInstance());
            engine.openEnvironment();
            try {
                processBoot(MDMWrapper.getInstance());

                LocationPolicyManager.onBackgroundWorker();

                engine.evolve();
                SecondaryUserHelper.onBackgroundWorker();
            } finally {
                engine.closeEnvironment();
            }
            return engine.getState();
        } finally {
            daemonServiceListeners.stop();
        }
    }

    /**
     * A boot is recognised either by the simulate-on-boot file existing or by the OnBoot flag
     * being greater than 0. Both markers are then cleared so the next pass does not handle the
     * same boot again. A forced connection is requested and AFW is told about the boot. Errors are
     * logged and swallowed, so evolve still runs afterwards.
     */
    private void processBoot(MDMWrapper wrapper) {
        try {
            File debugFile = debugFile();
            if (debugFile != null ||
                    wrapper.getFlag(Constants.Flags.OnBoot.toString()) > 0) {
                AppLog.i(TAG, "On boot detected");

                removeDebugFile(debugFile);
                wrapper.removeFlag(Constants.Flags.OnBoot.toString());
                AppLog.i(TAG, "Forcing connection I");
                wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
                AFWHelper.reactOnBoot(wrapper.getAppContext());
            }
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
    }

    private void removeDebugFile(File debug) {
        if (debug != null) {
            AppLog.i(TAG, "Found and removing boot simulation file");
            FileHelper.delete(debug);
        }
    }

    /**
     * Returns a File only when it exists on disk. If getFile returns null, f is null and is
     * returned as is; a File that does not exist becomes null too.
     */
    private File debugFile() {
        File f = FileTools.getFile(Constants.Filenames.SimulateOnBoot.toString());
        return (f != null && !f.exists()) ? null : f;
    }
}
