package com.norvivel.mdm.android.client.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.norvivel.mdm.android.client.BuildConfig;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.accespoints.AccessPoint;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.data.SharedStorage;
import com.norvivel.mdm.android.client.base.data.SharedStorageDefaults;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.messaging.sms.Message;
import com.norvivel.mdm.android.client.base.messaging.sms.SMSMessage;
import com.norvivel.mdm.android.client.base.receivers.LongSMS;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.EncryptionHelper;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.documents.Document;
import com.norvivel.mdm.android.client.filecommands.DocumentResult;
import com.norvivel.mdm.android.client.filecommands.FileCommand;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.mdm.android.client.ui.preferences.NotificationHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.mdm.android.client.ui.ActivationHelper;
import com.norvivel.mdm.android.client.util.sms.feedbacks.IMOMessage;
import com.norvivel.mdm.android.client.util.sms.feedbacks.MOLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client's state facade: typed settings over the encrypted storage, the file-backed flags and
 * strings, connection bookkeeping, activation, the SMS and file-command queues, notifications and
 * lock/unlock.
 *
 * Flags and stored strings share one file scheme (the one filecommands.FileTools uses): the value
 * of key K is the first line of md5("**" + K) + ".flag" in the app's files folder. A flag holds
 * the time it was set in milliseconds; getFlag answers -1 when the file is missing and 0 when it
 * holds no number.
 */
public class MDMWrapper {

    private static final String TAG = Constants.TAG_PREFFIX + "WRP";

    public static final boolean VERBOSE = BuildConfig.DEBUG;
    public static final boolean VERBOSE_POST = BuildConfig.DEBUG;
    public static final boolean VERBOSE_SERVER_RESPONSE = BuildConfig.DEBUG;

    /**
     * InstallationHelper.inValidState counts ordinals 3 to 7 as activated, so the three states of
     * a client that is not activated come first. Do not reorder.
     */
    public enum HiddenState {
        FIRST_RUN,
        DEACTIVATED,
        UNKNOWN,
        CONNECTING,
        WAIT_FOR_NEXT_CONNECTION,
        OFFLINE,
        WITHOUT_NETWORK,
        WAITING_AFTER_CONNECTION_ERROR
    }

    public enum PolicyMode {
        NO_POLICY
    }

    private static final int MESSAGE_STATUS_NOT_PROCESSED = 1;

    private static MDMWrapper instance;

    public final SharedStorage sharedStorage;
    private int backupFlags = 0;

    private MDMWrapper() {
        sharedStorage = new SharedStorage(getDB());
    }

    public static synchronized MDMWrapper getInstance() {
        if (instance == null) {
            instance = new MDMWrapper();
        }
        return instance;
    }

    public ThreadSafeEncryptedNoSQLStorage getDB() {
        return ThreadSafeEncryptedNoSQLStorage.getInstance();
    }

    public Context getAppContext() {
        return ApplicationContext.getContext();
    }

