/*
 * Runs the one-time work after Android managed provisioning completes, and builds the intent that
 * opens the app afterwards. A persisted ProvisioningDone flag is set before any work starts, so a
 * later call returns false at once even if the first run failed partway. The run reads the admin
 * extras bundle from the provisioning intent and names the work profile. It then stores an
 * activation payload, either from an "activation" extra or, failing that, from the last extra key
 * that was not skipped. Any Throwable is logged and swallowed, so a run that got past the flag
 * check always returns true.
 */
package com.norvivel.mdm.android.client.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.PersistableBundle;
import android.util.Log;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.activation.ActivationLogic;
import com.norvivel.mdm.android.client.activation.ActivationPayload;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.AuditLogPolicy;
import com.norvivel.mdm.android.client.ui.BootAudit;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

public class PostProvisioningTask {

    private static final String POST_PROV_PREFS = "post_prov_prefs";
    private static final String KEY_POST_PROV_DONE = "key_post_prov_done";
    private static final String TAG = Constants.TAG_PREFFIX + "PPT";
    private static final String KEY_DEVICE_OWNER_STATE = "android.app.extra.PERSISTENT_DEVICE_OWNER_STATE";

    private final Context mContext;
    private final DevicePolicyManager mDevicePolicyManager;
    private final ComponentName component;

    /**
     * Resolves the policy manager and this app's admin component once; every later
     * DevicePolicyManager call in the class acts on this component.
     */
    public PostProvisioningTask(final Context context) {
        this.mContext = context;
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        component = MDMDeviceAdminReceiver.getComponentName(context);
    }

