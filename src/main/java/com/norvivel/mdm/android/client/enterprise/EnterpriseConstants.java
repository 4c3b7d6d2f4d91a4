/*
 * Shared string constants with no behavior of their own; as public static finals they can be used
 * by other classes in place of literals. Values come in two spellings: upper snake case such as
 * "WIPE_DATA" and lower camel case such as "cameraDisabled". Java string comparison is
 * case-sensitive, so each value must stay exactly as written for any match against it to keep
 * working. Searching the code by value finds more reliably than re-casing a constant's name,
 * because several names and values differ.
 */
package com.norvivel.mdm.android.client.enterprise;

public class EnterpriseConstants {

    /**
     * Both "static final" and "final static" appear in this class; modifier order has no effect in
     * Java.
     */
    public static final String NETWORK_ESCAPE_HATCH_ENABLED = "networkEscapeHatchEnabled";
    public static final String WIFI_CONFIGS_LOCKDOWN_ENABLED ="wifiConfigsLockdownEnabled";
    public static final String APPLICATIONS = "applications";

    /**
     * In this block each value is the constant's own name, so the name and its text can be
     * searched interchangeably.
     */
    public final static String RESET_PASSWORD = "RESET_PASSWORD";
    public final static String ALL_FEATURES = "ALL_FEATURES";
    public final static String REBOOT = "REBOOT";
    public final static String WIPE_DATA  ="WIPE_DATA";
    public final static String LOCK = "LOCK";
    public final static String DENY  ="DENY";
    public final static String GRANT = "GRANT";
    public final static String PROMPT =  "PROMPT";
    /**
     * Lower camel case values start again here, between upper-case blocks; they re-case the name
     * rather than repeat it.
     */
    public final static String MAXIMUM_TIME_TO_LOCK = "maximumTimeToLock";
    public final static String KEYGUARD_DISABLED = "keyguardDisabled";
    public final static String KEYGUARD_DISABLED_FEATURES = "keyguardDisabledFeatures";
    /**
     * The keyguard-related upper-case names run through NOTIFICATIONS, and each value still equals
     * its name.
     */
    public final static String KEYGUARD_DISABLED_FEATURE_UNSPECIFIED = "KEYGUARD_DISABLED_FEATURE_UNSPECIFIED";
    public final static String DISABLE_FINGERPRINT = "DISABLE_FINGERPRINT";
    public final static String DISABLE_REMOTE_INPUT = "DISABLE_REMOTE_INPUT";
    public final static String TRUST_AGENTS = "TRUST_AGENTS";
    public final static String UNREDACTED_NOTIFICATIONS = "UNREDACTED_NOTIFICATIONS";
    public final static String NOTIFICATIONS = "NOTIFICATIONS";

