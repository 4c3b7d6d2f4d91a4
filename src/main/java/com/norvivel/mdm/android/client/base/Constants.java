/*
 * A shared table of constants: log tag prefixes, string identifiers, millisecond durations,
 * notification and request ids, bit flags, and enums. Callers turn the enum constant names into
 * string keys with toString. getKey is the only method; it joins two private strings with the
 * device maker's name. Other classes read these values directly, so changing a string or renaming
 * an enum constant changes what every caller looks up or stores.
 */
package com.norvivel.mdm.android.client.base;

import android.os.Build;

public class Constants {

    /**
     * Each TAG field in this package's classes starts with this prefix. For example,
     * ApplicationContext's tag is Release.LOG_PREGIX followed by "-ACTX".
     */
    public static final String TAG_PREFFIX = Release.LOG_PREGIX + "-";
    /**
     * Uses the same base prefix, but followed by "W" with no dash.
     */
    public static final String TAG_PREFFIX_W = Release.LOG_PREGIX + "W";

    public static final String CURRENT_VERSION = "current_app_version";
    public static final String CLIENT_START_TIME = "client_start_time";
    public static final String DATA_GATHERING_COUNT = "data_gathering_count";
    public static final String VALID_CONNECTION_COUNT = "valid_connection_count";

    public static final String DEVICE_ENCRYPTION_POLICY = "POLICY_DeviceEncryption";

    public static final String FLAG_STOP_PUSH_SERVICE = "STOP_PUSH_SERVICE";

    public static final String BLUETOOTH_POLICY_FLAG = "BLUETOOTH_POLICY_FLAG";

    public static final String MEMORY_POLICY = "memory_policy";
    public static final String POLICY_ACTIONS = "policy_actions";

    public static final String TRIMMED_BODY = "trimmed_body";

    public static final String HIDDEN_STATE_FLAG = "state";
    public static final String OLD_SECURITY_KEY = "security_settings";

    public static final String APPLICATION_POLICIES_TABLE_NAME = "application_policies";
    public static final String ACCESS_POINT_POLICY_TABLES = "apn_policies";
    public static final String NETWORK_LOG_TABLES = "network_log";

    public static final String MANDATORY_APP_POLICY = "mandatory_app_policy";
    public static final String BLACKLISTED_APP_POLICY = "blacklisted_app_policy";
    public static final String BLUETOOTH_POLICY = "bluetooth_policy";
    public static final String RIAP_POLICY = "riap_policy";
    public static final String MESSAGES_TABLE_NAME = "messages";

    public static final String REQUESTS_TABLE_NAME = "requests";
    public static final String ACTIVITY_TABLE_NAME = "activity";

    public static final String SECURITY_FILE_CONTAINER_TABLE_NAME = "security_file_container";
    public static final String FILE_COMMANDS_TABLE_NAME = "commands";

    public static final String DOCUMENT_TABLE = "documents";

    public static final String ENCRYPTED_DATABASE_NAME = "nosqlv15.db";

    public static final String SECURITY_CODE_FIRST_TIME = "securityCodeFirstTime";

    public static final String KNOX_TRANSPARENCY = "knox_transparency";

    public static final String KNOX_LICENSE = "knox_license";

    public final static String ACTIVATION_DETAILS = "activation_data";
    public final static int ACCESS_POINT_NOTIFICATION_ID = 10009;

    public final static String NOTIFICATION_COLLECTION = "Notifications";

    public static final String LAST_SUCCESSFUL_CONNECTION_SETTINGS = "LAST_SUCCESSFUL_CONNECTION_SETTINGS";

    public static final String APP_UPDATE_HISTORY = "app_update_history";

    public static final String APP_UPDATES = "app_updates";

    /**
     * 1000 * 60 * 15 = 900,000 ms, or 15 minutes. The product is computed as an int and then
     * widened to long.
     */
    public static final long POLICY_CHECK_INTERVAL = 1000 * 60 * 15;
    /**
     * 1,000 ms and 60,000 ms respectively.
     */
    public static final long TIME_1_SECOND = 1000;
    public static final long TIME_1_MINUTE = 1000 * 60;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. The multiplication happens in int before widening, and
     * it fits only because the result is below 2,147,483,647. A 30-day product (2,592,000,000)
     * would overflow unless one factor were written as 1000L.
     */
    public static final long TIME_1_DAY = 1000 * 60 * 60 * 24;
    public static final long WipeBySimChangeTimeout = 120;
    public static final int SIM_CHANGE_WARNING = 10006;

