package com.norvivel.mdm.android.client.ui;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPolicyManager {
    private static final String TAG = Constants.TAG_PREFFIX + "LPM";

    /**
     * Returns true if any of the GPS, network or passive providers is enabled, not only GPS. Every
     * state decision in onUpdate is gated on this.
     */
    public static boolean isGpsAvailableInDevice() {
        LocationManager locationManager = (LocationManager) ApplicationContext.getContext().getSystemService(
                Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * True only if every permission from getPermissions() is in exactly the target grant state.
     * With false, the target is DEFAULT rather than DENIED. Any exception, such as the app not
     * being an admin, yields false.
     */
    public static boolean arePermissions(boolean isAllowed) {
        try {
            final Context context = ApplicationContext.getContext();
            ComponentName deviceAdmin = new ComponentName(context, MDMDeviceAdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            int grant = isAllowed ?
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED :
                    DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
            for (String permission : LocationPolicyManager.getPermissions()) {
                int permissionGranted = dpm.getPermissionGrantState(deviceAdmin, context.getPackageName(), permission);
                boolean isPermissionAllowed = grant == permissionGranted;
                if (!isPermissionAllowed) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks the runtime result rather than the policy grant state. Background location exists
     * only from API 29, so older devices need just FINE and COARSE.
     */
    public static boolean arePermissionsReady() {
        try {
            final Context context = ApplicationContext.getContext();
            // check FINE / COARSE
            int fine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if ( fine != PackageManager.PERMISSION_GRANTED ) {
                return false;
            }
            int coarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if ( coarse != PackageManager.PERMISSION_GRANTED ) {
                return false;
            }
            // Only if SDK >= 29
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int background = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (background != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                return true;
            } else {
                return true;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Setting the private flag makes shouldTrackDevice return false and stops the server-request
     * path from kicking GPS.
     */
    public static void onReset() {
        AppLog.i(TAG, "onReset");

        MDMWrapper.getInstance().setFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString());

        MDM.DB().getLong(Constants.Keys.Location_TrackDevice.name(), 0);
        MDM.DB().getLong(Constants.Keys.Location_Requested.name(), 0);
        MDM.DB().getLong(Constants.Keys.Location_EnsurePermissions.name(), 0);

        // Resetting the notice to 0 lets processDO show the policy again the next time a grant is
        // needed.
        MDM.DB().setLong(Constants.Keys.Location_DO_Notice.name(), 0);
    }

    public static void UI_onAcceptPolicy(PoliciesActivity activityUI) {
        AppLog.i(TAG, "UI_onAcceptPolicy");

        // A non-zero timestamp is what hides the policy in onUpdate's SU branch.
        MDM.DB().setLong(Constants.Keys.Location_UI_Accpted.name(), System.currentTimeMillis());
        // Read before removeFlag, since GPS is kicked only when leaving private mode.
        boolean wasPrivate = MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString()) > 0;
        MDMWrapper.getInstance().removeFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString());

        if (MDM.DO()) {
            // Value 2 keeps processDO from showing the notice again, because it only reacts to 0.
            MDM.DB().setLong(Constants.Keys.Location_DO_Notice.name(), 2);
            PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, false);
            if (wasPrivate) {
                PeriodicScheduler.kickGps();
            }
        } else {
            // SU, WP, D

            LocationPolicyManager.onUpdate();

            if (MDM.WPCO()) {
                LocationPermissionHelper.request(activityUI);
            }

            // This runs after onUpdate, so the fine-location prompt appears even if the policy
            // state did not change.
            if (ContextCompat.checkSelfPermission(activityUI, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activityUI,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        109);
            }
        }
    }

    /**
     * Ordering matters only for logging; background is added only where the platform defines it.
     */
    public static String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            };
        } else {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }
    }

    public static void UI_OnUserSettingsChanged() {
        AppLog.i(TAG, "UI_OnUserSettingsChanged");

        LocationPolicyManager.onUpdate();
    }

    public static void onEnrollment() {
        AppLog.i(TAG, "onEnrollment");

        LocationPolicyManager.onUpdate();
    }

    public static void onSuccessfulServerResponse(long success) {
        LocationPolicyManager.onUpdate();
    }

    /**
     * Both keys are set before onUpdate so that, with the server setting at "0", onUpdate still
     * keeps permissionsEnsured at 1. It does not reset it.
     */
    public static void TT_onLocationRequestedByServer() {
        AppLog.i(TAG, "TT_onLocationRequestedByServer");

        MDM.DB().setLong(Constants.Keys.Location_Requested.name(), 1);
        MDM.DB().setLong(Constants.Keys.Location_EnsurePermissions.name(), 1);

        MDM.DB().putLong(Constants.Keys.ConnectOnSuccessfulLocation.toString(), 1);

        LocationPolicyManager.onUpdate();

        // In private mode the request is recorded, but no GPS fix is started.
        if ( 0 < MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString()) ) {
            return;
        }

        PeriodicScheduler.kickGps();
    }

    public static boolean shouldTrackDevice() {
        // Private mode overrides the stored tracking value.
        if ( 0 < MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString()) ) {
            return false;
        }

        long trackDevice = MDM.DB().getLong(Constants.Keys.Location_TrackDevice.name(), 0);
        return trackDevice == 1;
    }

    /**
     * Derives trackDevice and permissionsEnsured from device, server and request state, then
     * updates the policy for the current mode. Example: GPS on, setting "0", requested 1 gives
     * ensure 1 and leaves trackDevice at its stored value. GPS off always gives 0 and 0. Any
     * exception is logged and leaves stored values untouched.
     */
    private static void onUpdate() {
        try {
            long trackDevice = MDM.DB().getLong(Constants.Keys.Location_TrackDevice.name(), 0);
            long deviceOwnerNoticePresnted = MDM.DB().getLong(Constants.Keys.Location_DO_Notice.name(), 0);
            boolean permissionsGranted = LocationPolicyManager.arePermissionsReady();
            boolean grantedByStateManager = LocationPolicyManager.arePermissions(true);

            long permissionsEnsured = MDM.DB().getLong(Constants.Keys.Location_EnsurePermissions.name(), 0);
            boolean currentLocationRequested = (1 == MDM.DB().getLong(Constants.Keys.Location_Requested.name(), 0));
            boolean privateMode = MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString()) > 0;
            String setting = MDMWrapper.getInstance().sharedStorage.getString("ACTIVATION_SETTING_LOCATION", "0");
            if ( setting == null ) {
                setting = "0";
            }
            // Any value other than "0" counts as enabled by the server. A null value was mapped to
            // "0" above.
            boolean locationEnabledByServer = !StringHelper.equals(setting, "0");

            boolean gps = LocationPolicyManager.isGpsAvailableInDevice();
            AppLog.i(TAG, "p:" + privateMode + " s:" + setting + ":" + locationEnabledByServer + " gps:" + gps + " cur:" + currentLocationRequested + " perm:" + permissionsEnsured + " gr:" + permissionsGranted + "," + grantedByStateManager + " do:" + deviceOwnerNoticePresnted + " tr:" + trackDevice);
            if (gps) {
                // Track Device
                if (locationEnabledByServer) {
                    trackDevice = 1;
                    permissionsEnsured = 1;
                } else {
                    if ( currentLocationRequested ) {
                        permissionsEnsured = 1;
                    }  else {
                        trackDevice = 0;
                        permissionsEnsured = 0;
                    }
                }
            } else {
                trackDevice = 0;
                permissionsEnsured = 0;
            }

            // processDO gets the stored ensure value and the newly derived one. This lets it
            // detect a change from 1 to 0 before the new value is persisted below.
            if (MDM.DO() && gps) {
                // Device Owner
                LocationPolicyManager.processDO(deviceOwnerNoticePresnted,
                        MDM.DB().getLong(Constants.Keys.Location_EnsurePermissions.name(), 0),
                        permissionsEnsured, false);
            } else if (MDM.SU() && gps) {
                // SU: show the location policy until the user has accepted it
                if (locationEnabledByServer) {
                    // The policy is left as it is when the server has not enabled location.
                    if ( MDM.DB().getLong(Constants.Keys.Location_UI_Accpted.name(), 0) == 0 ) {
                        PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, true);
                    } else {
                        PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, false);
                    }
                }
            } else if (MDM.WP() && gps) {
                // WorkPlace
                if (permissionsEnsured == 1) {
                    // Enable Location Profile
                    PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, !permissionsGranted);
                } else {
                    // Disable Location Profile
                    PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, false);
                }
            }

            // Writes happen only on change, so repeated updates do not log or touch storage.
            if (trackDevice != MDM.DB().getLong(Constants.Keys.Location_TrackDevice.name(), 0)) {
                MDM.DB().setLong(Constants.Keys.Location_TrackDevice.name(), trackDevice);
                AppLog.i(TAG, "Location_TrackDevice=" + trackDevice);
            }
            if (permissionsEnsured != MDM.DB().getLong(Constants.Keys.Location_EnsurePermissions.name(), 0)) {
                MDM.DB().setLong(Constants.Keys.Location_EnsurePermissions.name(), permissionsEnsured);
                AppLog.i(TAG, "Location_Permissions=" + permissionsEnsured);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "onUpdate error:" + t.getMessage());
        }
    }

    /**
     * Shows the notice only the first time a grant is needed, while the notice value is 0.
     * Permissions are re-granted on every call while currentGrant is 1. They are reset only on a
     * change away from 1, so they are not reset on every update.
     */
    private static void processDO(long deviceOwnerOperationOccured, long permissionsEnsured, long currentGrant, boolean parentProfile) {
        if (currentGrant == 1) {
            if (deviceOwnerOperationOccured == 0) {
                MDM.DB().setLong(Constants.Keys.Location_DO_Notice.name(), 1);
                PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, true);
            }
            LocationPolicyManager.setGrantPermissions(LocationPolicyManager.getPermissions(), true, parentProfile);
        } else {
            if ( currentGrant != permissionsEnsured) {
                setGrantPermissions(LocationPolicyManager.getPermissions(), false, parentProfile);
            }
        }
    }

    /**
     * Revoking sets DEFAULT, not DENIED, which hands the decision back to the runtime permission
     * model.
     */
    private static void setGrantPermissions(String[] permissions, boolean grantedPressed, boolean grantAsParent) {
        final Context context = ApplicationContext.getContext();
        ComponentName deviceAdmin = new ComponentName(context, MDMDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if ( grantAsParent ) {
            // With grantAsParent, grant states are read and written through the parent profile
            // instance.
            dpm = dpm.getParentProfileInstance(deviceAdmin);
        }
        int grant = grantedPressed ?
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED :
                DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
        for (String permission : permissions) {
            try {
                int permissionGranted = dpm.getPermissionGrantState(deviceAdmin, context.getPackageName(), permission);
                boolean isPermissionAllowed = grant == permissionGranted;
                // The state is written only when it differs. A failure on one permission is
                // logged, and the rest are still processed.
                if (!isPermissionAllowed) {
                    boolean result = dpm.setPermissionGrantState(deviceAdmin, context.getPackageName(), permission, grant);
                    int newPermissionGranted = dpm.getPermissionGrantState(deviceAdmin, context.getPackageName(), permission);
                    AppLog.i(TAG, "Grant  {" + permission + "(" + grantedPressed + ")}: " + permissionGranted + " " + result + " " + newPermissionGranted);
                }
            } catch (Throwable t) {
                AppLog.i(TAG, "Grant  {" + permission + "(" + grantedPressed + ")} exception " + t.getMessage());
            }
        }
    }


    /**
     * Any exception is swallowed, leaving the cursor without "locationTracking". Null
     * last-location strings are put as null, and org.json then omits those keys.
     */
    public static void push(JSONCursor cursor) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("last_network", MDM.DB().getString("last_location_network", null));
            obj.put("last_gps", MDM.DB().getString("last_location_gps", null));
            obj.put("last_fused", MDM.DB().getString("last_location_fused", null));
            addToDeviceConfiguration(obj);
            cursor.put("locationTracking", obj);
        } catch (Throwable t) {

        }
    }

    /**
     * Reports the raw inputs of onUpdate so the server can see why tracking is on or off.
     */
    private static void addToDeviceConfiguration(JSONObject obj) throws JSONException {
        long value = MDM.DB().getLong(Constants.Keys.Location_TrackDevice.name(), 0);
        long deviceOwnerNoticePresnted = MDM.DB().getLong(Constants.Keys.Location_DO_Notice.name(), 0);
        boolean permissionsGranted = LocationPolicyManager.arePermissionsReady();
        boolean permissionsInfoGranted = LocationPolicyManager.arePermissions(true);
        long permissionsEnsured = MDM.DB().getLong(Constants.Keys.Location_EnsurePermissions.name(), 0);
        boolean currentLocationRequested = (1 == MDM.DB().getLong(Constants.Keys.Location_Requested.name(), 0));

        boolean privateMode = MDMWrapper.getInstance().getFlag(MDMServiceClient.UserRequests.LOCATION_PRIVATE.toString()) > 0;
        boolean settingConnectOnSuccessfulLocaiton = !Objects.equals(
                MDMWrapper.getInstance().sharedStorage.getString("ACTIVATION_SETTING_LOCATION", "0"),
                "0");

        boolean gps = LocationPolicyManager.isGpsAvailableInDevice();

        obj.put("trackDevice", value == 1);
        obj.put("deviceOwnerNotice", deviceOwnerNoticePresnted);
        obj.put("grantedByPermissions", permissionsGranted);
        obj.put("grantedByGrantStatus", permissionsInfoGranted);
        obj.put("enforcePermissions", permissionsEnsured);
        obj.put("currentLocationRequested", currentLocationRequested);
        obj.put("isPrivateMode", privateMode);
        obj.put("isServerTrackingRequested", settingConnectOnSuccessfulLocaiton);
        obj.put("withGps", gps);
    }

    public static void onRequestedLocation() {
        LocationPolicyManager.onUpdate();
    }

    public static void onOffline() {
        LocationPolicyManager.onUpdate();
    }

    public static void onBackgroundWorker() {
        LocationPolicyManager.onUpdate();
    }

    public static void onResultFromPermissions() {
        LocationPolicyManager.onUpdate();
    }

    public static void onPoliciesActivityResume() {
        try {
            LocationPolicyManager.onUpdate();
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
        }
    }

    /**
     * Only logs; it does not change tracking state.
     */
    public static void onDataGathering(int countGps) {
        AppLog.d(TAG, "onDataGathering: " + countGps + " sent");
    }
}
