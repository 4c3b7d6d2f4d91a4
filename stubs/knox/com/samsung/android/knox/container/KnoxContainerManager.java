// Stand-in for the Knox SDK class com.samsung.android.knox.container.KnoxContainerManager (the real one exists only
// on Samsung devices). The static registry lists the containers that exist; the host creates none, so it starts
// empty. A manager keeps the policy objects of its container id.
package com.samsung.android.knox.container;

import android.content.Context;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.List;

public class KnoxContainerManager {
    private static final int STATE_DOES_NOT_EXIST = -1;
    private static final int STATE_ACTIVE = 91;
    private static final int STATE_LOCKED = 95;
    private static final int REMOVE_SUCCESS = 0;
    private static final int REMOVE_NO_SUCH_CONTAINER = -1;

    private static final List<Integer> containers = new ArrayList<>();
    private static final List<KnoxConfigurationType> configurationTypes = new ArrayList<>();

    private final int containerId;
    private boolean locked;
    private final ApplicationPolicy applicationPolicy;
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final ContainerConfigurationPolicy containerConfigurationPolicy = new ContainerConfigurationPolicy();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy;
    private final Firewall firewall = new Firewall();
    private final LocationPolicy locationPolicy;
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final RCPPolicy rcpPolicy = new RCPPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final WifiPolicy wifiPolicy;

    public KnoxContainerManager(Context context, int containerId) {
        this.containerId = containerId;
        applicationPolicy = new ApplicationPolicy(context);
        exchangeAccountPolicy = new ExchangeAccountPolicy(context);
        locationPolicy = new LocationPolicy(context);
        wifiPolicy = new WifiPolicy(context);
    }

    public static List<Integer> getContainers() {
        synchronized (containers) {
            return new ArrayList<>(containers);
        }
    }

    public static List<KnoxConfigurationType> getConfigurationTypes() {
        synchronized (configurationTypes) {
            return new ArrayList<>(configurationTypes);
        }
    }

    public static int removeContainer(int containerId) {
        synchronized (containers) {
            return containers.remove(Integer.valueOf(containerId)) ? REMOVE_SUCCESS : REMOVE_NO_SUCH_CONTAINER;
        }
    }

    private static boolean exists(int containerId) {
        synchronized (containers) {
            return containers.contains(containerId);
        }
    }

    public synchronized int getStatus() {
        if (!exists(containerId)) return STATE_DOES_NOT_EXIST;
        return locked ? STATE_LOCKED : STATE_ACTIVE;
    }

    public synchronized boolean lock() {
        if (!exists(containerId)) return false;
        locked = true;
        return true;
    }

    public synchronized boolean unlock() {
        if (!exists(containerId)) return false;
        locked = false;
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }
    public BasePasswordPolicy getBasePasswordPolicy() { return basePasswordPolicy; }
    public BrowserPolicy getBrowserPolicy() { return browserPolicy; }
    public CertificateProvisioning getCertificateProvisioning() { return certificateProvisioning; }
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() { return containerConfigurationPolicy; }
    public DateTimePolicy getDateTimePolicy() { return dateTimePolicy; }
    public EmailAccountPolicy getEmailAccountPolicy() { return emailAccountPolicy; }
    public EmailPolicy getEmailPolicy() { return emailPolicy; }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return exchangeAccountPolicy; }
    public Firewall getFirewall() { return firewall; }
    public LocationPolicy getLocationPolicy() { return locationPolicy; }
    public PasswordPolicy getPasswordPolicy() { return passwordPolicy; }
    public RCPPolicy getRCPPolicy() { return rcpPolicy; }
    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public WifiPolicy getWifiPolicy() { return wifiPolicy; }
}
