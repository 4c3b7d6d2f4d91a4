// Stand-in for the Knox SDK class com.samsung.android.knox.EnterpriseDeviceManager (the real one exists only on
// Samsung devices). One manager per application (device scope) and one for the parent profile; each hands out the
// same policy objects on every call, so what is set through them is kept and read back.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.ex.DexManager;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.profile.ProfilePolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseDeviceManager {
    // The API level this stand-in models: the first one of the com.samsung.android.knox namespace.
    private static final int API_LEVEL = 24;
    private static EnterpriseDeviceManager device;
    private static EnterpriseDeviceManager parent;

    private final Context context;
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final ApplicationPolicy applicationPolicy;
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final BluetoothPolicy bluetoothPolicy = new BluetoothPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final DeviceAccountPolicy deviceAccountPolicy;
    private final DeviceInventory deviceInventory = new DeviceInventory();
    private final DeviceSecurityPolicy deviceSecurityPolicy;
    private final DexManager dexManager = new DexManager();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy;
    private final Firewall firewall = new Firewall();
    private final KioskMode kioskMode = new KioskMode();
    private final LocationPolicy locationPolicy;
    private final LockscreenOverlay lockscreenOverlay = new LockscreenOverlay();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final ProfilePolicy profilePolicy = new ProfilePolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final WifiPolicy wifiPolicy;
    private final Map<String, Boolean> adminRemovable = new HashMap<>();

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        applicationPolicy = new ApplicationPolicy(context);
        deviceAccountPolicy = new DeviceAccountPolicy(context);
        deviceSecurityPolicy = new DeviceSecurityPolicy(context);
        exchangeAccountPolicy = new ExchangeAccountPolicy(context);
        locationPolicy = new LocationPolicy(context);
        wifiPolicy = new WifiPolicy(context);
    }

    static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    // A new application (a new process) starts with fresh policy state.
    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        Context app = appContext(context);
        if (device == null || device.context != app) {
            device = new EnterpriseDeviceManager(app);
        }
        return device;
    }

    public static synchronized EnterpriseDeviceManager getParentInstance(Context context) {
        Context app = appContext(context);
        if (parent == null || parent.context != app) {
            parent = new EnterpriseDeviceManager(app);
        }
        return parent;
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public ApnSettingsPolicy getApnSettingsPolicy() { return apnSettingsPolicy; }
    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }
    public BasePasswordPolicy getBasePasswordPolicy() { return basePasswordPolicy; }
    public BluetoothPolicy getBluetoothPolicy() { return bluetoothPolicy; }
    public BrowserPolicy getBrowserPolicy() { return browserPolicy; }
    public CertificateProvisioning getCertificateProvisioning() { return certificateProvisioning; }
    public DateTimePolicy getDateTimePolicy() { return dateTimePolicy; }
    public DeviceAccountPolicy getDeviceAccountPolicy() { return deviceAccountPolicy; }
    public DeviceInventory getDeviceInventory() { return deviceInventory; }
    public DeviceSecurityPolicy getDeviceSecurityPolicy() { return deviceSecurityPolicy; }
    public DexManager getDexManager() { return dexManager; }
    public EmailAccountPolicy getEmailAccountPolicy() { return emailAccountPolicy; }
    public EmailPolicy getEmailPolicy() { return emailPolicy; }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return exchangeAccountPolicy; }
    public Firewall getFirewall() { return firewall; }
    public KioskMode getKioskMode() { return kioskMode; }
    public LocationPolicy getLocationPolicy() { return locationPolicy; }
    public LockscreenOverlay getLockscreenOverlay() { return lockscreenOverlay; }
    public MultiUserManager getMultiUserManager() { return multiUserManager; }
    public NfcPolicy getNfcPolicy() { return nfcPolicy; }
    public PasswordPolicy getPasswordPolicy() { return passwordPolicy; }
    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() { return phoneRestrictionPolicy; }
    public ProfilePolicy getProfilePolicy() { return profilePolicy; }
    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public RoamingPolicy getRoamingPolicy() { return roamingPolicy; }
    public VpnPolicy getVpnPolicy() { return vpnPolicy; }
    public WifiPolicy getWifiPolicy() { return wifiPolicy; }

    public boolean setAdminRemovable(boolean removable) {
        return setAdminRemovable(removable, context.getPackageName());
    }

    public boolean setAdminRemovable(boolean removable, String packageName) {
        if (packageName == null) {
            return false;
        }
        adminRemovable.put(packageName, removable);
        return true;
    }
}