    /**
     * Names are upper snake case and values are lower camel case. Usually the value is the name
     * re-cased: FACTORY_RESET_DISABLED holds "factoryResetDisabled".
     */
    public final static String FACTORY_RESET_DISABLED = "factoryResetDisabled";
    public final static String SMS_DISABLED = "smsDisabled";
    public final static String FUN_DISABLED = "funDisabled";
    public final static String CREATE_WINDOWS_DISABLED = "createWindowsDisabled";
    public final static String MOUNT_PHYSICAL_MEDIA_DISABLED = "mountPhysicalMediaDisabled";
    public final static String SAFE_BOOT_DISABLED = "safeBootDisabled";
    public final static String MODIFY_ACCOUNTS_DISABLED = "modifyAccountsDisabled";
    public final static String UNMUTE_MICROPHONE_DISABLED = "unmuteMicrophoneDisabled";
    public final static String ADJUST_VOLUME_DISABLED = "adjustVolumeDisabled";
    /**
     * The name ends in DISABLE, but the value ends in "Disabled"; the same holds for
     * SCREEN_CAPTURE_DISABLE below.
     */
    public final static String CAMERA_DISABLE = "cameraDisabled";
    public final static String SCREEN_CAPTURE_DISABLE = "screenCaptureDisabled";
    public final static String SHARE_LOCATION_DISABLED = "shareLocationDisabled";
    public final static String LOCK_TASK_ALLOWED = "lockTaskAllowed";
    public final static String UNINSTALL_BLOCKED = "uninstallBlocked";
    public final static String CREDENTIALS_CONFIG_DISABLED = "credentialsConfigDisabled";
    public final static String BLUETOOTH_DISABLED = "bluetoothDisabled";
    public final static String BLUETOOTH_CONFIG_DISABLED = "bluetoothConfigDisabled";
    public final static String WIFI_CONFIG_DISABLED = "wifiConfigDisabled";
    public final static String INSTALL_APPS_DISABLED = "installAppsDisabled";
    public final static String UNINSTALL_APPS_DISABLED = "uninstallAppsDisabled";
    public final static String CELL_BROADCASTS_CONFIG_DISABLED = "cellBroadcastsConfigDisabled";
    public final static String MOBILE_NETWORKS_CONFIG_DISABLED = "mobileNetworksConfigDisabled";
    public final static String TETHERING_CONFIG_DISABLED = "tetheringConfigDisabled";
    public final static String NETWORK_RESET_DISABLED = "networkResetDisabled";
    public final static String SET_WALLPAPER_DISABLED = "setWallpaperDisabled";
    public final static String OUTGOING_CALLS_DISABLED = "outgoingCallsDisabled";
    public final static String VPN_CONFIG_DISABLED = "vpnConfigDisabled";
    public final static String OUTGOING_BEAM_DISABLED = "outgoingBeamDisabled";
    public final static String USB_FILE_TRANSFER_DISABLED = "usbFileTransferDisabled";
    public final static String ACCOUNT_TYPES_WITH_MANAGEMENT_DISABLED = "accountTypesWithManagementDisabled";
    public final static String LONG_SUPPORT_MESSAGE = "longSupportMessage";
    public final static String SHORT_SUPPORT_MESSAGE = "shortSupportMessage";
    public final static String DELEGATED_SCOPES = "delegatedScopes";
    public final static String DEBUGGING_FEATURES_ALLOWED = "debuggingFeaturesAllowed";
    public final static String PERMITTED_INPUT_METHODS = "permittedInputMethods";
    public final static String DEFAULT_PERMISSION_POLICY="defaultPermissionPolicy";
    public final static String PERMISSION_GRANTS="permissionGrants";
    /**
     * The value is just "hidden", not a re-casing of the name.
     */
    public final static String APPLICATION_HIDDEN="hidden";

    public final static String STATUS_BAR_DISABLED = "statusBarDisabled";
    public final static String LOCATION_MODE="locationMode";
    public final static String PASSWORD_REQUIREMENTS="passwordRequirements";
    public final static String SET_APPLICATION_RESTRICTIONS="setApplicationRestrictions";
    /**
     * The value "clearPackagePersistentPreferredActivities" is longer than the name, so re-casing
     * the name does not give it.
     */
    public static final String CLEAR_PACKAGE_PERSIST_ACTIVITY = "clearPackagePersistentPreferredActivities";
    public static final String CLEAR_APPLICATION_RESTRICTIONS = "clearApplicationRestrictions";
    public static final String ADD_CROSS_PROFILE_WIDGET_PROVIDER="addCrossProfileWidgetProvider";
    public static final String ENSURE_VERIFY_APPS_ENABLED="ensureVerifyAppsEnabled";
    public static final String ALWAYS_ON_VPN_PACKAGE="alwaysOnVpnPackage";
    public static final String RECOMMENDED_GLOBAL_PROXY="recommendedGlobalProxy";
    public static final String ENABLE_SYSTEM_APP="enableSystemApp";
    public static final String DEVICE_OWNER_LOCK_SCREEN_INFO="deviceOwnerLockScreenInfo";
    public static final String INSTALL_UNKNOWN_SOURCES_ALLOWED="installUnknownSourcesAllowed";
    public static final String ADD_USER_DISABLED="addUserDisabled";
    public static final String REMOVE_USER_DISABLED="removeUserDisabled";
    public static final String SET_USER_ICON_DISABLED="setUserIconDisabled";
    public static final String DATA_ROAMING_DISABLED="dataRoamingDisabled";
    public static final String BLUETOOTH_CONTACT_SHARING_DISABLED="bluetoothContactSharingDisabled";
    /**
     * An upper-case value like the earlier block, placed after the lower camel case keys.
     */
    public static final String CAMERA="CAMERA";
}