    public static final int REQUEST_CODE_START_ENCRYPTION = 2;

    public static final String SHORTCUTS = "shortcut_requests";

    public static final String CREATED_SHORTCUTS = "created_shortcuts";

    public static final String KEY_VALUE_TABLE_NAME = "key_values";

    /**
     * Line endings kept as separate constants, so a caller picks CRLF or a bare LF explicitly.
     */
    public static final String CRLF = "\r\n";
    public static final String LF = "\n";

    public static final String STANDALONE_SFC_ACTIVATION = "standalone_sfc_activation";

    public static final String STANDALONE_SFC_BOOKMARKS_UPDATE = "standalone_sfc_bookmarks_update";

    /**
     * These three values are distinct powers of two (1, 8, 32), so they combine with | and are
     * tested with &. For example, 1 | 32 = 33, and 33 & 8 == 0 shows that OFFLINE_DISABLED is not
     * set in that combination.
     */
    public static final int ACTIVATE_DISABLED = 1;
    // flag: to specify if the user ccan be deactivated offline
    public static final int OFFLINE_DISABLED = 8;

    public static final int RESET_DATA_DISABLED = 32;

    public static final String PUSH_COMMANDS_COLLECTION = "pushCommands";

    public static final String PUSH_COMMAND_ACTIVATION = "pushCommandActivation";

    /**
     * These limits are plain numbers; this class only defines them and does not enforce them
     * itself.
     */
    public static final int MAXIMUM_SPLIT_SMS_ELEMENTS = 15;

    public static final int MAX_APN_POLICIES = 5;

    public static final String DEBUG_VERSION = "6.14.00";

    public static final int ACTIVATATION_RESULT_ID = 123;

    public static final int POLICY_ACTIVITY_NOTIFICATION_ID = 1017;

    public static final int AFW_PROVISIONING_NOTIFICATION_ID = 1023;

    public static final int UNINSTALL_APP_NOTIFICATION_ID = 1023;

    public static final String POWER_OFF_FLAG = "POWER_OFF_FLAG";
    public static final String REBOOT_FLAG = "REBOOT_FLAG";

    public static final String SIM_CHANGE_FLAG = "SIM_CHANGE_FLAG";

    public static final String VERIFY_PIN_FLAG = "VERIFY_PIN_FLAG";

    public static final String ThirdPartyPreffix = "ThirdPartyCommand-";

    /**
     * Two distinct long state values, 1 and 2, for comparison against a stored license state.
     */
    public static final long KNOX_LICENSE_ACCEPTED_STATE = 1;
    public static final long KNOX_LICENSE_REMOVE_STATE = 2;

    /**
     * The two private strings are read only by getKey and are not exposed on their own.
     */
    private static final String encryption_key_2 = "MDM_SERVER_V_23_231";
    private static final String encryption_key_3 = "2012-03-19 19:12:01";

    /**
     * Joins encryption_key_3, then encryption_key_2, then Build.MANUFACTURER, in that order. The
     * result therefore differs between device makers, and changing either part or the order gives
     * a different string on the same device.
     */
    public static String getKey() {
        return encryption_key_3 + encryption_key_2 + Build.MANUFACTURER;
    }

    /**
     * Single-character separators are kept as char, not String, so they suit char-based calls such
     * as split on a character or indexOf.
     */
    public static final char SEMICOLON = ';';
    public static final char COMA = ',';
    public static final char SPACE = ' ';
    /**
     * 1000 * 60 = 60,000 ms, one minute. Unlike the durations above, this one is an int.
     */
    public static final int CONNECTION_TIMEOUT_MS = 1000 * 60;


    /**
     * Single-constant enums; toString still gives the exact constant name, for example
     * "LastSuccessfulConnection".
     */
    public enum Timers {
        LastSuccessfulConnection
    }

    public enum Filenames {
        SimulateOnBoot,
    }

    public enum KnoxTransparencyStatus {
        Unknown,
        OnlyKNOX,
        OnlySAFE,
        UseKNOXifAvailable
    }

