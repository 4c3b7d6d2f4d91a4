/*
 * Storage key names for settings, grouped by area: phone identity, backup switches, privacy,
 * location, kiosk mode, connection timing and activation options. The stored key is each
 * constant's string value, not its Java name, and several of those differ. Anyone searching stored
 * data needs to use the value rather than the identifier. The nested enum lists further names
 * whose string form comes from the constant identifiers.
 */
package com.norvivel.mdm.android.client.base.data;

public class SharedStorageUID {

    // Phone Number-Related
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String STORED_IMSI = "STORED_IMSI";
    public static final String IMSI_CHECK = "IMSI_CHECK";

    public static final String CURRENT_HOUR = "CURRENT_HOUR";
    public static final String LAST_MAINTENANCE_DATE = "LAST_MAINTENANCE_DATE";
    public static final String LAST_PUSH_LONGPOLL_CONNECTION = "LAST_PUSH_LONGPOLL_CONNECTION";

    /**
     * The stored strings drop the MDM_ prefix, so ENABLE_CALENDARS_FOR_BACKUP is the key actually
     * written.
     */
    public static final String MDM_ENABLE_CALENDARS_FOR_BACKUP = "ENABLE_CALENDARS_FOR_BACKUP";
    public static final String MDM_ENABLE_CONTACTS_FOR_BACKUP = "ENABLE_CONTACTS_FOR_BACKUP";

    public static final String MDM_FEEDBACK_SMS_NUMBER = "MDM_FEEDBACK_SMS_NUMBER";

    public static final String MDM_MANUAL_BACKUP_FLAGS = "MANUAL_BACKUP_FLAGS";

    /**
     * These enum constants carry no string of their own. name() returns each identifier exactly as
     * spelled, so renaming a constant changes that string.
     */
    public enum Names {
        QueuedToken,
        QueuedTokenAsyncResponse,
        QueuedTokenExpiration,
        TemporaryKnox30Key,
        TemporaryKnox30KeyBackwards,
        TemporarySamsungEnterpiseLicense,
        TemporaryKnoxEnterpiseLicense,
        SAFE_ActivationError,
        SAFE_LicenseActivationState,

        KNOX_LicenseActivationState,
        PreferencesSendSecurityCode,
        KnoxLicenseState,
        ConnectionServerDate,
        Security2
    }

    /**
     * The CLIENT_ and SERVER_ privacy keys are separate entries, so the two sets of flags are
     * stored independently of each other.
     */
    public static final String PRIVACY_SEND_SECURITY_CODE = "PRIVACY_SEND_SECURITY_CODE";
    public static final String CLIENT_PRIVACY_SEND_SMS_LOG = "CLIENT_PRIVACY_SEND_SMS_LOG";
    public static final String CLIENT_PRIVACY_SEND_CALL_LOG = "CLIENT_PRIVACY_SEND_CALL_LOG";
    public static final String CLIENT_PRIVACY_SEND_NET_LOG = "CLIENT_PRIVACY_SEND_NET_LOG";

    // server settings
    public static final String SERVER_PRIVACY_SEND_SMS_LOG = "SERVER_PRIVACY_SEND_SMS_LOG";
    public static final String SERVER_PRIVACY_SEND_CALL_LOG = "SERVER_PRIVACY_SEND_CALL_LOG";
    public static final String SERVER_PRIVACY_SEND_NET_LOG = "SERVER_PRIVACY_SEND_NET_LOG";


    public static final String LAST_APN_POLICY_CHECK = "LAST_APN_POLICY_CHECK";

    // location
    public static final String SERVER_GPS_INTERVAL = "SERVER_GPS_INTERVAL";
    /**
     * The value LOCATION_ALARM_CREATED_AT differs from the constant name, and records written
     * under it are found only through this string.
     */
    public static final String LAST_LOCATION_DAEMON_ALARM = "LOCATION_ALARM_CREATED_AT";

    // Kiosk Mode
    public static final String OLD_KIOSK = "OLD_KIOSK";
    public static final String NEW_KIOSK = "NEW_KIOSK";

    public static final String KIOSK_MODE_STATUS = "KIOSK_MODE_STATUS";
    public static final String LAST_LOCATION_TIME = "LAST_LOCATION_TIME";
    public static final String SAFE_CONFIGURATION = "SAFE_CONFIGURATION";

    public static final String LAST_LOCATION_COORDINATES = "LAST_LOCATION_COORDINATES";

    public static final String CLIENT_POLICY_LOOP_INTERVAL_MIN = "CLIENT_POLICY_LOOP_INTERVAL_MIN";

    public static final String CONNECTION_CLIENT_INTERVAL_MIN = "CONNECTION_CLIENT_INTERVAL_MIN";
    public static final String CONNECTION_SERVER_INTERVAL_MIN = "CONNECTION_SERVER_INTERVAL_MIN";

    public static final String CONNECTION_SERVER_ROAMING_INTERVAL_MIN = "CONNECTION_SERVER_ROAMING_INTERVAL_MIN";

    public static final String CONNECTION_TIME_LAST_OK = "CONNECTION_TIME_LAST_OK";
    public static final String CONNECTION_TIME_LAST_BACKUP_OK = "CONNECTION_TIME_LAST_BACKUP_OK";
    public static final String CONNECTION_TIME_NEXT = "CONNECTION_TIME_NEXT";
    public static final String CONNECTION_TIME_LAST_FAILED = "CONNECTION_TIME_LAST_FAILED";
    /**
     * The stored key is spelled exactly as in this string, which does not match the constant name.
     * Changing the string would leave counters already stored under the old key unread.
     */
    public static final String CONSECUTIVE_FAILED_CONNECTIONS = "CONSECUTIVE_FAILDE_CONNECTIONS";

    public static final String CONNECTION_SERVER_VERSION = "CONNECTION_SERVER_VERSION";

    public static final String CONNECTION_SESSION_KEY_1 = "CONNECTION_SESSION_KEY_1";
    public static final String CONNECTION_SESSION_KEY_2 = "CONNECTION_SESSION_KEY_2";

    /**
     * The stored value drops the MDM_ prefix of the constant name.
     */
    public static final String MDM_APPSTORAGE_ACTIVATED = "APPSTORAGE_ACTIVATED";

    /**
     * Stored under BIT_CONNECTION_STATE, not under the constant name.
     */
    public static final String CONNECTION_STATE_CHANGE = "BIT_CONNECTION_STATE";

    /**
     * The key is DISABLED_FLAGS, and its default in SharedStorageDefaults is the string '0'.
     */
    public static final String MDM_DISABLED_FLAGS = "DISABLED_FLAGS";

    public static final String ACTIVATION_SETTING_VERIFY_PHONE_NUMBER = "ACTIVATION_SETTING_VERIFY_PHONE_NUMBER";
    public static final String ACTIVATION_SETTING_DEBUG_LOGGING = "ACTIVATION_SETTING_DEBUG_LOGGING";
    public static final String ACTIVATION_SETTING_LOCATION = "ACTIVATION_SETTING_LOCATION";
}