    // ---------------------------------------------------------------- files: flags and strings

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(s.getBytes())) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            AppLog.w(TAG, "md5:" + e.getMessage(), e);
            return null;
        }
    }

    public static String getFlagFilename(String name) {
        return md5("**" + name) + ".flag";
    }

    private static File fileOf(Context context, String name) {
        return new File(context.getFilesDir(), getFlagFilename(name));
    }

    public static String loadString(Context context, String key) {
        File file = fileOf(context, key);
        if (!file.exists()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file.getName())))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception e) {
            AppLog.w(TAG, "loadString:" + e.getMessage());
            return null;
        }
    }

    public static void storeString(Context context, String key, String value) {
        try (FileOutputStream out = context.openFileOutput(getFlagFilename(key), Context.MODE_PRIVATE)) {
            out.write((value == null ? "" : value).getBytes());
        } catch (Exception e) {
            AppLog.w(TAG, "storeString:" + e.getMessage());
        }
    }

    public static void removeString(String key) {
        removeStoredString(key);
    }

    public static boolean removeStoredString(String key) {
        File file = fileOf(ApplicationContext.getContext(), key);
        return !file.exists() || file.delete();
    }

    public static void setValue(String key, String value) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(key, value);
    }

    public static long getFlag(Context context, String name) {
        String value = loadString(context, name);
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getFlag(String name) {
        return getFlag(getAppContext(), name);
    }

    public static void setFlag(String name, Context context) {
        storeString(context, name, Long.toString(System.currentTimeMillis()));
    }

    public void setFlag(String name) {
        setFlag(name, getAppContext());
    }

    public static void removeFlag(String name, Context context) {
        fileOf(context, name).delete();
    }

    public void removeFlag(String name) {
        removeFlag(name, getAppContext());
    }

    public static boolean hasFlag(Context context, String name) {
        return getFlag(context, name) > 0;
    }

    /**
     * True when the flag is set; the flag is consumed.
     */
    public boolean pickFlag(Constants.Flags flag) {
        if (getFlag(flag.toString()) > 0) {
            removeFlag(flag.toString());
            return true;
        }
        return false;
    }

    public void storeState(HiddenState state) {
        storeString(getAppContext(), Constants.HIDDEN_STATE_FLAG, state.name());
    }

    /**
     * Nothing stored (or something unreadable) means a first run.
     */
    public HiddenState loadState() {
        String s = loadString(getAppContext(), Constants.HIDDEN_STATE_FLAG);
        try {
            return s == null ? HiddenState.FIRST_RUN : HiddenState.valueOf(s);
        } catch (IllegalArgumentException e) {
            return HiddenState.FIRST_RUN;
        }
    }

    // ---------------------------------------------------------------- logging

    public void trace(String message) {
        AppLog.i(TAG, message);
    }

    public static void traceException(Exception e) {
        AppLog.w(TAG, e.getMessage(), e);
    }

    public void traceException(Exception e, String message) {
        AppLog.w(TAG, message + ": " + e.getMessage(), e);
    }

    public List<JSONCursor> getActivityLogs() {
        return getDB().findMostRecent(Constants.ACTIVITY_TABLE_NAME, 2678400, 100);
    }

    public void maintenance() {
        getDB().maintenance();
    }

    // ---------------------------------------------------------------- build and device ids

    /**
     * The installed build: "versionName.versionCode".
     */
    @SuppressWarnings("deprecation")
    public static String getCurrentBuildIdentifier(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + "." + info.versionCode;
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;
        }
    }

    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        String serial = null;
        try {
            serial = Build.getSerial();
        } catch (Throwable e) {
            serial = Build.SERIAL;
        }
        return (serial == null || Build.UNKNOWN.equals(serial)) ? null : serial;
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceId() {
        Context context = ApplicationContext.getContext();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getDeviceId();
            if (!StringHelper.isEmpty(id)) return id;
        } catch (Throwable e) {
            AppLog.d(TAG, "getDeviceId:" + e.getMessage());
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Exchange ActiveSync device id (sent as "asyncid"), as Knox reports it. It is kept until
     * the device gets encrypted (EncryptionHelper.reactOnEncrypted drops it). Null when unknown.
     */
    public String getExchangeId() {
        String id = getDB().getString(Constants.Keys.LastValidActiveSyncId.toString(), null);
        if (id != null) {
            return id;
        }
        try {
            id = KnoxCompatibilityLayer.getExchangePolicy().getDeviceId();
        } catch (Throwable e) {
            AppLog.d(TAG, "getExchangeId:" + e.getMessage());
        }
        if (!StringHelper.isEmpty(id)) {
            getDB().setString(Constants.Keys.LastValidActiveSyncId.toString(), id);
        }
        return id;
    }

    public String getExtendedMdmSupport() {
        return getDB().getString(SharedStorageUID.SAFE_CONFIGURATION, null);
    }

    /**
     * The network name of the Wi-Fi access point in use, or null.
     */
    public String getIAP2(WifiManager wifiManager) {
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null || info.getNetworkId() == -1) return null;
            return info.getSSID();
        } catch (Throwable e) {
            return null;
        }
    }

    public void addStartTime(HTTPURLParameter params) throws java.io.UnsupportedEncodingException {
        long start = getDB().getLong(Constants.CLIENT_START_TIME, 0);
        if (start == 0) {
            start = System.currentTimeMillis();
            getDB().putLong(Constants.CLIENT_START_TIME, start);
        }
        params.addParameter("client_start_time", Long.toString(start / 1000));
    }

    // ---------------------------------------------------------------- activation

    /**
     * The server_url record's "url" is the one connections use. It ends in "/mobile", which is
     * what MDMServerConnection compares it with, so the same server does not count as new.
     */
    public static String generateFullActivationURL(String web, String password, String page, String port) {
        if (StringHelper.isEmpty(web)) {
            return null;
        }
        StringBuilder url = new StringBuilder(web.contains("://") ? web : "https://" + web);
        while (url.length() > 0 && url.charAt(url.length() - 1) == '/') url.setLength(url.length() - 1);
        if (!StringHelper.isEmpty(port) && !"443".equals(port) && url.indexOf(":", url.indexOf("://") + 3) < 0) {
            url.append(':').append(port);
        }
        if (!StringHelper.isEmpty(page)) {
            url.append(page.startsWith("/") ? "" : "/").append(page);
        }
        if (!url.toString().endsWith("/mobile")) {
            url.append("/mobile");
        }
        return url.toString();
    }

    public void activate(String web, String password, String page, String port, String code, String activationId) {
        activate(generateFullActivationURL(web, password, page, port), password, activationId);
        if (!StringHelper.isEmpty(code)) {
            setSecurityCode(code);
        }
    }

    /**
     * Stores url, password and activation id in the "server_url" record, and the url also where
     * Settings shows it. A missing url or activation id keeps the one stored.
     */
    public void activate(String url, String password, String activationId) {
        try {
            JSONCursor record = getDB().find(Constants.SERVER_URL_KEY);
            if (record == null) record = new JSONCursor();
            if (!StringHelper.isEmpty(url)) record.put("url", url);
            if (password != null) record.put("password", password);
            if (!StringHelper.isEmpty(activationId)) record.put("activation_id", activationId);
            if (record.has("url")) {
                getDB().upsert(Constants.SERVER_URL_KEY, record);
                if (!StringHelper.isEmpty(url)) ActivationHelper.hasActivationChanged(url);
            }
        } catch (Exception e) {
            traceException(e, "activate");
        }
    }

    public void setPhoneNumber(String number) {
        sharedStorage.putString(SharedStorageUID.PHONE_NUMBER, number);
    }

    public String getPhoneNumber() {
        return sharedStorage.getString(SharedStorageUID.PHONE_NUMBER, SharedStorageDefaults.PHONE_NUMBER);
    }

    /**
     * The activation's flags string holds one digit a setting: send security code, SMS log, call
     * log, network log; a missing digit keeps the setting's stored value.
     */
    public void setPrivacySettings(String flags) {
        if (flags == null) return;
        String[] keys = {SharedStorageUID.PRIVACY_SEND_SECURITY_CODE, SharedStorageUID.CLIENT_PRIVACY_SEND_SMS_LOG,
                SharedStorageUID.CLIENT_PRIVACY_SEND_CALL_LOG, SharedStorageUID.CLIENT_PRIVACY_SEND_NET_LOG};
        for (int i = 0; i < keys.length && i < flags.length(); i++) {
            if (Character.isDigit(flags.charAt(i))) {
                sharedStorage.putInt(keys[i], flags.charAt(i) - '0');
            }
        }
    }

    public int getPrivacySendSecurityCodeValue() {
        return sharedStorage.getInt(SharedStorageUID.PRIVACY_SEND_SECURITY_CODE, SharedStorageDefaults.PRIVACY_SEND_SECURITY_CODE);
    }

    /**
     * The first successful connection is stamped (Keys.FirstConnection) and its policies run.
     */
    public void reactOnSuccessfulConnection() {
        if (sharedStorage.getLong(Constants.Keys.FirstConnection.toString(), -1L) < 0) {
            sharedStorage.putLong(Constants.Keys.FirstConnection.toString(), System.currentTimeMillis());
            InitialPolicyHelper.reactOnSuccessfulFirstConnection();
        }
    }

    /**
     * Everything but the activation record and the security code is dropped.
     */
    public void resetEverything() {
        sharedStorage.clearNonActivation();
        backupFlags = 0;
    }

    // ---------------------------------------------------------------- security code and keys

    public String getSecurityCode() {
        return getDB().getString(Constants.Keys.SecurityCode.toString(), SharedStorageDefaults.MDM_SECURITY_CODE);
    }

    public void setSecurityCode(String code) {
        getDB().setString(Constants.Keys.SecurityCode.toString(), code);
    }

    /**
     * A new random five-digit code, stored and returned.
     */
    public String resetSecurityCode() {
        String code = String.format("%05d", new SecureRandom().nextInt(100000));
        setSecurityCode(code);
        return code;
    }

    public byte[] getEncryptionKey(boolean newMethod) {
        return newMethod ? getSecurityCodeEncryptionKeyNewMethod() : getSecurityCodeEncryptionKey();
    }

    /**
     * 16 bytes (AES-128, also the IV): the MD5 of the security code.
     */
    public byte[] getSecurityCodeEncryptionKey() {
        return digest("MD5", getSecurityCode());
    }

    /**
     * 16 bytes: the first half of the SHA-256 of the security code.
     */
    public byte[] getSecurityCodeEncryptionKeyNewMethod() {
        byte[] key = new byte[16];
        System.arraycopy(digest("SHA-256", getSecurityCode()), 0, key, 0, 16);
        return key;
    }

    private static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSessionKey1() {
        return sharedStorage.getString(SharedStorageUID.CONNECTION_SESSION_KEY_1, SharedStorageDefaults.CONNECTION_SESSION_KEY_1);
    }

    /**
     * Keeps the previous key as key 2 and stores a new random key 1, which is returned.
     */
    public String generateNewSessionKey() {
        sharedStorage.putString(SharedStorageUID.CONNECTION_SESSION_KEY_2, getSessionKey1());
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) key.append(String.format("%02x", b & 0xFF));
        sharedStorage.putString(SharedStorageUID.CONNECTION_SESSION_KEY_1, key.toString());
        return key.toString();
    }

    public static String getRawSessionKey() {
        String key = getInstance().getSessionKey1();
        return StringHelper.isEmpty(key) ? getInstance().generateNewSessionKey() : key;
    }

    // ---------------------------------------------------------------- connection bookkeeping

    public static void forceConnection(Context context, PeriodicScheduler.Source source, boolean manual) {
        setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), context);
        if (manual) {
            ThreadSafeEncryptedNoSQLStorage.getInstance().setLong(Constants.Keys.LastManualForceConnect.name(), System.currentTimeMillis());
        }
        PeriodicScheduler.trigger(source);
    }

    public void forceConnection(PeriodicScheduler.Source source, boolean manual) {
        forceConnection(getAppContext(), source, manual);
    }

    public long getLastConnectionTime() {
        return sharedStorage.getLong(SharedStorageUID.CONNECTION_TIME_LAST_OK, SharedStorageDefaults.CONNECTION_TIME_LAST_OK);
    }

    public void setLastConnectionTime(long time) {
        sharedStorage.putLong(SharedStorageUID.CONNECTION_TIME_LAST_OK, time);
    }

    public void clearLastFailedConnectionTime() {
        sharedStorage.putLong(SharedStorageUID.CONNECTION_TIME_LAST_FAILED, SharedStorageDefaults.CONNECTION_TIME_LAST_FAILED);
    }

    public long getNextConnectionTime() {
        return sharedStorage.getLong(SharedStorageUID.CONNECTION_TIME_NEXT, SharedStorageDefaults.CONNECTION_TIME_NEXT);
    }

    public void setNextConnectionTime(long time) {
        sharedStorage.putLong(SharedStorageUID.CONNECTION_TIME_NEXT, time);
    }

    public int getNumConnectionAttempts() {
        return sharedStorage.getInt(SharedStorageUID.CONSECUTIVE_FAILED_CONNECTIONS,
                Integer.parseInt(SharedStorageDefaults.CONSECUTIVE_FAILED_CONNECTIONS));
    }

    public void setNumConnectionAttempts(int n) {
        sharedStorage.putInt(SharedStorageUID.CONSECUTIVE_FAILED_CONNECTIONS, n);
    }

    public long getServerConnectionInterval() {
        return sharedStorage.getLong(SharedStorageUID.CONNECTION_SERVER_INTERVAL_MIN, SharedStorageDefaults.CONNECTION_SERVER_INTERVAL_MIN);
    }

    public void setServerConnectionInterval(long minutes) {
        sharedStorage.putLong(SharedStorageUID.CONNECTION_SERVER_INTERVAL_MIN, minutes);
    }

    public long getServerRoamingConnectionInterval() {
        return sharedStorage.getLong(SharedStorageUID.CONNECTION_SERVER_ROAMING_INTERVAL_MIN, SharedStorageDefaults.CONNECTION_SERVER_ROAMING_INTERVAL_MIN);
    }

    public void setServerRoamingConnectionInterval(long minutes) {
        sharedStorage.putLong(SharedStorageUID.CONNECTION_SERVER_ROAMING_INTERVAL_MIN, minutes);
    }

    public long getUserConnectionInterval() {
        return sharedStorage.getLong(SharedStorageUID.CONNECTION_CLIENT_INTERVAL_MIN, SharedStorageDefaults.CONNECTION_CLIENT_INTERVAL_MIN);
    }

    public void setClientPolicyLoopInterval(long minutes) {
        sharedStorage.putLong(SharedStorageUID.CLIENT_POLICY_LOOP_INTERVAL_MIN, minutes);
    }

    public long getServerConnectionDate() {
        return sharedStorage.getLong(SharedStorageUID.Names.ConnectionServerDate.toString(), 0);
    }

    public void setServerConnectionDate(long date) {
        sharedStorage.putLong(SharedStorageUID.Names.ConnectionServerDate.toString(), date);
    }

    public String getServerVersion() {
        return sharedStorage.getString(SharedStorageUID.CONNECTION_SERVER_VERSION, SharedStorageDefaults.CONNECTION_SERVER_VERSION);
    }

    public void setServerVersion(String version) {
        sharedStorage.putString(SharedStorageUID.CONNECTION_SERVER_VERSION, version);
    }

    public void setServerGPSInterval(int interval) {
        sharedStorage.putInt(SharedStorageUID.SERVER_GPS_INTERVAL, interval);
    }

    /**
     * True once the server's GPS interval (minutes; 0 = off) has passed since the last location.
     */
    public boolean isTimeToGatherLocation() {
        long interval = sharedStorage.getLong(SharedStorageUID.SERVER_GPS_INTERVAL, 0);
        if (interval <= 0) return false;
        long last = sharedStorage.getLong(SharedStorageUID.LAST_LOCATION_TIME, 0);
        return System.currentTimeMillis() - last >= interval * Constants.TIME_1_MINUTE;
    }

    /**
     * True when the bits differ from the ones stored, which are then replaced.
     */
    public boolean didConnectionStateChange(int bits) {
        int stored = sharedStorage.getInt(SharedStorageUID.CONNECTION_STATE_CHANGE, -1);
        if (stored == bits) return false;
        sharedStorage.putInt(SharedStorageUID.CONNECTION_STATE_CHANGE, bits);
        return true;
    }

    public String getQueuedToken() {
        return sharedStorage.getString(SharedStorageUID.Names.QueuedToken.toString(), null);
    }

    public void setQueuedToken(String token) {
        if (token == null) sharedStorage.clear(SharedStorageUID.Names.QueuedToken.toString());
        else sharedStorage.putString(SharedStorageUID.Names.QueuedToken.toString(), token);
    }

    public long getQueuedTokenAsyncResponse() {
        return sharedStorage.getLong(SharedStorageUID.Names.QueuedTokenAsyncResponse.toString(), 0);
    }

    public void setQueuedAsyncResponse(int value) {
        sharedStorage.putInt(SharedStorageUID.Names.QueuedTokenAsyncResponse.toString(), value);
    }

    public long getQueuedTokenExpiration() {
        return sharedStorage.getLong(SharedStorageUID.Names.QueuedTokenExpiration.toString(), 0);
    }

    public void setQueuedTokenExpiration(long time) {
        sharedStorage.putLong(SharedStorageUID.Names.QueuedTokenExpiration.toString(), time);
    }

    public void storeLastSuccessfulConectionParameters(JSONCursor parameters) {
        getDB().upsert(Constants.LAST_SUCCESSFUL_CONNECTION_SETTINGS, parameters, false);
    }

    /**
     * After a failed connection, puts back the connection settings of the last successful one
     * when they differ from the current ones. True when they were restored.
     */
    public boolean considerRestoreConnectionParameters() {
        JSONCursor last = getDB().find(Constants.LAST_SUCCESSFUL_CONNECTION_SETTINGS);
        JSONCursor current = getDB().find(Constants.SERVER_URL_KEY);
        if (last == null || last.optString("url", "").length() == 0) return false;
        if (current != null && last.optString("url").equals(current.optString("url"))
                && last.optString("password").equals(current.optString("password"))) {
            return false;
        }
        getDB().upsert(Constants.SERVER_URL_KEY, last);
        return true;
    }

    // ---------------------------------------------------------------- settings from the server

    public boolean getAppStorageVisibility() {
        return sharedStorage.getBoolean(SharedStorageUID.MDM_APPSTORAGE_ACTIVATED, false);
    }

    public void setAppStorageVisibility(boolean visible) {
        sharedStorage.putBoolean(SharedStorageUID.MDM_APPSTORAGE_ACTIVATED, visible);
    }

    /**
     * The app storage catalogue of the server the client is activated on, or null when the server
     * offers none.
     */
    public String getAppStorageNewXMLURL() {
        JSONCursor server = getDB().find(Constants.SERVER_URL_KEY);
        if (!getAppStorageVisibility() || server == null || server.optString("url", "").length() == 0) {
            return null;
        }
        String url = server.optString("url");
        if (!url.endsWith("/mobile")) url += "/mobile";
        return url + "/appstorage.php";
    }

    public int getDisabledFlags() {
        return sharedStorage.getInt(SharedStorageUID.MDM_DISABLED_FLAGS, Integer.parseInt(SharedStorageDefaults.MDM_DISABLED_FLAGS));
    }

    public void setDisabledFlags(int flags) {
        sharedStorage.putInt(SharedStorageUID.MDM_DISABLED_FLAGS, flags);
    }

    public int getManualBackupsFlags() {
        return sharedStorage.getInt(SharedStorageUID.MDM_MANUAL_BACKUP_FLAGS, 0);
    }

    public void setManualBackupFlags(int flags) {
        sharedStorage.putInt(SharedStorageUID.MDM_MANUAL_BACKUP_FLAGS, flags);
    }

    public void setFeedbackSMS(String number) {
        sharedStorage.putString(SharedStorageUID.MDM_FEEDBACK_SMS_NUMBER, number);
    }

    public String getKioskStatus() {
        return sharedStorage.getString(SharedStorageUID.KIOSK_MODE_STATUS, null);
    }

    public void setKioskStatus(String status) {
        sharedStorage.putString(SharedStorageUID.KIOSK_MODE_STATUS, status);
    }

    // ---------------------------------------------------------------- backups

    public boolean areContactsEnabledForBackup() {
        return Boolean.parseBoolean(sharedStorage.getString(SharedStorageUID.MDM_ENABLE_CONTACTS_FOR_BACKUP, SharedStorageDefaults.MDM_ENABLE_CONTACTS_FOR_BACKUP));
    }

    public void setIncludeContactsForBackup(boolean include) {
        sharedStorage.putBoolean(SharedStorageUID.MDM_ENABLE_CONTACTS_FOR_BACKUP, include);
    }

    public boolean areCalendarsEnabledForBackup() {
        return Boolean.parseBoolean(sharedStorage.getString(SharedStorageUID.MDM_ENABLE_CALENDARS_FOR_BACKUP, SharedStorageDefaults.MDM_ENABLE_CALENDARS_FOR_BACKUP));
    }

    public void setIncludeCalendarsForBackup(boolean include) {
        sharedStorage.putBoolean(SharedStorageUID.MDM_ENABLE_CALENDARS_FOR_BACKUP, include);
    }

    /**
     * The backup steps of one connection loop add their bit (Operation_Backup: 1 calendar
     * exported, 4 calendar empty, 8 contacts exported, 32 contacts empty; FileCommand: 2 backup
     * files uploaded).
     */
    public void resetBackupFlags() {
        backupFlags = 0;
    }

    public void addBackupFlag(int flag) {
        backupFlags |= flag;
    }

    /**
     * A backup counts once its files reached the server.
     */
    public boolean backupWasSuccessful() {
        return (backupFlags & 2) != 0;
    }

    public void backupPerformed() {
        sharedStorage.putLong(SharedStorageUID.CONNECTION_TIME_LAST_BACKUP_OK, System.currentTimeMillis());
    }

    public long getLastBackupTime() {
        return sharedStorage.getLong(SharedStorageUID.CONNECTION_TIME_LAST_BACKUP_OK, SharedStorageDefaults.CONNECTION_TIME_LAST_BACKUP_OK);
    }

    // ---------------------------------------------------------------- policies

    public long getLastPolicyCheckTime() {
        return sharedStorage.getLong(SharedStorageUID.LAST_APN_POLICY_CHECK, 0);
    }

    public void clearPolicyTimer() {
        sharedStorage.putLong(SharedStorageUID.LAST_APN_POLICY_CHECK, 0);
    }

    /**
     * Checks the app policies against the device and stores what the user has to do in
     * "policy_actions": mandatory apps that are missing and blacklisted apps that are installed.
     */
    public String applyPolicies(MDMDeviceInfo info) {
        sharedStorage.putLong(SharedStorageUID.LAST_APN_POLICY_CHECK, System.currentTimeMillis());
        PoliciesResult result = new PoliciesResult();
        addAppActions(result, Constants.MANDATORY_APP_POLICY, false, Constants.PolicyType.MISSING_MANDATORY_APP);
        addAppActions(result, Constants.BLACKLISTED_APP_POLICY, true, Constants.PolicyType.PRESENT_BLACKLISTED_APP);
        result.store(getDB());
        return "[POLICIES:" + result.actions.length() + "]";
    }

    private void addAppActions(PoliciesResult result, String policy, boolean actWhenInstalled, Constants.PolicyType type) {
        JSONCursor stored = getDB().find(policy);
        JSONArray apps = stored == null ? null : stored.optJSONArray("value");
        if (apps == null) return;
        PackageManager pm = getAppContext().getPackageManager();
        for (int i = 0; i < apps.length(); i++) {
            String pkg = apps.optJSONObject(i) == null ? "" : apps.optJSONObject(i).optString("f");
            if (pkg.length() == 0) continue;
            boolean installed;
            try {
                pm.getPackageInfo(pkg, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            if (installed == actWhenInstalled) {
                try {
                    result.actions.put(new JSONObject().put("type", type.toString()).put("app", pkg));
                } catch (Exception e) {
                    traceException(e, "policy");
                }
            }
        }
    }

    // ---------------------------------------------------------------- access points

    /**
     * Stores the access points (one "apn_policies" row per index) for the user and the APN
     * helpers. Returns how many were stored.
     */
    public int setAccessPoints(MDMDeviceInfo info, Object unused, LinkedList<AccessPoint> aps, PolicyMode mode) {
        int upserts = 0;
        for (AccessPoint ap : aps) {
            try {
                String payload = String.valueOf(ap.getPayload());
                int bar = payload.indexOf('|');
                JSONObject row = new JSONObject()
                        .put("index", ap.getIndex())
                        .put("prompt", ap.getPrompt())
                        .put("command_id", bar < 0 ? "" : payload.substring(0, bar))
                        .put("access_point", payload.substring(bar + 1))
                        .put("mode", mode.toString());
                getDB().safePushAs(Constants.ACCESS_POINT_POLICY_TABLES, Integer.toString(ap.getIndex()), row.toString(), 1);
                upserts++;
            } catch (Exception e) {
                traceException(e, "setAccessPoints");
            }
        }
        return upserts;
    }

    /**
     * The server's list replaces the stored one.
     */
    public void saveAccessPoints(LinkedList<AccessPoint> aps) {
        getDB().truncate(Constants.ACCESS_POINT_POLICY_TABLES);
        setAccessPoints(null, null, aps, PolicyMode.NO_POLICY);
    }

    // ---------------------------------------------------------------- SMS

    /**
     * Joins the parts of multipart SMS (same sender, in time order, at most
     * MAXIMUM_SPLIT_SMS_ELEMENTS parts) into whole messages.
     */
    public static LinkedList<LongSMS> processNewSMS(SMSMessage[] messages, Object unused) {
        LinkedList<LongSMS> result = new LinkedList<>();
        if (messages == null) return result;
        ArrayList<SMSMessage> sorted = new ArrayList<>();
        for (SMSMessage m : messages) if (m != null) sorted.add(m);
        sorted.sort(new SMSMessageKernel());
        ArrayList<SMSMessage> parts = new ArrayList<>();
        for (SMSMessage m : sorted) {
            if (!parts.isEmpty() && (!StringHelper.equals(parts.get(0).getSenderAddress(), m.getSenderAddress())
                    || parts.get(0).getTimestamp() != m.getTimestamp()
                    || parts.size() >= Constants.MAXIMUM_SPLIT_SMS_ELEMENTS)) {
                result.add(new LongSMS(parts));
                parts = new ArrayList<>();
            }
            parts.add(m);
        }
        if (!parts.isEmpty()) result.add(new LongSMS(parts));
        return result;
    }

    /**
     * Keeps the messages meant for this client in "messages". True when at least one was (the
     * broadcast is then consumed). Before enrolment only activation messages count; on an enrolled
     * device a READ_SMS_INBOX request is left in "requests", so the next connection loop reads them.
     */
    public static boolean storeMessages(Context context, LinkedList<LongSMS> list, boolean enrolled) {
        boolean consumed = false;
        String imei = null;
        try {
            imei = new MDMDeviceInfo(context).getIMEI();
        } catch (Throwable e) {
            AppLog.w(TAG, "storeMessages:" + e.getMessage());
        }
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        int index = 0;
        for (LongSMS sms : list) {
            try {
                JSONCursor row = new JSONCursor();
                row.put("body", sms.getBody());
                row.put("sender", sms.getSenderAddress());
                row.put("received_at", sms.getTimestamp());
                row.put("index", index++);
                boolean mdm = Message.isNormalMultipart(row, imei) || Message.successfulParsing(row, imei);
                if (!mdm || (!enrolled && row.optInt("type") != Message.MESSAGE_TYPE_LINK_ACTIVATION)) continue;
                db.push(Constants.MESSAGES_TABLE_NAME, row.toString(), MESSAGE_STATUS_NOT_PROCESSED);
                consumed = true;
            } catch (Exception e) {
                AppLog.w(TAG, "storeMessages:" + e.getMessage(), e);
            }
        }
        if (consumed && enrolled) {
            db.push(Constants.REQUESTS_TABLE_NAME, new MDMRequest(MDMRequest.Type.READ_SMS_INBOX).toJSON(), 0);
        }
        return consumed;
    }

    public void checkIncomingSMS(LinkedList<MDMRequest> requests) {
        try {
            new MDMMessageParser(requests, this, null, null).processAll();
        } catch (Exception e) {
            traceException(e, "checkIncomingSMS");
        }
    }

    public void clearMessages() {
        getDB().truncate(Constants.MESSAGES_TABLE_NAME);
    }

    /**
     * "mdm_id:status" of every handled message, comma separated, or null.
     */
    public String generateMessageConfirmation() {
        StringBuilder conf = new StringBuilder();
        for (JSONCursor m : getDB().findWithStatusDifferentFrom(Constants.MESSAGES_TABLE_NAME, MESSAGE_STATUS_NOT_PROCESSED)) {
            if (conf.length() > 0) conf.append(',');
            conf.append(m.optInt("mdm_id")).append(':').append(m._status);
        }
        return conf.length() == 0 ? null : conf.toString();
    }

    public void removeConfirmedMessages() {
        getDB().deleteWithStatusDifferentFrom(Constants.MESSAGES_TABLE_NAME, MESSAGE_STATUS_NOT_PROCESSED);
    }

    /**
     * Sends a feedback SMS to the server's feedback number, when it has one.
     */
    public void sendFeedbackBySMS(IMOMessage message) {
        String number = sharedStorage.getString(SharedStorageUID.MDM_FEEDBACK_SMS_NUMBER, SharedStorageDefaults.MDM_FEEDBACK_SMS_NUMBER);
        if (StringHelper.isEmpty(number)) {
            trace("No feedback number for: " + message.getText());
            return;
        }
        try {
            SmsManager sms = SmsManager.getDefault();
            sms.sendMultipartTextMessage(number, null, sms.divideMessage(message.getText()), null, null);
        } catch (Throwable e) {
            AppLog.w(TAG, "sendFeedbackBySMS:" + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- SIM change

    /**
     * Queues a SIM_CHANGE request when the SIM differs from the one stored (the first SIM seen is
     * only stored).
     */
    public void notifySimChange(LinkedList<MDMRequest> requests) {
        String current;
        try {
            current = new MDMDeviceInfo(getAppContext()).getIMSI();
        } catch (Throwable e) {
            return;
        }
        if (StringHelper.isEmpty(current)) return;
        String stored = sharedStorage.getString(SharedStorageUID.STORED_IMSI, SharedStorageDefaults.STORED_IMSI);
        if (StringHelper.isEmpty(stored)) {
            sharedStorage.putString(SharedStorageUID.STORED_IMSI, current);
        } else if (!stored.equals(current)) {
            MDMRequest request = new MDMRequest(MDMRequest.Type.SIM_CHANGE);
            request.put(MDMRequest.STORED_SIM, stored);
            request.put(MDMRequest.CURRENT_SIM, current);
            requests.add(request);
            sharedStorage.putString(SharedStorageUID.STORED_IMSI, current);
        }
    }

    /**
     * Raises SIM_CHANGE_FLAG (the SimChanged screen asks for the security code; daemon.SimChangePolicy
     * wipes the device when the code is not entered in time) and tells the user.
     */
    public void prepareSimChangeWipe() {
        setFlag(Constants.SIM_CHANGE_FLAG);
        openGenericNotification(null, getAppContext().getString(R.string.sim_change_detected_explanation),
                Constants.SIM_CHANGE_WARNING, false, com.norvivel.mdm.android.client.ui.SimChanged.class);
    }

    public void clearSimChangeWipe() {
        removeFlag(Constants.SIM_CHANGE_FLAG);
        ((NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Constants.SIM_CHANGE_WARNING);
    }

    // ---------------------------------------------------------------- file commands and documents

    public void pushFileCommands(List<JSONCursor> commands) {
        for (JSONCursor c : commands) {
            getDB().push(Constants.FILE_COMMANDS_TABLE_NAME, c.toString(), FileCommand.COMMAND_STATUS_NOT_PROCESSED);
        }
    }

    /**
     * Runs the pending file commands. True when one ran, so its result has to be reported.
     */
    public boolean processFileCommands() {
        boolean ran = false;
        for (JSONCursor c : getDB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_NOT_PROCESSED)) {
            ran = true;
            try {
                new FileCommand(this, c).execute(c);
            } catch (Exception e) {
                traceException(e, "processFileCommands");
                try {
                    c.put("return_code", MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
                } catch (Exception ignored) {
                }
            }
            try {
                c._status = FileCommand.COMMAND_STATUS_PROCESSED;
                getDB().update(Constants.FILE_COMMANDS_TABLE_NAME, c);
            } catch (Exception e) {
                traceException(e, "processFileCommands");
            }
        }
        return ran;
    }

    /**
     * "command_id:return_code" of every processed file command, comma separated, or null.
     */
    public String getFileCommandResponse() {
        StringBuilder conf = new StringBuilder();
        for (JSONCursor c : getDB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_PROCESSED)) {
            if (conf.length() > 0) conf.append(',');
            conf.append(c.optInt("command_id")).append(':').append(c.optInt("return_code"));
        }
        return conf.length() == 0 ? null : conf.toString();
    }

    public void removeConfirmedFileCommands() {
        getDB().deleteWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_PROCESSED);
    }

    /**
     * Runs a document (its content holds the "document" object) through documents.Document. The
     * name is given plain (push notifications) or as the path of the pushed file, whose name
     * without extension it then is. A document that fails gives {"status":"error","message"} as the
     * body of its report.
     */
    public DocumentResult pushDocument(String path, long commandId, StringBuffer content) {
        String name = path;
        if (path.indexOf('/') >= 0) {
            name = path.substring(path.lastIndexOf('/') + 1);
            if (name.indexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
        }
        try {
            Document document = new Document(this, name, new JSONObject(content.toString()), (int) commandId);
            String body = document.execute();
            return new DocumentResult(document.getErrorCode(), body, document.getAsyncStatus(), document.getMessage());
        } catch (Exception e) {
            traceException(e, "pushDocument " + name);
            return new DocumentResult(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR,
                    "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}", null, e.getMessage());
        }
    }

    // ---------------------------------------------------------------- device

    /**
     * Locks the device; with a code, it becomes the password first. With feedback, the lock is
     * reported to the server by SMS.
     */
    public boolean lockDevice(String code, boolean feedback) {
        boolean locked = KnoxCompatibilityLayer.lockDevice(this);
        try {
            MDMDeviceAdmin admin = new MDMDeviceAdmin(getAppContext());
            DevicePolicyManager dpm = admin.getManager();
            if (!StringHelper.isEmpty(code)) {
                dpm.resetPassword(code, 0);
            }
            dpm.lockNow();
            locked = true;
        } catch (Throwable e) {
            AppLog.w(TAG, "lockDevice:" + e.getMessage(), e);
        }
        if (locked && feedback) {
            try {
                sendFeedbackBySMS(new MOLock(new MDMDeviceInfo(getAppContext()), code));
            } catch (Exception e) {
                traceException(e, "lock feedback");
            }
        }
        return locked;
    }

    /**
     * Clears the password the lock set.
     */
    public boolean unlockDevice() {
        boolean unlocked = KnoxCompatibilityLayer.unlockDevice(this);
        try {
            unlocked = new MDMDeviceAdmin(getAppContext()).getManager().resetPassword("", 0) || unlocked;
        } catch (Throwable e) {
            AppLog.w(TAG, "unlockDevice:" + e.getMessage(), e);
        }
        return unlocked;
    }

    /**
     * 1 unsupported, 2 active, 3 activating, 4 inactive, 5 device admin not granted.
     */
    public int getDeviceEncryptionStatus() {
        if (!MDMDeviceAdmin.isEnabled(getAppContext())) return 5;
        switch (EncryptionHelper.getStatus(new MDMDeviceAdmin(getAppContext()).getManager())) {
            case Active: return 2;
            case Activating: return 3;
            case Inactive: return 4;
            default: return 1;
        }
    }

    public void applyEncryption(Activity activity, boolean enable) {
        MDMDeviceAdmin admin = new MDMDeviceAdmin(activity);
        EncryptionHelper.EncryptionStatus status = enable
                ? EncryptionHelper.enableDeviceEncryption(admin.getComponent(), admin.getManager(), this)
                : EncryptionHelper.disableDeviceEncryption(admin.getComponent(), admin.getManager(), this);
        if (status == EncryptionHelper.EncryptionStatus.OpenEncryptionActivity) {
            activity.startActivityForResult(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION), Constants.REQUEST_CODE_START_ENCRYPTION);
        } else if (status == EncryptionHelper.EncryptionStatus.OpenDecryptionActivity) {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
    }

    public void openGenericNotification(String title, String text, int id, boolean autoCancel, Class<?> activity) {
        Context context = getAppContext();
        Intent intent = new Intent(context, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntentHelper.getActivity(context, id, intent, 0);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(autoCancel);
        builder.setContentTitle(title != null ? title : context.getString(R.string.app_name));
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(pending);
        NotificationHelper.prepare(builder);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
