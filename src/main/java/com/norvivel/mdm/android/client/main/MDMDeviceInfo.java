/*
 * Gathers device, SIM, network, memory and storage facts from system services captured at
 * construction. Construction fails only when no ConnectivityManager exists; a missing
 * TelephonyManager makes the telephony getters return null instead. Identifier getters fall back
 * through several sources and append "/p" inside a work profile, while wp12() makes most
 * SIM-derived getters return null. A random identifier is generated once and kept in the MDM
 * database, so later calls reuse it. The WifiManager is a static field filled lazily and shared by
 * all instances.
 */
package com.norvivel.mdm.android.client.main;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.euicc.EuiccManager;

import androidx.core.app.ActivityCompat;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WaitForPhoneConfirmation;
import com.norvivel.mdm.android.client.exceptions.DeviceException;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.Util;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.ui.JS;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Obtains device, telephony and network information.
 */
public final class MDMDeviceInfo {

    private static final String TAG = Constants.TAG_PREFFIX + "MDMDI";

    /**
     * Returned in place of real identifiers when getIsEmulator is true; both still get the
     * work-profile postfix.
     */
    private static final String STRING_EMULATOR_IMEI = "123456783648139";
    private static final String STRING_EMULATOR_IMSI = "666666012345678";
    /**
     * Static, so the first instance to call getWiFiMacAddress sets it for every later instance.
     */
    private static WifiManager wifiManager = null;
    private final TelephonyManager telManager;
    /**
     * Built by the first getUserAgent call and never cleared, so later calls return the same text.
     */
    private String _cache_user_agent = null;

    /**
     * Stays null below Android P; getEid reads it only on P and above.
     */
    private EuiccManager euiccManager;

    private final ConnectivityManager _connectivityManager;
    final Context _context;

    public MDMDeviceInfo(Context context) throws DeviceException {
        _context = context;
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            euiccManager = (EuiccManager) context.getSystemService(Context.EUICC_SERVICE);
        }

        // getSystemService returns null when the service is missing. That case is only logged, and
        // every telephony getter checks telManager before using it.
        if (telManager == null)
            MDMLogger.writeWarning("MDMDeviceInfo", "telManager does not exist");

