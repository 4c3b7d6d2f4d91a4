/*
 * Wraps Samsung Knox device-security, certificate-provisioning and account APIs behind one shared
 * instance. Each method looks up EnterpriseDeviceManager again with the application context rather
 * than caching it. Certificate methods go through obtainCertManager, which switches to the first
 * Knox container's provisioning whenever any container exists. The encryption getters catch every
 * Throwable and report false, while the setters let failures propagate. The KEYSTORE status
 * constants are the values SecurityHelper compares against getCredentialStorageStatus.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;

import java.util.ArrayList;
import java.util.List;

public class SecurityPolicy {

    public static final int WIPE_INTERNAL_MEMORY = 1;

    public static final int WIPE_EXTERNAL_MEMORY = 2;

    public static final int WIPE_INTERNAL_EXTERNAL_MEMORY = 3;

    /**
     * Status codes returned by getCredentialStorageStatus. They share numbers with the keystore
     * selectors below; for example, 4 is both KEYSTORE_SYSTEM_ERROR and KEYSTORE_FOR_VPN_AND_APPS,
     * so the two groups must not be mixed.
     */
    public static final int KEYSTORE_NO_ERROR = 1;

    public static final int KEYSTORE_LOCKED = 2;

    public static final int KEYSTORE_UNINITIALIZED = 3;

    public static final int KEYSTORE_SYSTEM_ERROR = 4;

    public static final int KEYSTORE_PERMISSION_DENIED = 6;

    public static final int KEYSTORE_KEY_NOT_FOUND = 7;

    public static final int KEYSTORE_VALUE_CORRUPTED = 8;

    public static final int KEYSTORE_UNDEFINED_ACTION = 9;

    public static final int KEYSTORE_WRONG_PASSWORD = 10;

    /**
     * Keystore selectors, passed as the location argument to the certificate keystore calls.
     */
    public static final int KEYSTORE_FOR_VPN_AND_APPS = 4;

    public static final int KEYSTORE_FOR_WIFI = 2;

    public static final int KEYSTORE_DEFAULT = 1;

    public static final String CA_CERTIFICATE = "CACERT_";

    public static final String USER_CERTIFICATE = "USRCERT_";

    public static final String TYPE_CERTIFICATE = "CERT";

    public static final String TYPE_PKCS12 = "PKCS12";

    /**
     * Created eagerly when the class loads. The class holds no instance state, so this shared
     * object exists only as a convenient handle.
     */
    public static final SecurityPolicy ref = new SecurityPolicy();

    private static final String TAG = Constants.TAG_PREFFIX + "SPL";

    public static SecurityPolicy singleton() {
        return ref;
    }

    /**
     * Lists certificates using the value of KEYSTORE_KEY_NOT_FOUND (7) as the keystore argument.
     * It deletes each certificate that is not system-preloaded from that certificate's own
     * keystore. It returns true even when the list is null or empty, and whatever each delete
     * returns.
     */
    public boolean clearInstalledCertificates() {
        final CertificateProvisioning aCMgr = obtainCertManager();
        final List<CertificateInfo> ls = aCMgr.getCertificatesFromKeystore(KEYSTORE_KEY_NOT_FOUND);
        if (ls != null && !ls.isEmpty()) {
            for (CertificateInfo ci : ls) {
                if (!ci.getSystemPreloaded()) {
                    aCMgr.deleteCertificateFromKeystore(ci, ci.getKeystore());
                }
            }
        }
        return true;
    }

    public void installCertificatesFromSdCard() {
        final CertificateProvisioning aCMgr = obtainCertManager();
        aCMgr.installCertificatesFromSdCard();
    }

    public void setExternalStorageEncryption(final boolean value) {
        EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
        DeviceSecurityPolicy policy = mgr.getDeviceSecurityPolicy();
        policy.setExternalStorageEncryption ( value );
    }

    public void setRequireDeviceEncryption(final ComponentName cn, final boolean value) {
        EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
        DeviceSecurityPolicy policy = mgr.getDeviceSecurityPolicy();
        policy.setRequireDeviceEncryption ( cn, value );
    }

    public void setRequireStorageCardEncryption(final ComponentName cn, final boolean value) {
        EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
        DeviceSecurityPolicy policy = mgr.getDeviceSecurityPolicy();
        policy.setRequireStorageCardEncryption( cn, value );
    }

    public void setInternalStorageEncryption(final boolean value) {
        EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
        DeviceSecurityPolicy policy = mgr.getDeviceSecurityPolicy();
        policy.setInternalStorageEncryption(value);
    }

    private ComponentName CP() {
        return new ComponentName(CTX(), MDMDeviceAdminReceiver.class);
    }

    /**
     * The password is passed through unchanged; SecurityHelper calls this with an empty string.
     */
    public boolean unlockCredentialStorage(final String password) {
        final CertificateProvisioning aCMgr = obtainCertManager();
        return aCMgr.unlockCredentialStorage(password);
    }

    public boolean resetCredentialStorage() {
        final CertificateProvisioning aCMgr = obtainCertManager();
        return aCMgr.resetCredentialStorage();
    }

    /**
     * Counts alias matches in removed and successful deletes in removal. An empty alias matches
     * nothing, because the length test fails.
     */
    public boolean removeCertificate(final String alias, final String type) {
        final CertificateProvisioning aCMgr = obtainCertManager();
        final List<CertificateInfo> ls = aCMgr.getCertificatesFromKeystore(KEYSTORE_KEY_NOT_FOUND);
        int removed = 0;
        int removal = 0;
        if (ls != null && !ls.isEmpty()) {
            for (CertificateInfo ci : ls) {
                if (ci.getAlias().equals(alias) && alias.length() > 0) {
                    if (aCMgr.deleteCertificateFromKeystore(ci, ci.getKeystore())) {
                        AppLog.i(TAG, "Removing cert " + alias);
                        removal++;
                    }
                    removed++;
                }
            }
        }
        // Success needs at least one match and every matching delete to succeed. For example, 2
        // matches with 1 successful delete gives false, and 0 matches also gives false.
        if (removed > 0 && (removed == removal))
            return true;
        return false;
    }

    public boolean removeAccountsByType(final String type) {
        final EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
        return mgr.getDeviceAccountPolicy().removeAccountsByType(type);
    }

    public List<AppIdentity> getPackagesFromCertificateWhiteList() {
        return new ArrayList<>();
    }

    public boolean removePackagesFromCertificateWhiteList(final List<AppIdentity> packages) {
        return obtainCertManager().removePackagesFromCertificateWhiteList(packages);
    }

    public boolean addPackagesToCertificateWhiteList(final List<AppIdentity> packages) {
        return obtainCertManager().addPackagesToCertificateWhiteList(packages);
    }

    /**
     * Only SecurityException is caught and turned into false. Any other exception from the wipe
     * call reaches the caller.
     */
    public boolean wipeDevice(final int flag) {
        final EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
        final DeviceSecurityPolicy policy = mgr.getDeviceSecurityPolicy();
        try {
            return policy.wipeDevice(flag);
        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        }
        return false;
    }

    /**
     * Makes two passes over the same list. The first counts non-preloaded certificates so the
     * array can be sized exactly, and the second fills it. For example, 5 certificates with 3
     * preloaded give an array of length 2 in list order.
     */
    public String[] getInstalledCertificateNames(final Object filter) {
        int nonSystem = 0;
        int at = 0;
        final List<CertificateInfo> ls = getInstalledCertificates();
        for (CertificateInfo ci : ls) {
            if (!ci.getSystemPreloaded())
                nonSystem++;
        }
        String[] r = new String[nonSystem];
        for (CertificateInfo ci : ls) {
            if (!ci.getSystemPreloaded()) {
                r[at++] = ci.getAlias();
            }
        }
        return r;
    }

    public int getCredentialStorageStatus() {
        final CertificateProvisioning aCMgr = obtainCertManager();
        return aCMgr.getCredentialStorageStatus();
    }


    public List<CertificateInfo> getCertificatesFromKeystore(final int keystore) {
        final CertificateProvisioning aCMgr = obtainCertManager();
        return aCMgr.getCertificatesFromKeystore(keystore);
    }

    /**
     * Always fetches the device-level manager first. If KnoxContainerManager reports any
     * container, it returns the provisioning of the container at index 0 instead, so every
     * certificate method follows whether a container exists.
     */
    private CertificateProvisioning obtainCertManager() {
        final EnterpriseDeviceManager manager = EnterpriseDeviceManager.getInstance(ApplicationContext.getContext());
        final CertificateProvisioning aCMgr = manager.getCertificateProvisioning();
        final List<Integer> containerIds = KnoxContainerManager.getContainers();
        if ((containerIds != null) && (containerIds.size() > 0)) {
            final int cId = containerIds.get(0);
            return EnterpriseKnoxManager.getInstance(ApplicationContext.getContext()).getKnoxContainerManager(cId).getCertificateProvisioning();
        }
        return aCMgr;
    }

    private Context CTX() {
        return ApplicationContext.getContext();
    }

    /**
     * Starts from location 7 and changes to KEYSTORE_FOR_VPN_AND_APPS (4) when a container exists.
     * In that case obtainCertManager has already returned the container's manager, since both read
     * the same container list.
     */
    public List<CertificateInfo> getInstalledCertificates() {
        final CertificateProvisioning aCMgr = obtainCertManager();
        final List<Integer> containerIds = KnoxContainerManager.getContainers();
        int location = 7;
        if (containerIds != null && containerIds.size() > 0) {
            location = KEYSTORE_FOR_VPN_AND_APPS;
            AppLog.i(TAG, "Using container");
        }
        return aCMgr.getCertificatesFromKeystore(location);
    }

    /**
     * Any Throwable, including an error from a missing Knox API, becomes false. False therefore
     * cannot tell "not required" apart from "could not be read".
     */
    public boolean getRequireDeviceEncryption(final ComponentName cn) {
        try {
            return EnterpriseDeviceManager.getInstance(CTX()).getDeviceSecurityPolicy().getRequireDeviceEncryption(cn);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
            return false;
        }
    }

    public boolean getRequireStorageCardEncryption(final ComponentName cn) {
        try {
            final EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
            final DeviceSecurityPolicy policy = mgr.getDeviceSecurityPolicy();
            return policy.getRequireStorageCardEncryption(cn);
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
            return false;
        }
    }

    public boolean isExternalStorageEncrypted() {
        try {
            final EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
            final DeviceSecurityPolicy policy = mgr.getDeviceSecurityPolicy();
            return policy.isExternalStorageEncrypted();
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
            return false;
        }
    }

    public boolean isInternalStorageEncrypted() {
        try {
            final EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(CTX());
            final DeviceSecurityPolicy policy = mgr.getDeviceSecurityPolicy();
            return policy.isInternalStorageEncrypted();
        } catch (Throwable t) {
            // Unlike the other getters, this one logs only the message and not the throwable, so
            // no stack trace is written.
            AppLog.w(TAG, t.getMessage());
            return false;
        }
    }

    public void deleteCertificateFromKeystore(CertificateInfo mCI, int location) {
        final CertificateProvisioning aCMgr = obtainCertManager();
        aCMgr.deleteCertificateFromKeystore(mCI, location);
    }

    /**
     * Returns true without looking at the result of the install call.
     */
    public boolean installCertificate(final String alias, final byte[] value, final String password, String type) {
        final CertificateProvisioning aCMgr = obtainCertManager();
        /* password and type are ignored */
        aCMgr.installCertificateWithType(alias, value);
        return true;
    }

    public boolean installCertificateToKeystore(final String alias,
                                                final byte[] value,
                                                final String password,
                                                String type,
                                                final int keyStore) {
        final CertificateProvisioning aCMgr = obtainCertManager();
        // The boolean from Knox is returned as is, and all five arguments are forwarded.
        return aCMgr.installCertificateToKeystore(alias, value, password, type, keyStore);
    }

}