    /**
     * @return true if the post provisioning operations were run.
     * false if post provisioning operations have already been run before.
     */
    public boolean performPostProvisioningOperations(final Intent intent) {

        // The operations are marked as done before they are run.
        if (isPostProvisioningDone()) {
            Log.i(TAG, "performPostProvisioningOperations [ALREADY]");
            return false;
        }

        // If this step came after the work, a body that throws would leave the flag unset and
        // could be retried; here a failure is never rerun.
        markPostProvisioningDone();

        try {
            AuditLogPolicy.push(AuditLogPolicy.EventType.Enrollment, AuditLogPolicy.Level.Info,
                    "onProfileProvisioningComplete");
            AppLog.i(TAG, "onProfileProvisioningComplete [START]");

            // Defaults to the app label; a non-null "profileName" extra replaces it.
            String profileName = ApplicationContext.getContext().getString(R.string.app_name);

            // If the intent carries no admin extras bundle this is null, the loop below throws,
            // and the catch at the end swallows it with the done flag already set.
            final PersistableBundle extras =
                    (PersistableBundle) intent.getParcelableExtra(
                            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

            for (String key : extras.keySet()) {
                Object value = extras.get(key);

                // The match is case-sensitive, unlike the later key checks. A non-String value
                // throws ClassCastException, which ends the whole run through the outer catch.
                if (key.equals("profileName")) {
                    if (value != null) {
                        profileName = (String) value;
                        AppLog.i(TAG, "Using profile name:" + profileName);
                    }
                }

            }

            // Rename the work profile
            mDevicePolicyManager.setProfileName(component, profileName);

            String keyWithActivationEntry = null;
            Object valueWithActivationEntry = null;
            boolean activationStored = false;
            // This is true when any key starts with "kme" in any letter case, and it selects the
            // KME parse in both activation paths below.
            boolean useKME = isKme(extras);

            // Second pass: "dualdar-config" and "kme*" keys are skipped, and an "activation" value
            // is parsed and stored at once. Every other key, including "activation", becomes the
            // candidate for the fallback below, so the winner depends on the bundle's key
            // iteration order.
            for (String key : extras.keySet()) {

                Object value = extras.get(key);

                if (key != null) {

                    BootAudit.i(TAG, "Activation key with name [" + key + "]=" + value);

                    if (key.equalsIgnoreCase("dualdar-config")) {
                        continue;
                    } else {
                        if (key.toLowerCase().startsWith("kme")) {
                            // ignore it, as it was used to parse the rest.
                            continue;
                        }
                        if (key.equalsIgnoreCase("activation")) {
                            BootAudit.i(TAG, "Matching this");

                            String s = (String) value;
                            // A null activation value throws here; the outer catch ends the run,
                            // so the device-owner flag step below is also skipped.
                            if (s == null) {
                                throw new NullPointerException();
                            }

                            ActivationPayload activationPayload;

                            // The profile is enabled before parsing, so it stays enabled even when
                            // the payload fails to parse.
                            if (AFWHelper.isWorkProfile(mContext)) {
                                mDevicePolicyManager.setProfileEnabled(component);
                            }

                            if (useKME) {
                                activationPayload = ActivationPayload.parseKme(s);

                            } else
                                activationPayload = ActivationPayload.parse(s);

                            ActivationLogic.storeActivation(activationPayload, mContext);
                            activationStored = true;
                        }

                        // The last key that was not skipped
                        keyWithActivationEntry = key;
                        valueWithActivationEntry = value;
                    }
                }
            }

            String message = "Activated:" + keyWithActivationEntry + ":" + valueWithActivationEntry + ":" + activationStored;
            BootAudit.i(TAG, message);

            // The fallback runs only when no "activation" entry was stored. For example, extras
            // {kmeX, abc} with useKME true fall back to key "abc" and its value.
            if (keyWithActivationEntry != null && (activationStored == false)) {

                BootAudit.i(TAG, "Using main key:" + keyWithActivationEntry);

                {
                    String activationPayloadString = null;

                    // The flag is set on both fallback branches, before any check that this app is
                    // the device owner.
                    MDMWrapper.setFlag(Constants.Flags.AfWDeviceOnwer.toString(), mContext);

                    if (useKME) {
                        BootAudit.i(TAG, "Using KME");
                        // The value is decoded as a bracketed activation, e.g. value "abc" gives
                        // "KME_DO:" + decode("(abc)").
                        String url = "KME_DO:" + ActivationLogic.decode("(" + valueWithActivationEntry + ")");
                        activationPayloadString = url;
                        ActivationPayload activationPayload = ActivationPayload.parse(activationPayloadString);
                        ActivationLogic.storeActivation(activationPayload, mContext);
                    } else {
                        // In this branch the key name itself, passed through hexToASCII, becomes
                        // the payload; the entry's value is not used.
                        String prefix = AFWHelper.hexToASCII(keyWithActivationEntry);
                        mDevicePolicyManager.setApplicationHidden(component, "com.android.vending", true);
                        BootAudit.i(TAG, "Activating play store...");
                        activationPayloadString = prefix;
                        ActivationPayload activationPayload = new ActivationPayload(activationPayloadString,
                                ActivationPayload.Origin.AFW);

                        ActivationLogic.storeActivation(activationPayload, mContext);
                    }

                }
            }

            // This step is independent of the fallback, so a device owner gets the flag even when
            // an "activation" entry was stored directly.
            if (AFWHelper.isDeviceOwner(mContext)) {
                MDMWrapper.setFlag(Constants.Flags.AfWDeviceOnwer.toString(), mContext);
            }

        } catch (Throwable t) {
            BootAudit.e(TAG, t.getMessage(), t);
        }

        BootAudit.i(TAG, "Finished");

        return true;
    }

    /**
     * Scans every key without stopping early; an empty bundle gives false.
     */
    private boolean isKme(PersistableBundle extras) {
        boolean done = false;

        for (String key : extras.keySet()) {
            if (key != null) {

                if (key.toLowerCase().startsWith("kme")) {
                    done = true;

                }
            }
        }

        return done;
    }

    /**
     * The intent that should be used to launch the primary activity after provisioning.
     */
    public Intent getPostProvisioningLaunchIntent(final Intent intent) {
        final PersistableBundle extras =
                (PersistableBundle) intent.getParcelableExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        final String packageName = mContext.getPackageName();
        final boolean isSetupSupervisionLaunch = LaunchIntentUtil.isSynchronousAuthLaunch(extras);
        LaunchIntentUtil.isCosuLaunch(extras);
        // The result is null for an app that is neither profile owner nor device owner.
        final boolean isManagedProfile = mDevicePolicyManager.isProfileOwnerApp(packageName);
        final boolean isDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(packageName);

        if (!isManagedProfile && !isDeviceOwner) {
            // only a profile owner or device owner gets a launch intent.
            return null;
        }

        final Intent launchIntent = new Intent(mContext, DefaultActivity.class);

        // The account name is copied only for a synchronous-auth launch and only when one was
        // reported.
        if (isSetupSupervisionLaunch) {
            final String accountToMigrate = LaunchIntentUtil.getAddedAccountName(extras);

            if (accountToMigrate != null) {
                launchIntent.putExtra("account_name", accountToMigrate);
            }
        }

        // A new task is needed when the caller starts the activity from a non-Activity context.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launchIntent;
    }

    private void markPostProvisioningDone() {
        MDMWrapper.setFlag(Constants.Flags.ProvisioningDone.toString(), mContext);
    }

    private boolean isPostProvisioningDone() {
        // Any positive stored value counts as done.
        return MDMWrapper.getFlag(mContext, Constants.Flags.ProvisioningDone.toString()) > 0;
    }

    private boolean isRuntimePermission(final PackageManager pm, final String permission) {
        try {
            final PermissionInfo permInfo = pm.getPermissionInfo(permission, 0);
            if (permInfo != null) {
                // Masking with PROTECTION_MASK_BASE strips flag bits, so only the base level is
                // compared; a dangerous level means a runtime permission. An unknown permission is
                // logged and gives false.
                final int permGroup = permInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                if (permGroup == PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Could not retrieve info about the permission: " + permission);
        }
        return false;
    }
}
