/*
 * Runs the screen that requests an enterprise license through the Knox license managers and then
 * waits for the result. On creation it loads the pending keys from shared storage and leaves at
 * once if neither the SAFE license nor the 3.0 key is present. Otherwise the Continue button
 * starts ContinueAction in the background and a one-second polling loop on the UI thread.
 * checkSafeConfigurationStatus is the hub: it reads the stored "SAFE_CONFIGURATION" state together
 * with the SAFE and KNOX license states, then keeps polling, shows an error, or leaves for the
 * default or splash screen. Listeners registered on the application context are stopped on
 * success, error, timeout and onDestroy.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.qr.Helper;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.OnKnox30LicenseReceiver;
import com.norvivel.mdm.android.client.thirdparty.samsung.OnKnoxLicenseReceiver;
import com.norvivel.mdm.android.client.thirdparty.samsung.OnSafeLicenseReceiver;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

public class ActivateSAFE extends BaseActivity implements
		android.view.View.OnClickListener {

	private static final String TAG = Constants.TAG_PREFFIX + "KNOX3";

	/**
	 * Action name of the Knox license-status broadcast; startSafeListener here registers only the
	 * LICENSE_STATUS action.
	 */
	public static final String KNOX3_INTENT = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";

	private Button contButton;
	private ProgressBar progressBar;
	/**
	 * The three filters double as registration flags: a non-null filter means its receiver was
	 * registered, and the stop methods null them so later stops do nothing.
	 */
	private IntentFilter safeLicenseIntent;
	private IntentFilter knoxLicenseIntent;
	private IntentFilter knox30LicenseIntent;
	private TextView message;
	private String license;
	private String knoxLicense;
	private String knox30Key;
	private String backwardsKnox30Key;

	private final Handler mHandler = new Handler();

	/**
	 * Re-checks are posted every UPDATE_RATE ms and give up once more than MAX_TIMEOUT ms have
	 * passed since the Continue click.
	 */
	private static final long MAX_TIMEOUT = 2000;
	private static final long UPDATE_RATE = 1000;
	/**
	 * Set in onClick, and the wait timeout is measured from it; while it is still 0 the elapsed
	 * time equals the current epoch time, so a repeating wait check times out at once.
	 */
	private long clickTime;
	private OnSafeLicenseReceiver safeLicenseBroadcast;
  private OnKnoxLicenseReceiver knoxLicenseBroadcast;
  private OnKnox30LicenseReceiver knox30LicenseBroadcast;

	/**
	 * Marker that cleanUp strips from keys before some activateLicense calls.
	 */
	public static final String BACKWARDS_ = "backwards_";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup failures are logged instead of propagating out of onCreate.
		try {
			safeOnCreate();
		} catch (Exception e) {
			MDMLogger.writeException(this, "MDMClient",
					"Failed to create main screen = ", e);
		} catch (Throwable e) {
			MDMLogger
					.writeWarning("MDMClient", "Throwable catched at onResume:"
							+ e.getMessage());
		}
	}

	private void safeOnCreate() {
		AppLog.i(TAG, "onCreate");

		setContentView(R.layout.activate_safe);

		// initialize button

		contButton = (Button) findViewById(R.id.b_continue);

		contButton.setOnClickListener(this);

		// initialize error message

		message = (TextView) findViewById(R.id.errorMessage);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);


		// Each pending key is null when it was never stored.
		license = getDB()
				.getString(
						SharedStorageUID.Names.TemporarySamsungEnterpiseLicense
								.toString(), null);
		knoxLicense = getDB()
				.getString(
						SharedStorageUID.Names.TemporaryKnoxEnterpiseLicense
								.toString(), null);

		knox30Key = getDB()
				.getString(
						SharedStorageUID.Names.TemporaryKnox30Key.toString(),
						null);

		backwardsKnox30Key = getDB()
				.getString(
						SharedStorageUID.Names.TemporaryKnox30KeyBackwards
								.toString(), null);

		// Only the SAFE license or the 3.0 key keeps this screen open, so the older Knox license
		// or the backwards key alone do not. The stored state goes back to
		// SAFE4_LicenseKeyRequested and the user goes to the splash screen without a success
		// toast.
		if (license == null && knox30Key == null) {
			Configuration.ExtendedMDMState ex = Configuration.ExtendedMDMState.SAFE4_LicenseKeyRequested;
			getDB().setString("SAFE_CONFIGURATION", ex.toString());
			goAwayBecauseYouShouldNotBeHere(false);
			return;
		}

    // Resets a stale wait state from an earlier attempt before Continue is enabled.
    checkInternalState();

		contButton.setEnabled(true);

	}

  /**
   * An accepted license leaves with a success toast. The four listed states become
   * UserHasToPressContinue, so the wait branch of checkSafeConfigurationStatus shows the idle
   * screen instead of polling. Any other state is left as is.
   */
  private void checkInternalState() {
    SAFE.LicenseActivationState state = SAFE.getLicenseState();
    switch (state) {
      case SAFE_LicenseAccepted:
        goAwayBecauseYouShouldNotBeHere(true);
        break;
      case NotInitiated:
      case SAFE_LicenseError:
      case WaitForSafeActivation:
      case WaitForKnoxActivation:
        SAFE.setLicenseState(SAFE.LicenseActivationState
                .UserHasToPressContinue);
        break;
    }
    AppLog.d(TAG, "internalState = " + SAFE.getLicenseState());
  }

  /**
   * Clears the ActivateSafe policy so this screen is not required again, then opens Splash; this
   * activity is not finished here.
   */
  private void goAwayBecauseYouShouldNotBeHere(boolean success) {
		if (success) {
			AppToast.makeText(14, this,
					getString(R.string.safe_elm_success));
		}
		PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
		startActivity(new Intent(this, Splash.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			safeOnResume();
		} catch (Exception e) {
			MDMLogger.writeException(this, "MDMClient",
					"Failed to resume main screen = ", e);
		} catch (Throwable e) {
			MDMLogger
					.writeWarning("MDMClient", "Throwable catched at onResume:"
							+ e.getMessage());
		}
	}

	private void safeOnResume() {
		// The orientation stays locked while the screen is in front and is unlocked in onPause, so
		// rotating the device does not recreate the activity during activation.
		Helper.lockScreenOrientation(this);
		AppLog.i(TAG, "onResume");

		// Passing true lets a resume continue the one-second re-checks if a wait is in progress.
		checkSafeConfigurationStatus(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops any pending re-check so polling stops in the background; onResume starts it again.
		mHandler.removeCallbacks(myRunnable);
		Helper.unlockScreenOrientation(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.i(TAG, "onActivityResults");
		// Passes false, so a wait state only updates the screen and schedules no re-checks.
		checkSafeConfigurationStatus(false);
	}

	private void checkSafeConfigurationStatus(boolean repeat) {

		// valueOf throws IllegalArgumentException if the stored name is not an ExtendedMDMState
		// constant.
		Configuration.ExtendedMDMState state = Configuration.ExtendedMDMState
				.valueOf(getDB().getString("SAFE_CONFIGURATION",
						Configuration.ExtendedMDM.toString()));

		SAFE.LicenseActivationState internalState = SAFE.getLicenseState();
		KNOX.LicenseActivationState knoxState = KNOX
				.getLicenseActivationState();

		AppLog.i(TAG, "SAFE configuration = " + state + " internalState="
				+ internalState + ",knox=" + knoxState);
		if (MDMWrapper.VERBOSE) {
			AppLog.i(
					TAG,
					"MDM:" + state + "\n" + "SAFE-internal: " + internalState
							+ "\n" + "KNOX-internal: " + knoxState + "\n"
							+ "KNOX:" + KNOX.getKnoxState());
		}
		// Each of these five states counts as success: the listeners stop, a toast is shown and
		// goBackToMain runs.
		switch (state) {
		case SAFE1_Signed:
		case SAFE2_Signed:
		case SAFE3_Signed:
		case Unsupported:
		case SAFE4_LicenseAccepted:
			stopReceivers();
      progressBar.setVisibility(View.GONE);
      AppToast.makeText(15, ActivateSAFE.this,
          getString(R.string.safe_elm_success));
			message.setText("");
			goBackToMain();
			break;
		// The error path enables Continue again so the user can retry. $ERROR_CODE in the message
		// becomes the stored activation error, or "0" if none was saved.
		case SAFE4_LicenseError:
			stopReceivers();
			progressBar.setVisibility(View.GONE);
			contButton.setEnabled(true);
			message.setText(getBaseContext().getString(R.string.safe_elm_error)
					.replace("$ERROR_CODE", getW().getDB().getString(
							SharedStorageUID.Names.SAFE_ActivationError.toString(), "0")));
			break;
		case SAFE4_LicenseActivationUnsupported:
			goBackToMain();
			break;
		// Only moves the stored state forward; the screen changes on the next check.
		case SAFE4_LicenseKeyRequested:
			getW().getDB().setString("SAFE_CONFIGURATION",
					Configuration.ExtendedMDMState.SAFE4_WaitingUserAcceptance.toString());
			break;
		case SAFE4_WaitingUserAcceptance:
      switch (internalState) {

        case WaitForSafeActivation:
        case WaitForKnoxActivation:
          progressBar.setVisibility(View.VISIBLE);
          message.setText(getBaseContext().getString(
                  R.string.safe_elm_wait));
          if (repeat) {
            // Worked timing: checks run about 0, 1000, 2000 and 3000 ms after the click. 2000 is
            // not greater than MAX_TIMEOUT, so only the fourth check times out, unless the state
            // changes first.
            long timeout = System.currentTimeMillis() - clickTime;
            if (timeout > MAX_TIMEOUT) {
              // On timeout, a stored activation mode of 2 only clears the policy and opens Splash.
              // Any other mode, including the default 0, stops the listeners and runs cancelELM.
              long mode = MDM.DB().getLong(
                      Constants.Keys.KnoxActivationMode.name(), 0);
              if (mode == 2) {
                PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
                startActivity(new Intent(this, Splash.class));
              } else {
                stopSafeListener();
                stopKnoxListener();
                cancelELM();
              }
            } else {
              mHandler.postDelayed(
                      myRunnable,
                      UPDATE_RATE);
            }
          } else {
            // A non-repeating call, from onActivityResult, hides the progress bar but leaves the
            // wait message.
            progressBar.setVisibility(View.GONE);
          }

          break;
        case NotInitiated:
        case UserHasToPressContinue:
          progressBar.setVisibility(View.GONE);
          message.setText("");
          break;
        // A Knox license error cancels at once, without waiting for the timeout.
        case KNOX_LicenseError:
          cancelELM();
          break;
      }
			break;
		}

	}

	/**
	 * Clears the policy, opens the default screen and forces a server connection tagged
	 * OnSAFECanceled.
	 */
	private void goBackToMain() {
		PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
		ActivityHelper.goToDefault(this);
		MDMWrapper.forceConnection(this,
				PeriodicScheduler.Source.OnSAFECanceled, true);

	}

	private void stopReceivers() {
		stopKnoxListener();
		stopSafeListener();
	}

	/**
	 * Unregisters from the application context, where startSafeListener registered. A failure is
	 * logged and drops the receiver reference, and the filter is nulled in every case.
	 */
	private void stopSafeListener() {
		if (safeLicenseIntent != null) {

      AppLog.i(TAG, "stopping receiver");

			try {
				ApplicationContext.getContext().
                unregisterReceiver(this.safeLicenseBroadcast);
			} catch (Throwable e) {
				safeLicenseBroadcast = null;
        AppLog.w(TAG, e.getMessage());
			}
		}
		safeLicenseIntent = null;
	}

	/**
	 * The two Knox receivers are stopped one after the other, each in its own try, so a failure on
	 * the first does not keep the second registered.
	 */
	private void stopKnoxListener() {
		if (knoxLicenseIntent != null) {
      AppLog.i(TAG, "stopping knox receiver");

			try {
				ApplicationContext.getContext().
						unregisterReceiver(this.knoxLicenseBroadcast);
			} catch (Throwable e) {
				knoxLicenseBroadcast = null;
        AppLog.w(TAG, e.getMessage());
			}
		}
		knoxLicenseIntent = null;

		if (knox30LicenseIntent != null) {
      AppLog.i(TAG, "stopping knox receiver");

			try {
				ApplicationContext.getContext().
						unregisterReceiver(this.knox30LicenseBroadcast);
			} catch (Throwable e) {
				knox30LicenseBroadcast = null;
        AppLog.w(TAG, e.getMessage());
			}
		}
		knox30LicenseIntent = null;
	}

	/**
	 * Registering on the application context lets the receiver outlive this activity until
	 * stopSafeListener runs, which onDestroy calls.
	 */
	private void startSafeListener() {
		try {
			AppLog.i(TAG, "starting safe receiver");
			this.safeLicenseBroadcast = new OnSafeLicenseReceiver(
					"SAFE");

			this.safeLicenseIntent = new IntentFilter(
					"com.samsung.android.knox.intent.action.LICENSE_STATUS");

			ApplicationContext.getContext().
					registerReceiver(this.safeLicenseBroadcast, this.safeLicenseIntent);
		} catch (Throwable e) {
      AppLog.w(TAG, e.getMessage());
		}

	}

	@Override
	public void onClick(View v) {
    try {
      // Continue stays disabled while a request is pending; only the SAFE4_LicenseError path
      // enables it again.
      contButton.setEnabled(false);
      // Both states are set before the check, so checkSafeConfigurationStatus takes the wait
      // branch with repeat true and starts the re-checks.
      SAFE.setState(Configuration.ExtendedMDMState.SAFE4_WaitingUserAcceptance);
      SAFE.setLicenseState(SAFE.LicenseActivationState
              .WaitForKnoxActivation);
      clickTime = System.currentTimeMillis();
      progressBar.setVisibility(View.VISIBLE);
      message.setText(getString(R.string.safe_elm_wait));
      checkSafeConfigurationStatus(true);
    } catch (Throwable e) {
      cancelELM();
    }
    // The activation call runs off the UI thread. Its return value matters only on failure,
    // through onPostExecute.
    ContinueAction cAction = new ContinueAction();
    cAction.execute(new Integer[]{0});
	}

  /**
   * Gives up on activation: disables Continue, marks activation unsupported, clears the policy,
   * forces a server connection and returns to the splash screen.
   */
  private void cancelELM() {
    contButton.setEnabled(false);
    SAFE.setState(Configuration.ExtendedMDMState.SAFE4_LicenseActivationUnsupported);
    PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);

    MDMWrapper.forceConnection(this,
            PeriodicScheduler.Source.OnSAFECanceled, true);
    startActivity(new Intent(this, Splash.class));

  }


  // re-checks the configuration status while waiting for the license activation
	private final Runnable myRunnable = new Runnable() {
		public void run() {
			checkSafeConfigurationStatus(true);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
    try {
      // The listeners sit on the application context, so they must be removed here or they keep
      // receiving after the screen is gone.
      stopSafeListener();
      stopKnoxListener();
    } catch (Exception e) {
      AppLog.e(TAG, e.getMessage());
    }
	}

  /**
   * Returns 0 when an activateLicense call returned without throwing and 1 on any Throwable. A 0
   * means the request was made, not that the license was accepted.
   */
  private class ContinueAction extends AsyncTask<Integer, String, Long> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Long doInBackground(Integer... args) {

      try {

        AppLog.i(TAG, "activating license [BEGIN]");

        Thread.sleep(1000);

        if (Release.VERBOSE) {
          AppLog.i(TAG, "KNOX version:" + KNOX3.getKNOXVersionNumber());
          AppLog.i(TAG, "KNOX 3.0:" + knox30Key);
          AppLog.i(TAG, "KNOX backwards:" + backwardsKnox30Key);
          AppLog.i(TAG, "license:" + license);
          AppLog.i(TAG, "knoxLicense:" + knoxLicense);
        }

        // The branches are tried in order. Worked cases: version 300 with a 3.0 key takes the
        // first; version 150 with both keys takes the second; version 150 with only the 3.0 key
        // takes the third; version 250 with no 3.0 key falls to the last, using knoxLicense.
        if (KNOX3.getKNOXVersionNumber() >= 280 && knox30Key != null) {

          AppLog.i(TAG, "Using KNOX 2.8 activation method");
          KnoxEnterpriseLicenseManager licenseMgr;
          licenseMgr = KnoxEnterpriseLicenseManager
                  .getInstance(ApplicationContext.getContext());

          // The raw key is recorded, including any backwards_ marker, while the cleaned key is
          // activated.
          MDMWrapper.getInstance().getDB().setString(
                  Constants.Keys.KnoxLicenseUsed.toString(), knox30Key);

          licenseMgr.activateLicense(cleanUp(knox30Key));

          AppLog.i(TAG, "activating license [END-1]");
          return 0L;

        } else if (KNOX3.getKNOXVersionNumber() < 200 && backwardsKnox30Key != null) {

          // The legacy manager activates the cleaned backwards key, and no key is recorded.
          EnterpriseLicenseManager licenseMgr;

          licenseMgr = EnterpriseLicenseManager.getInstance(getW()
                  .getAppContext());

          licenseMgr.activateLicense(cleanUp(backwardsKnox30Key));

          AppLog.i(TAG, "activating license [END-0]");
          return 0L;

        } else if (KNOX3.getKNOXVersionNumber() < 280 && knox30Key != null) {
          AppLog.i(TAG, "mLicenseMgr.activateLicense(...)");
          KnoxEnterpriseLicenseManager licenseMgr;
          licenseMgr = KnoxEnterpriseLicenseManager
                  .getInstance(getW().getAppContext());

          // This branch records the key and activates it without cleanUp.
          saveLicense(MDMWrapper.getInstance(),
                  Constants.Keys.KnoxLicenseUsed.toString(), knox30Key);

          licenseMgr.activateLicense(knox30Key);

          AppLog.i(TAG, "activating license [END-2]");
          return 0L;
        } else {
          // Fallback: activates the older Knox license and records nothing.
          KnoxEnterpriseLicenseManager licenseMgr;
          licenseMgr = KnoxEnterpriseLicenseManager
                  .getInstance(getW().getAppContext());
          licenseMgr.activateLicense(knoxLicense);
          AppLog.d(TAG, "KNOX license used OK");
        }

        AppLog.i(TAG, "activating license [END-3]");
        return 0L;

      } catch (Throwable e) {
        AppLog.e(TAG, e.getMessage(), e);
      }

      return 1L;

    }

    @Override
    protected void onPostExecute(final Long result) {
      AppLog.i(TAG, "onPostExecute(" + result + ")");

      // Runs on the UI thread. Only a failure acts here; on success the polling loop waits for the
      // state to change.
      if (result != 0L) {
        cancelELM();
      }
    }

    @Override
    protected void onProgressUpdate(String... s) {

    }

  }

  // clean up the key
	private String cleanUp(String license) {
    // replaceAll takes a regular expression, but the marker has no special characters, so it
    // matches literally and every occurrence is removed, for example "backwards_ABC" becomes
    // "ABC".
    return license.replaceAll(BACKWARDS_, "");
  }

	private void saveLicense(MDMWrapper w, String s, String license) {
		// Stores the key under the given storage name in the wrapper's database.
		w.getDB().setString(s, license);
	}
}