        _connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The network-state getters use _connectivityManager without a null check, so construction
        // fails here instead.
        if (_connectivityManager == null) {
            throw new DeviceException("Failed to create ConnectivityManager!");
        }
    }

    private static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static boolean getIsEmulator() {
        // Matches only when both MODEL and PRODUCT equal "sdk".
        return "sdk".equals(Build.MODEL) && "sdk".equals(Build.PRODUCT);
    }

    /**
     * Reads the hardware address of the interface named wlan0. Returns "" when wlan0 has no
     * address, and the 02:00:00:00:00:00 placeholder when no wlan0 exists or enumeration throws.
     */
    private static String getMacAddrAndroid6() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (!ni.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = ni.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X applied to a Byte prints its unsigned value, so -1 becomes "FF". The
                    // bytes {0x0A, 0x1B} end up as "0A:1B".
                    res1.append(String.format("%02X:", b));
                }

                // Drops the trailing colon left by the loop; an empty array skips this and yields
                // "".
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    // Work profile (not COPE) on Android 12+
    public static boolean wp12() {
        // Returns false below Android 12 or outside a work profile, so callers gate only on this
        // one combined check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                return !AFWHelper.isCOPE();
            }
        }
        return false;
    }

    public String getImeiBySlot(int slotIndex) {
        // Returns null below Android Q or without a telephony service; otherwise the slot goes
        // straight to TelephonyManager.getImei.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && telManager != null) {
            return telManager.getImei(slotIndex);
        }
        return null;
    }

    public String getEid() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return euiccManager.getEid();
        }
        return null;
    }

    public String getIMEI() {
        // A stored MDM_IMEI value overrides every other source and is returned exactly as stored,
        // with no postfix added.
        String customer = MDMWrapper.loadString(ApplicationContext.getContext(), "MDM_IMEI");
        if (customer != null) {
            return customer;
        }
        String imei = getIMEISafe();
        if (imei == null) {
            imei = "";
        }
        // A bare "/p" means the source was empty and only the postfix was appended. For example,
        // an empty MAC in a work profile gives "/p". Such a result, like null or "", is replaced
        // by the persisted random id.
        if (imei.equals("/p") || imei.length() == 0) {
            return returnRandomImei();
        }
        return imei;
    }

    /**
     * Tries sources in this order: the enrollment request's imei (Q+), a random id on wp12, the
     * emulator constant, then the device id, the WiFi MAC, and finally the ANDROID_ID value. Each
     * result gets the work-profile postfix. Can return null.
     */
    public String getIMEISafe() {
        // The enrollment branch and returnRandomImei compute the postfix again themselves rather
        // than using this value.
        String postfix = getPostfix();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String enrollmentDataText = MDMWrapper.loadString(_context, Constants.Flags.Enrollment.toString());
                if (enrollmentDataText != null) {
                    JSONObject ed = new JSONObject(enrollmentDataText);
                    JSONObject activation = JS.doc(ed, "request");
                    String imei = JS.s(activation, "imei");
                    // Only a non-empty imei in the stored enrollment request wins. A parse failure
                    // is logged and the code falls through to the next sources.
                    if (imei.length() > 0) {
                        return imei + getPostfix();
                    }
                }
            } catch (Throwable t) {
                AppLog.w(TAG, "T1:" + t.getMessage(), t);
            }
        }

        // Android 12+ work profiles skip hardware identifiers and use the persisted random id,
        // which already carries the postfix.
        if (wp12()) {
            return returnRandomImei();
        }

        if (getIsEmulator()) {
            return STRING_EMULATOR_IMEI + postfix;
        }

        // Without telephony, the MAC with colons removed is used, so "AA:BB:CC:DD:EE:FF" in a work
        // profile gives "AABBCCDDEEFF/p". With no MAC, ANDROID_ID is used instead.
        if (telManager == null) {
            String iawpMacAddress = getWiFiMacAddress();
            if (iawpMacAddress != null) {
                String result = iawpMacAddress.replace(":", "");
                return result + postfix;
            }
            return getAndroidId() + postfix;
        }

        final String deviceId;
        try {
            String permission = Manifest.permission.READ_PHONE_STATE;
            int permissionCode = PackageManager.PERMISSION_GRANTED;
            int currentPermissionCode = ActivityCompat.checkSelfPermission(ApplicationContext.getContext(), permission);
            // The device id is used only when READ_PHONE_STATE is granted and the id is non-null.
            // Any Throwable from these calls, such as a SecurityException from getDeviceId, goes
            // to the catch below.
            if (currentPermissionCode == permissionCode) {
                String deviceIdA = telManager.getDeviceId();
                deviceId = addRandomImei(deviceIdA);
                if (deviceId != null) {
                    return deviceId + postfix;
                }
            }
            String iawpMacAddress = getWiFiMacAddress();
            if (iawpMacAddress != null) {
                String result = iawpMacAddress.replace(":", "");
                return addRandomImei(result) + postfix;
            }
            String result = addRandomImei(getAndroidId());
            // When StringHelper.isEmpty reports ANDROID_ID empty, null is returned rather than a
            // bare postfix.
            if (StringHelper.isEmpty(result)) {
                return null;
            }
            return result + postfix;

        } catch (Throwable t) {
            // After an exception the MAC is tried again. Failing that, androidId(postfix) returns
            // null, which getIMEI then turns into the persisted random id.
            try {
                String iawpMacAddress = getWiFiMacAddress();
                if (iawpMacAddress != null) {
                    String result = iawpMacAddress.replace(":", "");
                    return result + postfix;
                }
            } catch (Exception tt) {
            }
            return androidId(postfix);
        }
    }

    /**
     * Returns null for any postfix; its only caller is the catch path of getIMEISafe.
     */
    private String androidId(String postfix) {
        return null;
    }

    // Persisted random identifier used when no device identifier is available
    private String returnRandomImei() {
        // Generated once as "RND" plus getRandomHexStringSeed(12) and saved under RandomImei, so
        // later calls reuse the same base. The postfix is added on each call and is not stored.
        String imei = MDM.DB().getString(Constants.Keys.RandomImei.name(), null);
        if (imei == null) {
            imei = "RND" + WaitForPhoneConfirmation.getRandomHexStringSeed(12);
            MDM.DB().setString(Constants.Keys.RandomImei.name(), imei);
        }
        return imei + getPostfix();
    }

    private String getPostfix() {
        // Returns "/p" inside a work profile and "" otherwise, so profile and device identifiers
        // differ.
        boolean iawp = AFWHelper.isWorkProfile(_context);
        return iawp ? "/p" : "";
    }

    public String getIMSI() {
        String result = getInternalIMSI();
        // Whitespace-only results become null, so callers see either null or a non-blank value.
        if (result != null && result.trim().length() == 0) {
            result = null;
        }
        return result;
    }

    private String getInternalIMSI() {
        if (getIsEmulator()) {
            return STRING_EMULATOR_IMSI + getPostfix();
        }
        if (telManager == null) return null;
        // When AFWHelper.isNormalDevice is true on Android Q+, no subscriber id is read. Instead
        // "35" is followed by the length modulo 10 of each of twelve Build fields; a BOARD of
        // length 7 contributes "7". The hashCode of that string and of the radio version (0 when
        // null) become the two halves of a UUID. The result contains dashes, gets no postfix, and
        // stays the same while those fields are unchanged.
        if (AFWHelper.isNormalDevice(ApplicationContext.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String myAndroidDeviceId = "35" +
                    Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                    Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 +
                    Build.HOST.length() % 10 + Build.ID.length() % 10 +
                    Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                    Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 +
                    Build.TYPE.length() % 10 + Build.USER.length() % 10;
            String radioVersion = Build.getRadioVersion();
            // pseudo identifier derived from build properties and radio version
            return new UUID(myAndroidDeviceId.hashCode(), radioVersion == null ? 0 : radioVersion.hashCode()).toString();
        }
        // Reached only when the Android Q+ branch above did not apply.
        if (wp12()) {
            return null;
        }
        int permissionCode = PackageManager.PERMISSION_GRANTED;
        String permission = Manifest.permission.READ_PHONE_STATE;
        int currentPermissionCode = ActivityCompat.checkSelfPermission(ApplicationContext.getContext(), permission);
        // A missing READ_PHONE_STATE permission yields null rather than an exception.
        if (currentPermissionCode != permissionCode) {
            return null;
        }
        // The postfix is added only to a non-null subscriber id.
        if (telManager.getSubscriberId() == null) {
            return null;
        }
        return telManager.getSubscriberId() + getPostfix();
    }

    public String getPhoneNumer() {
        if (telManager == null) {
            AppLog.w(TAG, "no tel manager");
            return null;
        }
        if (wp12()) {
            return null;
        }
        try {
            // An unknown number comes back as "". Null means no telephony service, a blocked work
            // profile, or a thrown exception.
            String s = telManager.getLine1Number();
            return s == null ? "" : s;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public long getUptime() {
        // Shifting by 10 divides the milliseconds by 1024, giving close to seconds: 10,240,000 ms
        // becomes 10,000, about 2.3% under the true seconds.
        return SystemClock.elapsedRealtime() >> 10;
    }

    public String getMobileCountryCode() {
        if (telManager == null) {
            return null;
        }
        if (wp12()) {
            return null;
        }
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String networkOperator = telManager.getNetworkOperator();
            if (networkOperator == null || networkOperator.length() < 3) {
                return null;
            }
            // Only the first three characters are parsed as an int, so operator "310260" gives
            // "310" and leading zeros are dropped, "050..." giving "50".
            final int mobileCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
            AppLog.d(TAG, "SIM-CARD-READ-ACCESS: mcc=" + mobileCountryCode);
            return String.valueOf(mobileCountryCode);
        }
        return null;
    }

    public String getMobileNetworkCode() {
        if (telManager == null) {
            return null;
        }
        if (wp12()) {
            return null;
        }
        // Returns the whole operator string, country and network code together, for example
        // "310260".
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {

            String networkOperator = telManager.getNetworkOperator();
            AppLog.d(TAG, "SIM-CARD-READ-ACCESS: networkOperator=" + networkOperator);
            return networkOperator;
        }
        return null;
    }

    public String getCellInfo() {
        if (telManager == null) {
            return null;
        }
        if (wp12()) {
            return null;
        }
        // Requires ACCESS_FINE_LOCATION. The result is the cell location's toString text, whose
        // format depends on the CellLocation subclass returned.
        int permissionCode = PackageManager.PERMISSION_GRANTED;
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int currentPermissionCode = ActivityCompat.checkSelfPermission(ApplicationContext.getContext(), permission);
        if (currentPermissionCode != permissionCode) {
            return null;
        }
        Object cellLocation = telManager.getCellLocation();
        return cellLocation == null ? null : cellLocation.toString();
    }

    public String getOperatorInfo() {
        if (telManager == null) {
            return null;
        }
        if (wp12()) {
            return null;
        }

        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String networkOperator = telManager.getNetworkOperator();
            int mobileCountryCode = 0;
            int mobileNetworkCode = 0;
            // Parts that are too short stay 0, and parseInt drops leading zeros. Operator "00101"
            // with name "Net" gives "1,1,0,Net", and a two-character operator gives "0,0,0,Net".
            if (networkOperator.length() >= 3) {
                mobileCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
            }
            if (networkOperator.length() >= 4) {
                mobileNetworkCode = Integer.parseInt(networkOperator.substring(3));
            }
            String networkOperatorName = telManager.getNetworkOperatorName();

            AppLog.d(TAG, "SIM-CARD-READ-ACCESS: networkOperatorName=" + networkOperator + ":" + networkOperatorName);
            return mobileCountryCode + "," + mobileNetworkCode + ",0," + networkOperatorName;
        }

        return null;
    }

    public long getFreeRAM() {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // This is system-wide available memory. If it fails, the fallback is only the free
            // heap of this process's Java runtime, a different and much smaller figure.
            return mi.availMem;
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
        return Runtime.getRuntime().freeMemory();
    }


    public String getOSVersionDetails() {
        return Build.DISPLAY;
    }

    public String getUserAgent() {
        if (_cache_user_agent == null) {
            StringBuilder userAgentBuilder = new StringBuilder(
                    "Android ");
            String brand = Build.MANUFACTURER;
            if (getIsEmulator()) {
                brand = "Emulator";
            }
            // Produces text like "Android M1; 13; Maker;App v 2.0", with no space after the third
            // semicolon; emulators show "Emulator" as the brand.
            userAgentBuilder.append(Build.MODEL).append("; ")
                    .append(Build.VERSION.RELEASE).append("; ")
                    .append(brand).append(';')
                    .append(_context.getString(R.string.app_name)).append(" v ")
                    .append(_context.getString(R.string.app_version));

            _cache_user_agent = userAgentBuilder.toString();
        }

        return _cache_user_agent;
    }

    /**
     * Return the device's MAC address
     *
     * @return The device's MAC address as a String
     */
    public synchronized String getWiFiMacAddress() {
        // Fetched through the application context. If the service is unavailable, null is returned
        // and the lookup is retried on the next call.
        if (wifiManager == null) {
            wifiManager = (WifiManager) _context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo == null) {
            return null;
        }

        String r = wifiInfo.getMacAddress();
        AppLog.d(TAG, "raw mac address:" + r);
        if (r == null) {
            return null;
        } else if (r.equalsIgnoreCase("02:00:00:00:00:00")) {
            // For the placeholder address, when AFWHelper.isNormalDevice is false,
            // DevicePolicyManager is asked for this admin component's MAC. A null result, the
            // placeholder, or an exception falls through to reading wlan0, which may itself return
            // the placeholder or "".
            if (!AFWHelper.isNormalDevice(ApplicationContext.getContext())) {
                String mac = null;
                DevicePolicyManager manager = (DevicePolicyManager) _context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName name = MDMDeviceAdminReceiver.getComponentName(_context);
                try {
                    mac = manager.getWifiMacAddress(name);
                    if (mac != null && !mac.equalsIgnoreCase("02:00:00:00:00:00")) {
                        return mac;
                    }
                } catch (Throwable t) {
                }
            }
            return getMacAddrAndroid6();
        } else {
            return r;
        }
    }

    public boolean getIsNetworkStateConnected() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, as well as when the network is not CONNECTED.
        return (info != null) && (info.getState() == NetworkInfo.State.CONNECTED);
    }

    public boolean getIsRoaming() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        return (info != null) && (info.isRoaming());
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getRefinedOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getNumeric() {
        String imsi = getIMSI();

        // A null IMSI, from missing telephony, a blocked profile or a denied permission, gives "".
        if (imsi == null)
            return "";
        // The synthetic UUID that getIMSI gives on Android Q+ holds no MCC or MNC; the SIM's
        // operator code does.
        if (imsi.contains("-"))
            return telManager.getSimOperator();

        // IMSIs starting with a listed prefix keep 6 leading characters, and all others keep 5.
        // "310260123456789" gives "310260", while "262011234567890" gives "26201".
        boolean twoNumerics = imsi.startsWith("242") ||
                imsi.startsWith("722") ||
                imsi.startsWith("342") ||
                imsi.startsWith("348") ||
                imsi.startsWith("302") ||
                imsi.startsWith("346") ||
                imsi.startsWith("732") ||
                imsi.startsWith("708") ||
                imsi.startsWith("338020") ||
                imsi.startsWith("338050") ||
                imsi.startsWith("338180") ||
                imsi.startsWith("71030") ||
                imsi.startsWith("310") ||
                imsi.startsWith("334020");

        return imsi.substring(0,
                twoNumerics ? 6 : 5);
    }

    public long getFlashFreeRAM() {
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stats.getBlockSize();
        // blockSize is a long, so the product is computed in long. For example, 1,000,000 blocks
        // of 4096 bytes give 4,096,000,000 free bytes on the data partition.
        return (stats.getAvailableBlocks() * blockSize);
    }

    public long getDriveFreeRAM() {
        // Returns 0 when external storage is not mounted; otherwise the same block arithmetic runs
        // on the file system of Util.getPublicFolder.
        if (externalMemoryAvailable()) {
            File path = Util.getPublicFolder();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
        return 0;
    }

    public synchronized WifiManager getWifiManager() {
        // Null until getWiFiMacAddress has obtained the service at least once.
        return wifiManager;
    }

    public String getAndroidId() {
        // Settings.Secure.getString returns null when the value is not set, so this can be null.
        return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getESim() {
        StringBuilder buffer = new StringBuilder();
        TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && telephonyManager != null) {
            List<UiccCardInfo> infos = telephonyManager.getUiccCardsInfo();
            // Each card adds "eid; cardId:slot:iccid:removable:euicc|", so two cards give two
            // segments, each ending in "|". A null field prints as "null". Below Android Q or
            // without telephony the result is "".
            for (UiccCardInfo info : infos) {
                buffer.append(info.getEid() + "; " + info.getCardId() + ":" + info.getSlotIndex() + ":" + info.getIccId() + ":" + info.isRemovable() + ":" + info.isEuicc());
                buffer.append("|");
            }
        }
        return buffer.toString();
    }

    private String addRandomImei(String deviceId) {
        // Returns its argument unchanged, including null, so the getIMEISafe paths that call it
        // keep their input as is.
        return deviceId;
    }
}
