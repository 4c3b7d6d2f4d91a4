/*
 * Schedules background jobs through WorkManager. trigger enqueues two one-shot workers carrying
 * the same source. BackgroundMainWorker needs a connected network and runs under the unique name
 * "connection-loop". OfflineMainWorker has no network requirement and runs under
 * "connection-offline-loop". Both use REPLACE, so each new trigger cancels the pending job of that
 * name, and only the latest source's delay and mode apply. kickGps enqueues a GpsWorker under a
 * unique name, and kickAppDownload enqueues a DownloadWorker without one.
 */
package com.norvivel.mdm.android.client.base.receivers;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;

import java.util.concurrent.TimeUnit;

public class PeriodicScheduler {

	/**
	 * Names the caller of trigger. Its name is passed to both workers as the "mode" input, and it
	 * selects the start delay.
	 */
	public enum Source {
        OnSMS,
        OnGCMCommand,
        OnAntiDozeService,
        OnConnectRequest,
        OnContainerReady,
        OnSAFECanceled,
        OnExchageCallback,
        OnMainActivity,
        OnNewCodeEntered,
        OnSimChanged,
        OnPasswordChanged,
        OnProfileEnabled,
        OnUserRequest,
        OnProfileDisabled,
        OnUntrustedActivity,
        OnManualConnection,
        OnActivationFinished,
        OnVersionChanged,
        OnTokenRefreshed,
        OnRequestProtectedApps,
        OnEMMAccountReady,
        OnEMMAccountFailed,
        OnEMMEnvironmentReady,
        OnOwnerShipSuccess,
        OnInventoryUpdate,
        OnBoot,
        OnPush,
        OnUninstallRequest,
        OnDownloadManager,
        OnPolicyAccepted,
        OnJsonCommand,
        OnPolicyCompliance,
        OnLocationSuccess,
        OnLocationPermissionAccepted,
        OnUI,
        OnAttestationResult,
        OnStopUserIdentify,
        OnPolicyChanged,
        OnSimChange,
        PlayIntegrity,
        OnWipe,
        OnWriteSettings,
        OnEsimCallBackReady,
        AppUpdateResponse,
        UserRemoved,
        OnPushCommand
	}

	private static final String TAG = Constants.TAG_PREFFIX + "PSCH";
	
    public static void trigger(Source mode) {
        // Delay in seconds: 1 for the five prompt sources, 0 for OnPolicyCompliance, 30 for
        // OnWriteSettings, 60 for OnTokenRefreshed and 5 for all others. Example: trigger(OnSMS)
        // sets both jobs to start 1 second after enqueue, once their constraints are met.
        int _delay = 5;
        switch(mode) {
            case OnSMS: // fall
            case OnGCMCommand: //fall
            case OnConnectRequest: // fall
            case OnMainActivity: // fall
            case OnPushCommand:
                _delay = 1;
                break;
            case OnTokenRefreshed:
                _delay = 60;
                break;
            case OnPolicyCompliance:
                _delay = 0;
                break;
            case OnWriteSettings:
                _delay = 30;
                break;
            default:
                break;
        }
        // Each enqueue has its own try block, so a failure in the first one still lets the offline
        // job be scheduled.
        try {
            AppLog.w(TAG, "Background job triggered in " + _delay + " seconds (" + mode + ")");
            Data data = new Data.Builder().putString("mode", mode.toString()).build();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // The initial delay counts from enqueue; the network constraint can hold the job back
            // longer.
            OneTimeWorkRequest ota = new OneTimeWorkRequest.Builder(BackgroundMainWorker.class)
                    .setInputData(data)
                    .setInitialDelay((_delay), TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .build();
            WorkManager workManager = WorkManager.getInstance(ApplicationContext.getContext());
            workManager.enqueueUniqueWork("connection-loop", ExistingWorkPolicy.REPLACE, ota);
        } catch(Throwable e) {
            AppLog.w(TAG, "error:"+e.getMessage(),e);
        }

        try {
            Data data = new Data.Builder().putString("mode", mode.toString()).build();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build();
            OneTimeWorkRequest ota = new OneTimeWorkRequest.Builder(OfflineMainWorker.class)
                    .setInputData(data)
                    .setInitialDelay((_delay), TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .build();
            WorkManager workManager = WorkManager.getInstance(ApplicationContext.getContext());
            workManager.enqueueUniqueWork("connection-offline-loop", ExistingWorkPolicy.REPLACE, ota);
        } catch(Throwable e) {
            AppLog.w(TAG, "error:"+e.getMessage(),e);
        }
    }

	/**
	 * No delay or constraint is set. REPLACE on "gps-worker" means repeated calls leave only the
	 * latest request.
	 */
	public static void kickGps() {
		try {
            AppLog.w(TAG, "kick gps ");
            Data data = new Data.Builder().putString("mode", "manual").build();
            OneTimeWorkRequest ota = new OneTimeWorkRequest.Builder(GpsWorker.class)
                    .setInputData(data)
                    .build();
            AppLog.w(TAG,"Launching gps-worker");
            WorkManager workManager = WorkManager.getInstance(ApplicationContext.getContext());
            workManager.enqueueUniqueWork("gps-worker", ExistingWorkPolicy.REPLACE, ota);
        } catch (Exception e) {
			MDMLogger.writeInfo(TAG, "[create alarm for GPS]= FAILED! = " + e.getMessage());
		}
	}

	/**
	 * Uses plain enqueue, so every call adds a separate job and nothing is replaced. The empty
	 * Constraints builder adds no conditions, and exceptions here are not caught and reach the
	 * caller.
	 */
	public static void kickAppDownload(String key) {
        Data data = new Data.Builder().putString("key", key).build();
        Constraints constraints = new Constraints.Builder()
                .build();
        OneTimeWorkRequest ota = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .build();
        WorkManager workManager = WorkManager.getInstance(ApplicationContext.getContext());
        workManager.enqueue(ota);

	}


}
