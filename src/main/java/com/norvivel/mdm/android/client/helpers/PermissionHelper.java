/*
 * Builds a report of this app's own permission states and stores it in a caller-supplied JSON
 * cursor. A fixed list of short permission names drives one static routine. For each name it adds
 * the platform prefix, asks the device policy service for the policy grant state and, when no
 * policy state is set, falls back to a runtime self-check. Findings go into a map that is wrapped
 * with a status field and written to the cursor under "permissions". No state is kept between
 * calls, so each call rebuilds the report from the list.
 */
package com.norvivel.mdm.android.client.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder for the permission list and the routine that reports on it; every member is
 * static, so nothing needs to be created first.
 */
public class PermissionHelper
{
    /**
     * Short permission names without the "android.permission." prefix; push adds the prefix before
     * querying and uses the bare name as the map key. Only names in this array are ever reported,
     * so a permission left out here never appears in the result, whatever its state. The array is
     * package-visible and mutable, so changing an entry changes what later calls report.
     */
    static final String[] ALL = new String[]{
            "ACCESS_ALL_DOWNLOADS",
            "ACCESS_BLUETOOTH_SHARE",
            "ACCESS_CACHE_FILESYSTEM",
            "ACCESS_CHECKIN_PROPERTIES",
            "ACCESS_CONTENT_PROVIDERS_EXTERNALLY",
            "ACCESS_DOWNLOAD_MANAGER",
            "ACCESS_DOWNLOAD_MANAGER_ADVANCED",
            "ACCESS_DRM_CERTIFICATES",
            "ACCESS_EPHEMERAL_APPS",
            "ACCESS_FM_RADIO",
            "ACCESS_INPUT_FLINGER",
            "ACCESS_KEYGUARD_SECURE_STORAGE",
            "ACCESS_LOCATION_EXTRA_COMMANDS",
            "ACCESS_MOCK_LOCATION",
            "ACCESS_MTP",
            "ACCESS_NETWORK_CONDITIONS",
            "ACCESS_NETWORK_STATE",
            "ACCESS_NOTIFICATIONS",
            "ACCESS_NOTIFICATION_POLICY",
            "ACCESS_PDB_STATE",
            "ACCESS_SURFACE_FLINGER",
            "ACCESS_VOICE_INTERACTION_SERVICE",
            "ACCESS_VR_MANAGER",
            "ACCESS_WIFI_STATE",
            "ACCESS_WIMAX_STATE",
            "ACCOUNT_MANAGER",
            "ALLOW_ANY_CODEC_FOR_PLAYBACK",
            "ASEC_ACCESS",
            "ASEC_CREATE",
            "ASEC_DESTROY",
            "ASEC_MOUNT_UNMOUNT",
            "ASEC_RENAME",
            "AUTHENTICATE_ACCOUNTS",
            "BACKUP",
            "BATTERY_STATS",
            "BIND_ACCESSIBILITY_SERVICE",
            "BIND_APPWIDGET",
            "BIND_CARRIER_MESSAGING_SERVICE",
            "BIND_CARRIER_SERVICES",
            "BIND_CHOOSER_TARGET_SERVICE",
            "BIND_CONDITION_PROVIDER_SERVICE",
            "BIND_CONNECTION_SERVICE",
            "BIND_DEVICE_ADMIN",
            "BIND_DIRECTORY_SEARCH",
            "BIND_DREAM_SERVICE",
            "BIND_INCALL_SERVICE",
            "BIND_INPUT_METHOD",
            "BIND_INTENT_FILTER_VERIFIER",
            "BIND_JOB_SERVICE",
            "BIND_KEYGUARD_APPWIDGET",
            "BIND_MIDI_DEVICE_SERVICE",
            "BIND_NFC_SERVICE",
            "BIND_NOTIFICATION_LISTENER_SERVICE",
            "BIND_NOTIFICATION_RANKER_SERVICE",
            "BIND_PACKAGE_VERIFIER",
            "BIND_PRINT_RECOMMENDATION_SERVICE",
            "BIND_PRINT_SERVICE",
            "BIND_PRINT_SPOOLER_SERVICE",
            "BIND_QUICK_SETTINGS_TILE",
            "BIND_REMOTEVIEWS",
            "BIND_REMOTE_DISPLAY",
            "BIND_ROUTE_PROVIDER",
            "BIND_RUNTIME_PERMISSION_PRESENTER_SERVICE",
            "BIND_SCREENING_SERVICE",
            "BIND_TELECOM_CONNECTION_SERVICE",
            "BIND_TEXT_SERVICE",
            "BIND_TRUST_AGENT",
            "BIND_TV_INPUT",
            "BIND_TV_REMOTE_SERVICE",
            "BIND_VOICE_INTERACTION",
            "BIND_VPN_SERVICE",
            "BIND_VR_LISTENER_SERVICE",
            "BIND_WALLPAPER",
            "BLUETOOTH",
            "BLUETOOTH_ADMIN",
            "BLUETOOTH_MAP",
            "BLUETOOTH_PRIVILEGED",
            "BLUETOOTH_STACK",
            "BRICK",
            "BROADCAST_CALLLOG_INFO",
            "BROADCAST_NETWORK_PRIVILEGED",
            "BROADCAST_PACKAGE_REMOVED",
            "BROADCAST_PHONE_ACCOUNT_REGISTRATION",
            "BROADCAST_SMS",
            "BROADCAST_STICKY",
            "BROADCAST_WAP_PUSH",
            "CACHE_CONTENT",
            "CALL_PRIVILEGED",
            "CAMERA_DISABLE_TRANSMIT_LED",
            "CAMERA_SEND_SYSTEM_EVENTS",
            "CAPTURE_AUDIO_HOTWORD",
            "CAPTURE_AUDIO_OUTPUT",
            "CAPTURE_SECURE_VIDEO_OUTPUT",
            "CAPTURE_TV_INPUT",
            "CAPTURE_VIDEO_OUTPUT",
            "CARRIER_FILTER_SMS",
            "CHANGE_APP_IDLE_STATE",
            "CHANGE_BACKGROUND_DATA_SETTING",
            "CHANGE_COMPONENT_ENABLED_STATE",
            "CHANGE_CONFIGURATION",
            "CHANGE_DEVICE_IDLE_TEMP_WHITELIST",
            "CHANGE_NETWORK_STATE",
            "CHANGE_WIFI_MULTICAST_STATE",
            "CHANGE_WIFI_STATE",
            "CHANGE_WIMAX_STATE",
            "CLEAR_APP_CACHE",
            "CLEAR_APP_GRANTED_URI_PERMISSIONS",
            "CLEAR_APP_USER_DATA",
            "CONFIGURE_DISPLAY_COLOR_TRANSFORM",
            "CONFIGURE_WIFI_DISPLAY",
            "CONFIRM_FULL_BACKUP",
            "CONNECTIVITY_INTERNAL",
            "CONTROL_INCALL_EXPERIENCE",
            "CONTROL_KEYGUARD",
            "CONTROL_LOCATION_UPDATES",
            "CONTROL_VPN",
            "CONTROL_WIFI_DISPLAY",
            "COPY_PROTECTED_DATA",
            "CREATE_USERS",
            "CRYPT_KEEPER",
            "DELETE_CACHE_FILES",
            "DELETE_PACKAGES",
            "DEVICE_POWER",
            "DIAGNOSTIC",
            "DISABLE_KEYGUARD",
            "DISPATCH_NFC_MESSAGE",
            "DISPATCH_PROVISIONING_MESSAGE",
            "DOWNLOAD_CACHE_NON_PURGEABLE",
            "DUMP",
            "DVB_DEVICE",
            "EXPAND_STATUS_BAR",
            "FACTORY_TEST",
            "FILTER_EVENTS",
            "FLASHLIGHT",
            "FORCE_BACK",
            "FORCE_STOP_PACKAGES",
            "FRAME_STATS",
            "FREEZE_SCREEN",
            "GET_ACCOUNTS_PRIVILEGED",
            "GET_APP_GRANTED_URI_PERMISSIONS",
            "GET_APP_OPS_STATS",
            "GET_DETAILED_TASKS",
            "GET_INTENT_SENDER_INTENT",
            "GET_PACKAGE_IMPORTANCE",
            "GET_PACKAGE_SIZE",
            "GET_PASSWORD",
            "GET_PROCESS_STATE_AND_OOM_SCORE",
            "GET_TASKS",
            "GET_TOP_ACTIVITY_INFO",
            "GLOBAL_SEARCH",
            "GLOBAL_SEARCH_CONTROL",
            "GRANT_RUNTIME_PERMISSIONS",
            "HARDWARE_TEST",
            "HDMI_CEC",
            "INJECT_EVENTS",
            "INSTALL_GRANT_RUNTIME_PERMISSIONS",
            "INSTALL_LOCATION_PROVIDER",
            "INSTALL_PACKAGES",
            "INTENT_FILTER_VERIFICATION_AGENT",
            "INTERACT_ACROSS_USERS",
            "INTERACT_ACROSS_USERS_FULL",
            "INTERNAL_SYSTEM_WINDOW",
            "INTERNET",
            "INVOKE_CARRIER_SETUP",
            "KILL_BACKGROUND_PROCESSES",
            "KILL_UID",
            "LAUNCH_TRUST_AGENT_SETTINGS",
            "LOCAL_MAC_ADDRESS",
            "LOCATION_HARDWARE",
            "LOOP_RADIO",
            "MANAGE_ACCOUNTS",
            "MANAGE_ACTIVITY_STACKS",
            "MANAGE_APP_OPS_RESTRICTIONS",
            "MANAGE_APP_TOKENS",
            "MANAGE_CA_CERTIFICATES",
            "MANAGE_DEVICE_ADMINS",
            "MANAGE_DOCUMENTS",
            "MANAGE_FINGERPRINT",
            "MANAGE_MEDIA_PROJECTION",
            "MANAGE_NETWORK_POLICY",
            "MANAGE_NOTIFICATIONS",
            "MANAGE_PROFILE_AND_DEVICE_OWNERS",
            "MANAGE_SOUND_TRIGGER",
            "MANAGE_USB",
            "MANAGE_USERS",
            "MANAGE_VOICE_KEYPHRASES",
            "MASTER_CLEAR",
            "MEDIA_CONTENT_CONTROL",
            "MODIFY_APPWIDGET_BIND_PERMISSIONS",
            "MODIFY_AUDIO_ROUTING",
            "MODIFY_AUDIO_SETTINGS",
            "MODIFY_CELL_BROADCASTS",
            "MODIFY_DAY_NIGHT_MODE",
            "MODIFY_NETWORK_ACCOUNTING",
            "MODIFY_PARENTAL_CONTROLS",
            "MODIFY_PHONE_STATE",
            "MOUNT_FORMAT_FILESYSTEMS",
            "MOUNT_UNMOUNT_FILESYSTEMS",
            "MOVE_PACKAGE",
            "NET_ADMIN",
            "NET_TUNNELING",
            "NFC",
            "NFC_HANDOVER_STATUS",
            "NOTIFY_PENDING_SYSTEM_UPDATE",
            "OBSERVE_GRANT_REVOKE_PERMISSIONS",
            "OEM_UNLOCK_STATE",
            "OVERRIDE_WIFI_CONFIG",
            "PACKAGE_USAGE_STATS",
            "PACKAGE_VERIFICATION_AGENT",
            "PACKET_KEEPALIVE_OFFLOAD",
            "PEERS_MAC_ADDRESS",
            "PERFORM_CDMA_PROVISIONING",
            "PERFORM_SIM_ACTIVATION",
            "PERSISTENT_ACTIVITY",
            "PROCESS_CALLLOG_INFO",
            "PROCESS_PHONE_ACCOUNT_REGISTRATION",
            "PROVIDE_TRUST_AGENT",
            "QUERY_DO_NOT_ASK_CREDENTIALS_ON_BOOT",
            "READ_BLOCKED_NUMBERS",
            "READ_DREAM_STATE",
            "READ_FRAME_BUFFER",
            "READ_INPUT_STATE",
            "READ_INSTALL_SESSIONS",
            "READ_LOGS",
            "READ_NETWORK_USAGE_HISTORY",
            "READ_OEM_UNLOCK_STATE",
            "READ_PRECISE_PHONE_STATE",
            "READ_PRIVILEGED_PHONE_STATE",
            "READ_PROFILE",
            "READ_SEARCH_INDEXABLES",
            "READ_SOCIAL_STREAM",
            "READ_SYNC_SETTINGS",
            "READ_SYNC_STATS",
            "READ_USER_DICTIONARY",
            "READ_WIFI_CREDENTIAL",
            "REAL_GET_TASKS",
            "REBOOT",
            "RECEIVE_BLUETOOTH_MAP",
            "RECEIVE_BOOT_COMPLETED",
            "RECEIVE_DATA_ACTIVITY_CHANGE",
            "RECEIVE_EMERGENCY_BROADCAST",
            "RECEIVE_MEDIA_RESOURCE_USAGE",
            "RECEIVE_STK_COMMANDS",
            "RECEIVE_WIFI_CREDENTIAL_CHANGE",
            "RECOVERY",
            "REGISTER_CALL_PROVIDER",
            "REGISTER_CONNECTION_MANAGER",
            "REGISTER_SIM_SUBSCRIPTION",
            "REGISTER_WINDOW_MANAGER_LISTENERS",
            "REMOTE_AUDIO_PLAYBACK",
            "REMOVE_DRM_CERTIFICATES",
            "REMOVE_TASKS",
            "REORDER_TASKS",
            "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
            "REQUEST_INSTALL_PACKAGES",
            "RESET_FINGERPRINT_LOCKOUT",
            "RESET_SHORTCUT_MANAGER_THROTTLING",
            "RESTART_PACKAGES",
            "RETRIEVE_WINDOW_CONTENT",
            "RETRIEVE_WINDOW_TOKEN",
            "REVOKE_RUNTIME_PERMISSIONS",
            "SCORE_NETWORKS",
            "SEND_CALL_LOG_CHANGE",
            "SEND_DOWNLOAD_COMPLETED_INTENTS",
            "SEND_RESPOND_VIA_MESSAGE",
            "SEND_SMS_NO_CONFIRMATION",
            "SERIAL_PORT",
            "SET_ACTIVITY_WATCHER",
            "SET_ALWAYS_FINISH",
            "SET_ANIMATION_SCALE",
            "SET_DEBUG_APP",
            "SET_INPUT_CALIBRATION",
            "SET_KEYBOARD_LAYOUT",
            "SET_ORIENTATION",
            "SET_POINTER_SPEED",
            "SET_PREFERRED_APPLICATIONS",
            "SET_PROCESS_LIMIT",
            "SET_SCREEN_COMPATIBILITY",
            "SET_TIME",
            "SET_TIME_ZONE",
            "SET_WALLPAPER",
            "SET_WALLPAPER_COMPONENT",
            "SET_WALLPAPER_HINTS",
            "SHUTDOWN",
            "SIGNAL_PERSISTENT_PROCESSES",
            "START_ANY_ACTIVITY",
            "START_PRINT_SERVICE_CONFIG_ACTIVITY",
            "START_TASKS_FROM_RECENTS",
            "STATUS_BAR",
            "STATUS_BAR_SERVICE",
            "STOP_APP_SWITCHES",
            "STORAGE_INTERNAL",
            "SUBSCRIBED_FEEDS_READ",
            "SUBSCRIBED_FEEDS_WRITE",
            "SUBSTITUTE_NOTIFICATION_APP_NAME",
            "SYSTEM_ALERT_WINDOW",
            "TABLET_MODE",
            "TEMPORARY_ENABLE_ACCESSIBILITY",
            "TETHER_PRIVILEGED",
            "TRANSMIT_IR",
            "TRUST_LISTENER",
            "TV_INPUT_HARDWARE",
            "TV_VIRTUAL_REMOTE_CONTROLLER",
            "UPDATE_APP_OPS_STATS",
            "UPDATE_CONFIG",
            "UPDATE_DEVICE_STATS",
            "UPDATE_LOCK",
            "UPDATE_LOCK_TASK_PACKAGES",
            "USER_ACTIVITY",
            "USE_CREDENTIALS",
            "VIBRATE",
            "WAKE_LOCK",
            "WRITE_APN_SETTINGS",
            "WRITE_BLOCKED_NUMBERS",
            "WRITE_DREAM_STATE",
            "WRITE_GSERVICES",
            "WRITE_MEDIA_STORAGE",
            "WRITE_PROFILE",
            "WRITE_SECURE_SETTINGS",
            "WRITE_SETTINGS",
            "WRITE_SMS",
            "WRITE_SOCIAL_STREAM",
            "WRITE_SYNC_SETTINGS",
            "WRITE_USER_DICTIONARY"
    };