    public static final String SERVER_URL_KEY = "server_url";

    public static final String MANUAL_ACTIVATION_FILENAME = "activation.qr";

    /**
     * Four states; the two Confirmed constants separate a successful confirmation by the app from
     * a failed one.
     */
    public enum RemoteConfigurationStatus {

        SentToApp,
        SafetyNetAttestationStatement,
        ConfirmedByAppWithSuccess,
        ConfirmedByAppWithFailure

    }

    /**
     * Each constant name doubles as a string key. For example, MDMClient writes to the database
     * under Keys.UninstallState.toString(), which is exactly "UninstallState". Names must
     * therefore keep their exact spelling, or a new key will not match entries stored under the
     * old one.
     */
    public enum Keys {
        ForceNativeKiosk,
        LastUserRemovedAt,
        LastSecondaryUserEphemeral,
        LastUserSwitchRequest,
        LastUserSwitchForUser10,
        ApplicationResetList,
        EnableLegacyAppList,
        LastAppHistoryId,
        NotifyServerUpdates,
        AffiliationId,
        PrimaryUserId,
        Location_DO_Notice,
        Location_TrackDevice,
        KnoxActivationMode,
        Location_EnsurePermissions,
        Location_Requested,
        ConnectOnSuccessfulLocation,
        PlayIntegrityAttestation,
        AppInventoryOptimizeCalculation,
        PlayIntegrityAttestationStatement,
        PlayIntegrityAttestationResult,
        ServConnectionsSinceBoot,
        PauseConnectionsEnabled,
        PauseConnectionsUntil,
        ServerErrorCount,
        SafetyNetAttestationStatement,
        SafetyNetAttestation,
        SafetyNetAttestationResult,
        KnoxAttestationResult,
        KnoxAttestation,
        FCM_Token,
        RandomImei,
        AuthToken,
        LastManualForceConnect,
        LastServiceLoopFinishedAt,
        ActivationOrigin,
        LastSentSessionKey,
        setOverrideApnsEnabled,
        KnoxLicenseUsed,
        ZebraCallback,
        ScreenTimeoutInSeconds,
        LockDownActiveApps,
        CurrentPushService,
        GoogleCloudMessagingAppVersion,
        PushConfigurationSettings,
        SafeActivationParameters,
        SafeActivationSuccess,
        KnoxActivationSuccess,
        StoredBuildVersion,
        DebugMode,
        AFWProvisioningState,
        AFWProfileName,
        AFWProvisioningActivation,
        RemotePayload,
        RemoteReception,
        RemoteUpdateAt,
        CertificatePin,
        ConnectionStatusHelper,
        DefaultSecurityCode,
        AFW_NFC_Provisioning,
        Ownership,
        LastConfirmedMSISDN,
        ChangeDetection,
        ActivationURL,
        WipeState,
        SendDeviceConfiguration,
        ManagedApns,
        AFW_NFC_Wizard,
        AFW_NFC_QRActivation,
        DeactivateState,
        UninstallState,
        RemotePayloadState,
        ServerVersion,
        SecurityCode,
        AFW_COSU_BootAppPackageName,
        ELM_ActivationReminder,
        SSPEnabled,
        FirstConnection,
        ConnecitonChangePolicy,
        MultiuserPolicy,
        LastValidActiveSyncId,
        VisualStatus,
        AppRestrictions,
        EncryptionStatus,
        SerialNumber,
        AppInventoryChange,
        AppInventoryCalculation,
        AppInventorySentSuccess,
        AppAddedToBatteryOptimizationWhiteList,
        CreateProfilePolicy,
        UserCertificates,
        AuditLog,
        ResetPasswordTokenPolicyAt,
        ResetPasswordTokenPolicy,
        ResetPasswordToken,
        PrimaryUserToken,
        PrimaryUserPayload,
        PrimaryUserPayloadProcessedAt,
        Location_UI_Accpted,
        SecondaryProfileMode,
        LocalOperations,
        ForceUpdateKiosk,
        KioskConfiguration
    }

    /**
     * Flags names serve as identifiers in the same way. removeMDMRights in MDMClient passes
     * Flags.AdminRightsRemoved.toString(), the text "AdminRightsRemoved", to MDMWrapper.setFlag.
     */
    public enum Flags {
        ConnectionsSinceBoot,
        PasswordSetByServerAt,
        ParentProfilePasswordSetByServerAt,
        ParentProfilePasswordClearedByServerAt,
        PasswordClearedByServerAt,
        ParentProfilePasswordChangedAt,
        PasswordChangedAt,
        EnrollmentKnoxActivation,
        KME_Setup,
        EnrolledAt,
        EnrollmentID,
        Enrollment,
        LastActiivtyCheck,
        LastBootCheck,
        ManagedProfileConfiguration,
        ProvisioningDone,
        RequestUninstall,
        Reboot,
        ZTEDevice,
        SMSInboxScan,
        LastActivationAt,
        ChangeKnoxPassword,
        OnBoot,
        ShowPoliciesActivity,
        LastDeactivation,
        LastDeviceAdminDisabled,
        AfwProfileProvisioning,
        AdminRightsRemoved,
        AfWDeviceOnwer,
        KMEActivation,
        KMEDevice,
        ActivatedWithVersion,
        ServerUnstrusted,
        CreatedAt,
        AFW_LastTimeAt,
        AFW_LastValidAccountSupport,
        AFW_AccountSupport,
        AFW_WorkingEnvironment,
        KNOXActivation,
        KnoxDozeProtection,
        ClientHidden,
        AFW_AccountRemoved,
        ACCOUNT_REAUTH_REQUIRED,
        ReInstall
    }

    public enum PolicyType {
        CreateShortcut,
        GetMicrosoftAuthenticatorDeviceId,
        BackupAndRestore,
        AskPermissionsAndThenRestore,
        Restore,
        LockTaskApp,
        DownloadApp,
        OpenApp,
        ExecuteService,
        DownloadAppInProgress,
        CanRequestPackageInstalls,
        ExecuteIntent,
        START_DEVICE_ENCRYPTION,
        ActivateSafe,
        APN_WIFI_ADD,
        APN_GPRS_ADD,
        APN_RESTRICT_WIFI,
        APN_RESTRICT_GPRS,
        BLUETOOTH_DISABLE,
        BLUETOOTH_CANCEL_DISCOVERY,
        BLUETOOTH_ENABLE,
        BLUETOOTH_START_DISCOVERY,
        MISSING_MANDATORY_APP,
        PRESENT_BLACKLISTED_APP,
        FREE_MEMORY_NEEDED,
        FREE_EXTERNNAL_MEMORY_NEEDED,
        FREE_PHONE_MASS_MEMORY_NEEDED,
        FREE_PHONE_FLASH_MEMORY_NEEDED,
        UNKNOWN,
        DEFINE_NEW_PASSWORD,
        PushDisplayNotification,
        MandatoryAPNs,
        SomeMandatoryApnsWhereRemoved,
        InstallAplication,
        UninstallAplication,
        OWNERSHIP_IDENTIFY_MSISDN,
        LocationPermissionsAccepted,
        LocationPermissions,
        ReadPhoneStatePermission,
        WriteExternalStoragePermission,
        ReceiveSMSPermission,
        ReadSMSPermission,
        DEFINE_NEW_PASSWORD_PARENT,
        WriteSettings,
        AdminGranted,
        RequestHuaweiProtectedApp,
        InstallAplicationByUser,
        InstallDownloadedApp,
        RemoveBatteryOptimization,
        OpenIntent,
        AllowOverlay,
        LocationPermissionsStatementOnly,
        PlaySound,
        KnoxFOTA,
        BatteryOptimization,
        ESIM,
        CREATE_PROFILE
    }

    /**
     * toString gives a lowercase "fcm" but a capitalised "Unknown", so any text comparison against
     * these names must match that case exactly.
     */
    public enum PushServiceTypes {
        fcm,
        Unknown
    }

    /**
     * Collections has ten constants. AsyncAction is a nested enum type, reached as
     * Constants.Collections.AsyncAction, and is not one of those constants.
     */
    public enum Collections {
        EsimSubscriptionIds,
        AsyncJobs,
        FilesToDeletBeforeWipe,
        ApplicationVerifier,
        PolicyUserCommandsList,
        Locations,
        Policies,
        ForensicLog,
        UploadJobs,
        Automations;

        public enum AsyncAction {
            DeleteESIM,
            DownloadESIM
        }
    }
}