    /**
     * Writes a JSON object under "permissions" in the cursor. On success it is
     * {"status":"success","map":{...}}, where each key is a short name from ALL and each value is
     * the numeric grant state. On failure it holds "status":"error" plus "error" with the
     * exception message, and has no "map". A permission with the default policy state that is also
     * not held by the app gets no key at all.
     */
    public static void push(JSONCursor cursor)
    {
        // Wrapper built up by both the success path and the failure path, so the cursor always
        // receives one object in either case.
        JSONObject ret = new JSONObject();
        try
        {
            // Collects entries during the loop but is attached to ret only after the loop ends, so
            // a failure partway through discards any partial results.
            JSONObject result = new JSONObject();
            Context context = ApplicationContext.getContext();
            // Names this app's device admin receiver; the policy service uses it as the admin on
            // whose behalf the grant state is read.
            ComponentName compName = new ComponentName( context, MDMDeviceAdminReceiver.class );
            // Any failure from here on, including a null service or a platform exception such as a
            // SecurityException when the app is not a device or profile owner, is caught below and
            // reported as an error status.
            DevicePolicyManager p = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // Each permission is looked up on its own. The first exception stops the whole scan
            // rather than skipping just the one entry.
            for(String permission : ALL)
            {
                // For example "INTERNET" becomes "android.permission.INTERNET", the full name both
                // platform calls expect.
                String fullname = "android.permission." + permission;

                // Reads the policy-set grant state for this app's own package, so the report
                // describes the permissions of the app running the code, not of other packages.
                int granted = p.getPermissionGrantState(compName,
                            context.getPackageName(), fullname);
                // A non-default state means a policy has explicitly granted or denied the
                // permission. The platform returns 1 for granted and 2 for denied, and that value
                // is stored as it is.
                if ( granted != DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT)
                {
                    // For example, a policy-denied "INTERNET" yields the entry "INTERNET": 2. The
                    // default state is 0, so it is never stored through this branch.
                    result.put(permission, granted);
                }
                else if ( ActivityCompat.checkSelfPermission(context,
                        fullname) == PackageManager.PERMISSION_GRANTED )
                {
                    // 3 marks a permission held without an explicit policy grant state
                    result.put(permission, 3);
                }
            }

            // Attached only once the loop has finished, which keeps a partial map out of the
            // report.
            ret.put("map", result);
            // Set after the map, so "success" appears only when the full scan has completed.
            ret.put("status", "success");
        }
        catch (Throwable e)
        {
            // Throwable is caught, so errors as well as exceptions end up as an error report
            // instead of reaching the caller.
            try {
                // With org.json, putting a null value removes the key, so an exception with no
                // message leaves "error" absent and only "status":"error" remains.
                ret.put("error", e.getMessage());
                ret.put("status", "error");
            } catch (JSONException ex) {
                // A JSONException here would mean the wrapper itself could not be filled. It is
                // rethrown unchecked because this method declares no checked exceptions.
                throw new RuntimeException(ex);
            }
        }
        // Runs on both the success and the error paths, so the cursor gets a "permissions" entry
        // unless writing to it fails.
        try
        {
            // The status wrapper, not the bare map, is stored under "permissions". Readers must
            // check "status" before reading "map".
            cursor.put("permissions", ret);
        } catch (JSONException e)
        {
            // A failure to write into the cursor is not reported through the status field; it
            // reaches the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
