/*
 * Static facade that hands the rest of the MDM client its Samsung Knox entry points: most methods
 * delegate to KNOX3 (container, workspace or manager policies), KNOX, or a Call subclass. Policy
 * getters take a fallback object and return it when the Knox lookup throws, so callers always get
 * either a Knox policy or the default they passed in. The process method routes a server command
 * to a Call subclass by function name, while installCertificateUsingSAFE and createVPN turn
 * command fields into keystore flags or a Knox VPN JSON profile. The class keeps no state of its
 * own apart from the log tag; license removal writes its result to the encrypted shared storage.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.exceptions.DeviceException;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.PlayIntegrityAttestation;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.MiscPolicy;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnoxCompatibilityLayer {
    /**
     * Prefix shared with the rest of the client so these log lines can be filtered together.
     */
    private static final String TAG = Constants.TAG_PREFFIX+"KnoxCompatibilityLayer";

    /**
     * Fixed at false; resetAutolockPolicies and defineNewPassword branch on it, so their Knox 1
     * path is never taken.
     */
    public static boolean useKnox1(){
        return false;
    }
    /**
     * Fixed at true, so the Knox 2+ branches in this class always run.
     */
    public static boolean useKnox2orHigher(){
        return true;
    }
    public static boolean setAdminRemovable(EnterpriseDeviceManager edm, boolean flag, String packagename){
        return edm.setAdminRemovable(flag, packagename);
    }

    public static ExchangeAccountPolicy getExchangePolicy() {
        return KNOX3.container().getExchangeAccountPolicy();
    }


    /**
     * The context is not consulted; the camera state is set through the container's
     * RestrictionPolicy and the Knox return value is passed straight back.
     */
    public static boolean setCameraState(Context appContext, boolean enabled) {
        return KNOX3.container().getRestrictionPolicy().setCameraState(enabled);
    }

    public static void checkPeriodicOperation(MDMWrapper parent) {
        KNOX.checkPeriodicOperation(parent);
    }

    public static boolean processFlags(MDMWrapper parent) {
        return  CallKnoxContainerPasswordPolicy.processFlag(parent);
    }

    public static boolean isContainerReady(Context context) {
        return CallKnoxEnterpriseManager.isContainerReady(context);
    }

    /**
     * Knox parameters are added only when the manufacturer string equals "samsung" exactly
     * (case-sensitive); both attestation helpers run on every device. If any step throws
     * DeviceException, the stack trace is printed and the steps after it are skipped, so params
     * may be only partly filled.
     */
    public static void gatherParameters(HTTPURLParameter params, Context context) {
        try {
            if ( (new MDMDeviceInfo(context).getManufacturer()).equals("samsung")) {
                KNOX.gatherParameters(params, context);
            }
            AttestationHelper.gatherParameters(params, context);
            PlayIntegrityAttestation.gatherParameters(params, context);

        } catch (DeviceException e) {
            e.printStackTrace();
        }
    }

    public static boolean lockDevice(MDMWrapper parent) {
        return KNOX.lockDevice(parent);
    }

    public static boolean unlockDevice(MDMWrapper parent) {
        return KNOX.unlockDevice(parent);
    }

    /**
     * Appends one JSON object per Exchange ActiveSync account found in the Knox container, each
     * tagged atKnoxContainer=true; a null account array leaves the list unchanged. Overload
     * resolution picks the handler from the catch type, so an Exception is logged with "EX:" and
     * any other Throwable with "TH:".
     */
    public static void addExchangeAccounts(JSONArray list) {
        try{
            Account[] accounts = KnoxCompatibilityLayer.getExchangePolicy().getAllEASAccounts();
            if ( accounts != null) {
                for (Account account : accounts) {
                    JSONObject json = SAFE.toJSON(account);
                    json.put("atKnoxContainer",true);
                    list.put(json);
                }
            }
        } catch (Exception e){
            KnoxCompatibilityLayer.handle(e);
        } catch (Throwable e){
            KnoxCompatibilityLayer.handle(e);
        }
    }

    /**
     * Converts minutes to milliseconds for the base password policy, e.g. value 5 gives 1000*60*5
     * = 300000; 0 gives 0. The result is always reported as true because the Knox call's outcome
     * is not read.
     */
    public static boolean setTimeoutInMinutes(MDMWrapper parent, ComponentName admin, int value){
        BasePasswordPolicy basePasswordPolicy = KNOX3.getBasePasswordPolicy();
        basePasswordPolicy.setMaximumTimeToLock(getDeviceAdmin(parent.getAppContext()), 1000L * 60 * value);

        return true;
    }
    /**
     * Component of this client's device admin receiver, used as the admin argument for the Knox
     * password calls below.
     */
    private static ComponentName getDeviceAdmin(Context context) {
        return new ComponentName(context, MDMDeviceAdminReceiver.class);
    }
    //////////////////////////////////////////////////////////////////////
    public static ApplicationPolicy getApplicationPolicy(ApplicationPolicy defaultPolicy, Context context) {
        try {
            return KNOX3.container().getApplicationPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return defaultPolicy;
    }
    /**
     * Reads from the workspace rather than the container, unlike the application, restriction and
     * browser getters.
     */
    public static EmailPolicy getEmailPolicy(EmailPolicy defaultPolicy, Context appContext) {
        try {
            return KNOX3.workspace().getEmailPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return defaultPolicy;

    }
    public static EmailAccountPolicy getEmailAccountPolicy(EmailAccountPolicy policy, Context appContext) {
        try {
            return KNOX3.workspace().getEmailAccountPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return policy;
    }

    /**
     * Obtained directly from KNOX3 rather than through the container object.
     */
    public static MiscPolicy getMiscPolicy( MiscPolicy policy, Context appContext) {
        try {
            return KNOX3.getMiscPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return policy;

    }

    public static RestrictionPolicy getRestrictionPolicy(RestrictionPolicy policy, Context appContext) {
        try {
            return KNOX3.container().getRestrictionPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return policy;

    }
    public static BrowserPolicy getBrowserPolicy(BrowserPolicy defaultPolicy, Context appContext) {
        try {
            return KNOX3.container().getBrowserPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return defaultPolicy;

    }

    /**
     * Returns the container password policy from KNOX3; the passed-in policy is only the fallback.
     */
    public static PasswordPolicy getPasswordPolicy(PasswordPolicy passwordPolicy, Context appContext) {
        try {
            return KNOX3.getContainerPasswordPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return passwordPolicy;

    }

    public static DateTimePolicy getDateTimePolicy(DateTimePolicy defaultPolicy, Context appContext) {
        try {
            return KNOX3.container().getDateTimePolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return defaultPolicy;
    }

    public static  LocationPolicy getLocationPolicy(LocationPolicy defaultPolicy, Context appContext) {
        try {
            return KNOX3.container().getLocationPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return defaultPolicy;

    }

    /**
     * Not a Knox lookup: returns the SecurityPolicy singleton, falling back to the argument only
     * if obtaining it throws.
     */
    public static SecurityPolicy getSecurityPolicy( SecurityPolicy policy, Context appContext) {
        try {
            return SecurityPolicy.singleton();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return policy;
    }

    public static WifiPolicy getWifiPolicy(WifiPolicy defaultPolicy, Context context) {
        try {
            return KNOX3.container().getWifiPolicy();
        } catch ( Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return defaultPolicy;
     }

    /**
     * Chosen at compile time for values typed as Throwable; with VERBOSE on, the full stack trace
     * is logged too.
     */
    private static void handle(Throwable e) {
        AppLog.w(TAG,"TH:"+e.getMessage());
        if ( MDMWrapper.VERBOSE ) {
            AppLog.w(TAG, e.getMessage(), e);
        }
    }
    /**
     * Chosen for values typed as Exception; with VERBOSE on only the message is repeated under
     * "HAND:", without a stack trace.
     */
    private static void handle(Exception e) {
        AppLog.w(TAG,"EX:"+e.getMessage());
        if ( MDMWrapper.VERBOSE ) {
            AppLog.w(TAG, "HAND:"+e.getMessage());
        }
    }

    /**
     * Asks the Knox license manager to activate the key; the outcome arrives asynchronously and
     * nothing is awaited or stored here.
     */
    public static void reactivateLicense(Context context, String licenseKey){
        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
   }

    /**
     * Matches function case-insensitively against the known Knox command names, some with a short
     * alias (e.g. "knox:sso" or "KnoxEnterpriseSSOPolicy"), builds the matching Call subclass and
     * returns the result of its execute. An unknown name returns null, so callers must treat null
     * as "not a Knox command". Exceptions thrown by execute propagate to the caller.
     */
    public static Call process(SafePayload call, JSONObject definition, String function, String action, JSONObject configuration) throws Exception {
       if ( function.equalsIgnoreCase("EnterpriseKnoxManager") || function.equalsIgnoreCase("7p-knox")) {
           return new CallKnoxEnterpriseManager(call,definition,action,configuration).execute();
       } else if ( function.equalsIgnoreCase("KnoxEnterpriseSSOPolicy") || function.equalsIgnoreCase("knox:sso")) {
            return new CallKnoxEnterpriseSSOPolicy(call,definition,action,configuration).execute();
       } else if ( function.equalsIgnoreCase("KnoxEnterpriseContainerManager")) {
            return new CallKnoxEnterpriseContainerManager(call,definition,action,configuration).execute();
        } else if ( function.equalsIgnoreCase("android.app.enterprise.knox.restrictionPolicy") || function.equalsIgnoreCase("sso:restriction") ){
            return new CallKnoxContainerRestrictionPolicy(call,definition,action,configuration).execute();
        } else if ( function.equalsIgnoreCase("KnoxContainerApplicationPolicy") || function.equalsIgnoreCase("knox:applicationPolicy")) {
           return new CallKnoxContainerApplicationPolicy(call,definition,action,configuration).execute();
        } else if (function.equalsIgnoreCase("EnterpriseLicenseModel")) {
            return new CallEnterpriseLicenseModel(call,definition,action,configuration).execute();
       } else if (function.equalsIgnoreCase("FOTA")) {
            return new CallEnterpriseFOTA(call,definition,action,configuration).execute();
        }  else if (function.equalsIgnoreCase("knox:password") || function.equalsIgnoreCase("KnoxContainerPasswordPolicy")) {
            return new CallKnoxContainerPasswordPolicy(call,definition,action,configuration).execute();
        } else if (function.equalsIgnoreCase("KnoxContainerConfigurationPolicy")) {
           return new CallKnoxContainerConfigurationPolicy(call,definition,action,configuration).execute();
        }
     return null;
   }

    public static void showSafeActivation(Activity activity) {
        CallEnterpriseLicenseModel.showActivationForSAFE(activity);
    }

    /**
     * Installs a certificate through the given SecurityPolicy and returns the Knox success flag.
     * The keystore flag is chosen in three steps: the optional "keystorage" field, then the
     * attemptWorkspaceAndVPN override, then a default applied when no "keystorage" field was
     * present. If the newer keystore method is missing at runtime it falls back to the legacy
     * call. Only NoSuchMethodError is caught, so a null type or any other failure propagates.
     */
    public static boolean installCertificateUsingSAFE(
        Call call,
        SecurityPolicy securityPolicy,
        String type,
        byte[] certificateData,
        String pass,
        String clearTextCertificatePassword,
        boolean useLegacyCommand,
        String nameInHeader,
        boolean attemptWorkspaceAndVPN) {

        // Set only when the command carries "keystorage"; otherwise the flag is replaced by the
        // default later on.
        boolean isAllowedConfigurationChange = false;
        // keystore flags: 1 default, 2 wifi, 4 VPN and apps
        int keyStoreUsage = 1;

        // Unknown or null "keystorage" values keep 1. "both" yields 6, i.e. 2|4, wifi plus VPN and
        // apps.
        if ( call.contains("keystorage") ) {
            String keyStorage = call.getS("keystorage");
            if (null != keyStorage) {
                if (keyStorage.equalsIgnoreCase("wifi")) {
                    keyStoreUsage = 2;
                } else if (keyStorage.equalsIgnoreCase("vpn_and_apps")) {
                    keyStoreUsage = 4;
                } else if (keyStorage.equalsIgnoreCase("default")) {
                     keyStoreUsage = 1;
                } else if (keyStorage.equalsIgnoreCase("both")) {
                    keyStoreUsage = 6;
                }
            }
            isAllowedConfigurationChange = true;
        }

        // Forces 4 whenever workspace/VPN is requested, even over "both" (6 becomes 4).
        if ( attemptWorkspaceAndVPN ) {
            if (keyStoreUsage != 4) {
                keyStoreUsage = 4;
                AppLog.i(TAG,"Swapping to VPN and apps");
            }
        }

        String realType = type;
        try {
            // Extensions map to Knox type names: ".p12" gives PKCS12, "cert" or ".crt" gives CERT;
            // any other non-empty type is passed through as given.
            if ( type.equalsIgnoreCase(".p12")) {
                realType = "PKCS12";
            }
            if ( type.equalsIgnoreCase("cert") || type.equalsIgnoreCase(".crt")){
                realType = "CERT";
            }

            // An empty type is inferred from the header file name, e.g. "User.P12" lowercases to
            // end with ".p12" and gives PKCS12; anything else defaults to CERT.
            if ( realType.length() == 0) {
                if (nameInHeader.toLowerCase().endsWith(".crt")) {
                    realType = "CERT";
                } else if (nameInHeader.toLowerCase().endsWith(".p12")) {
                    realType = "PKCS12";
                } else {
                    realType = "CERT";
                }
            }
            // Without a "keystorage" field the flag is set by attemptWorkspaceAndVPN alone: 5
            // (1|4, default plus VPN and apps) when true, 7 (all three stores) when false. This
            // also replaces the 4 set above.
            if ( ! isAllowedConfigurationChange  ) {
                AppLog.d(TAG,"Using new logic");
                if ( attemptWorkspaceAndVPN ) {
                    keyStoreUsage = 5;
                } else {
                    keyStoreUsage = 7;
                }
            }
            if (Release.VERBOSE) {
                AppLog.d(TAG, "Current credential status = " + securityPolicy.getCredentialStorageStatus() + ":" + realType);
            }

            boolean installSuccess;
            // The legacy command ignores keyStoreUsage entirely.
            if ( useLegacyCommand ) {
                AppLog.d(TAG,"installCertificate::safe3 "+realType);
                installSuccess = securityPolicy.installCertificate(realType, certificateData, pass, clearTextCertificatePassword);
            } else {
                AppLog.d(TAG,"installCertificate::safe4"+realType +":"+keyStoreUsage);
                installSuccess = securityPolicy.installCertificateToKeystore(realType, certificateData, pass, clearTextCertificatePassword, keyStoreUsage);
                AppLog.d(TAG,"install certificate returned "+installSuccess);
            }

            if ( Release.VERBOSE ){
                displayCurrentCertificates(securityPolicy,attemptWorkspaceAndVPN);
            }

            return installSuccess;
        } catch (NoSuchMethodError me) {
            AppLog.w(TAG, "No such a metod");
            boolean installSuccess = securityPolicy.installCertificate(realType, certificateData, pass, clearTextCertificatePassword);
            if ( Release.VERBOSE ){
                displayCurrentCertificates(securityPolicy, attemptWorkspaceAndVPN);
            }
            return installSuccess;

        }
    }

    /**
     * Diagnostic listing used only in verbose builds. The keystore mask is 3 (default|wifi) or 0,
     * then OR-ed with 4, giving 7 or 4. Every Throwable is caught, so this listing cannot change
     * the install result.
     */
    private static void displayCurrentCertificates(SecurityPolicy securityPolicy, boolean attemptWorkspaceAndVPN) {
        int state;
        if (attemptWorkspaceAndVPN) {
            state = 0;
        } else {
            state = 3;
        }
        // always include the VPN and apps keystore
        state |= 4;
        try {
            List<CertificateInfo> list = securityPolicy.getCertificatesFromKeystore(state);
            if ( null == list){
                AppLog.i(TAG,"Nothing to show");
                return;
            }
            if ( !list.isEmpty() ) {
                AppLog.d(TAG,"list not empty:"+list.size());
                for (CertificateInfo cert : list) {
                    // System-preloaded certificates are skipped so only installed ones are
                    // visited.
                    if ( cert.getSystemPreloaded() ){
                        continue;
                    }
                    cert.getCertificate();
                }
            } else {
                AppLog.w(TAG,"no certificates");
            }

        } catch (Throwable e){
            AppLog.w(TAG,"display current:"+e,e);
        }

    }

    /**
     * Clears the Knox base password policy for this admin by setting every limit, including the
     * screen-lock timeout and password quality, to 0. Because of the fixed flags above, the Knox
     * 2+ branch always runs.
     */
    public static void resetAutolockPolicies(Context context) {
       ComponentName admin = getDeviceAdmin(context);
        if ( !useKnox1() && useKnox2orHigher() ) {
            BasePasswordPolicy policy = null;
            policy = KNOX3.getBasePasswordPolicy();
            policy.setMaximumTimeToLock(admin, 0L);
            policy.setPasswordExpirationTimeout(admin, 0L);
            policy.setPasswordHistoryLength(admin, 0);
            policy.setPasswordMinimumLength(admin, 0);
            policy.setPasswordMinimumLetters(admin, 0);
            policy.setPasswordMinimumLowerCase(admin, 0);
            policy.setPasswordMinimumNumeric(admin, 0);
            policy.setPasswordMinimumSymbols(admin, 0);
            policy.setPasswordMinimumUpperCase(admin, 0);
            policy.setPasswordQuality(admin, 0);

        }

    }
    /**
     * Forces the user to change the container password only when Knox reports that the active
     * password does not meet the current policy; otherwise nothing is changed.
     */
    public static void defineNewPassword(Context context) {
        if ( useKnox1() ){
            return;
        } else if ( useKnox2orHigher() ) {
            AppLog.d(TAG,"Using KNOX2");
            PasswordPolicy passwordPolicy = KNOX3.container().getPasswordPolicy();

            BasePasswordPolicy basePasswordPolicy = KNOX3.container().getBasePasswordPolicy();

            boolean isPasswordSufficient = basePasswordPolicy.isActivePasswordSufficient();

            if (!isPasswordSufficient) {
                passwordPolicy.enforcePwdChange();
                AppLog.d(TAG,"Enforcing password change");
            } else {
                AppLog.d(TAG,"Not enforcing password change");
            }
        }
    }

    /**
     * Deactivates the key and records 2 under KnoxLicenseState in encrypted storage right away,
     * without waiting for the license manager's asynchronous result.
     */
    public static void removeLicense(Context context, String licenseKey){
        KnoxEnterpriseLicenseManager.getInstance(context).deActivateLicense(licenseKey);
        ThreadSafeEncryptedNoSQLStorage.getInstance().putLong(SharedStorageUID.Names.KnoxLicenseState.toString(), 2L);

    }
    /**
     * String concatenation turns a missing vpnType into "null", which matches no type below, so
     * the profile is built without vpn_type.
     */
    public static void createVPNProfile(CallVpnPolicy policy) {
        String type = "" + policy.getS("vpnType");
        AppLog.d(TAG,"Creating VPN profile for type: "+type);
        createVPN(policy,type);
    }
    /**
     * Builds the KNOX_VPN_PARAMETERS JSON from the command fields, creates the profile through the
     * Knox generic VPN policy, then sets the user certificate, adds all packages and activates the
     * profile. Each step reports through policy.mustBeTrue and returns at the first failure. Every
     * exception is caught, logged and recorded as a failure, so nothing propagates to the caller.
     */
    private static void createVPN(CallVpnPolicy policy, String type) {
        JSONObject jsonVPN = new JSONObject();
        try {
            JSONObject kpa_vpn_params = new JSONObject();
            JSONObject kpa_vpn_profile_attribute = new JSONObject();
            kpa_vpn_profile_attribute.put("profileName", policy.getS("profileName"));
            kpa_vpn_profile_attribute.put("host", policy.getS("serverName"));
            kpa_vpn_profile_attribute.put("isUserAuthEnabled",true);

            // Only these six type names set vpn_type. L2TP_IPSEC_CRT is written as "L2TP_IPSEC"
            // and SSL as lowercase "ssl"; any other type, such as AnyConnect, leaves vpn_type
            // unset.
            if (type.equalsIgnoreCase("IPSEC_HYBRID_RSA")) {
                kpa_vpn_profile_attribute.put("vpn_type","IPSEC_HYBRID_RSA");
            }
            if (type.equalsIgnoreCase("IPSEC_XAUTH_PSK")) {
                kpa_vpn_profile_attribute.put("vpn_type","IPSEC_XAUTH_PSK");
            }
            if (type.equalsIgnoreCase("IPSEC_XAUTH_RSA")) {
                kpa_vpn_profile_attribute.put("vpn_type","IPSEC_XAUTH_RSA");
            }
            if (type.equalsIgnoreCase("L2TP_IPSEC_CRT")) {
                kpa_vpn_profile_attribute.put("vpn_type","L2TP_IPSEC");
            }
            if (type.equalsIgnoreCase("L2TP_IPSEC_PSK")) {
                kpa_vpn_profile_attribute.put("vpn_type","L2TP_IPSEC_PSK");
            }
            if (type.equalsIgnoreCase("SSL")) {
                kpa_vpn_profile_attribute.put("vpn_type","ssl");
            }
            kpa_vpn_profile_attribute.put("vpn_route_type",0);
            kpa_vpn_params.put("profile_attribute",kpa_vpn_profile_attribute);

            // KNOX VPN Parameters Section: "IPSEC"
            JSONObject kpa_vpn_ipsec = new JSONObject();
            JSONObject kpa_vpn_ipsec_basic = new JSONObject();
            kpa_vpn_ipsec_basic.put("username", policy.getS("userName"));
            kpa_vpn_ipsec_basic.put("password", policy.getS("userPassword"));
            kpa_vpn_ipsec_basic.put("splitTunnelType",1);
            List<String> forwardRoutes = policy.getStringList(policy.getS("forwardRoutes"));
            Iterator<String> iterator = forwardRoutes.iterator();
            JSONArray array = new JSONArray();
            while (iterator.hasNext()) {
                JSONObject routeString = new JSONObject();
                routeString.put("route", iterator.next());
                array.put(routeString);
            }
            kpa_vpn_ipsec_basic.put("forwardRoutes",array);
            kpa_vpn_ipsec_basic.put("authentication_type",2);
            kpa_vpn_ipsec_basic.put("psk", policy.getS("IPSecPreSharedKey"));
            kpa_vpn_ipsec_basic.put("ikeVersion", 1);
            kpa_vpn_ipsec_basic.put("dhGroup",0);
            kpa_vpn_ipsec_basic.put("p1Mode",2);
            kpa_vpn_ipsec_basic.put("identity_type",0);
            kpa_vpn_ipsec_basic.put("identity",policy.getS("IPSecIdentifier"));


            kpa_vpn_ipsec.put("basic",kpa_vpn_ipsec_basic);
            kpa_vpn_params.put("ipsec",kpa_vpn_ipsec);
            JSONObject kpa_vpn_vendor = new JSONObject();
            // Only the AnyConnect type adds a vendor entry, which is an empty object; for other
            // types "vendor" is still written, but empty.
            if ( type.equalsIgnoreCase("AnyConnect") ){
                kpa_vpn_vendor.put("AnyConnectVPNConnection",new JSONObject());
            }

            kpa_vpn_params.put("vendor",kpa_vpn_vendor);
            JSONObject kpa_vpn_knox = new JSONObject();
            kpa_vpn_knox.put("uidpid_search_enabled",1);
            kpa_vpn_knox.put("chaining_enabled",-1);
            kpa_vpn_params.put("KNOX",kpa_vpn_knox);

            // Add VPN params
            jsonVPN.put("KNOX_VPN_PARAMETERS", kpa_vpn_params);

            // Only profile_attribute is logged, so the ipsec section with username, password and
            // psk does not reach the log.
            AppLog.d(TAG,"JSON sended to create VPN connection: "+kpa_vpn_profile_attribute);

            // Create VPN policy.
            String serviceForInstall = "com.cisco.anyconnect.vpn.android.avf";
            // The same vendor service package is used for every VPN type, bound to the current
            // Knox container id.
            GenericVpnPolicy genericVpnPolicy = KNOX3
                    .manager()
                    .getGenericVpnPolicy(serviceForInstall, KNOX3.getContainerId());
            if ( null != genericVpnPolicy ) {
                AppLog.d(TAG, "GenericVpnPolicy object well created...");

                int result = genericVpnPolicy.createVpnProfile(jsonVPN.toString());

                if (result == 0) {
                    // Records success of profile creation before the follow-up steps, each of
                    // which records its own result.
                    policy.mustBeTrue(true);

                    String nameProfileVPN = policy.getS("profileName");
                    String ssl_clientCertFile = policy.getS("certificateData");
                    String ssl_clientCertPassword = policy.getS("certificatePassword");
                    // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException,
                    // which the generic catch turns into a failure.
                    byte[] certificateData = Base64.decode(ssl_clientCertFile,0);
                    String pass = ssl_clientCertPassword;

                    boolean resultFunction = genericVpnPolicy.setUserCertificate(nameProfileVPN, certificateData, pass);
                    if (!policy.mustBeTrue(resultFunction)) {
                        AppLog.w(TAG,"Error in function setUserCertificate");
                        return;
                    }
                    int packageCount = genericVpnPolicy.addAllPackagesToVpn(nameProfileVPN);
                    // A negative count is treated as failure; zero added packages still counts as
                    // success.
                    if (!policy.mustBeTrue(packageCount >= 0)) {
                        AppLog.w(TAG,"Error in function addAllPackagesToVpn");
                        return;
                    }
                    int resultActivateProfile = genericVpnPolicy.activateVpnProfile(nameProfileVPN,true);
                    if (!policy.mustBeTrue(resultActivateProfile == 0)) {
                        AppLog.w(TAG,"Error in function activateVpnProfile");
                        return;
                    }
                } else {
                    AppLog.w(TAG,"Error in function createVpnProfile");
                    policy.mustBeTrue(false);
                }
            } else {
                AppLog.e(TAG,"Error creating object GenericVpnPolicy");
                policy.mustBeTrue(false);
            }
        } catch (JSONException e){
            AppLog.e(TAG,"Exception creating JSON object: " + e,e);
            policy.mustBeTrue(false);
        } catch (SecurityException e){
            AppLog.e(TAG,"KNOX VPN SecurityException: " + e,e);
            policy.mustBeTrue(false);
        } catch (Exception e){
            AppLog.e(TAG,"KNOX VPN Exception: " + e,e);
            policy.mustBeTrue(false);
        }
    }
    /**
     * Starts from the device-wide Exchange policy and swaps in the container's when a container
     * exists; if the container lookup throws, the device-wide policy is returned. The hasContainer
     * check itself is not guarded here.
     */
    public static ExchangeAccountPolicy getTransparentExchangeAccountPolicy(Context context){
        ExchangeAccountPolicy policy = KNOX.getEnteprisePolicy(context).getExchangeAccountPolicy();
        if ( KNOX3.hasContainer() ) {
           try{
               policy = KNOX3.container().getExchangeAccountPolicy();
           } catch ( Throwable t ){
               AppLog.w(TAG,"Cannot access KNOX ExchangeAccountPolicy:"+t.getMessage());
           }
        }
        return policy;
    }

    /**
     * Turns any Throwable from the container check into false, so callers can probe on non-Knox
     * devices without handling errors.
     */
    public static boolean hasContainer() {
        try {
            return KNOX3.hasContainer();
        } catch ( Throwable t ){
            return false;
        }
    }

    /**
     * Same shape as addExchangeAccounts but for container email accounts; since only Throwable is
     * caught, every failure is logged with the "TH:" prefix.
     */
    public static void addEmailAccounts(JSONArray list) {
        try{
             Account[] accounts = KNOX3.container().getEmailAccountPolicy().getAllEmailAccounts();
             if ( accounts != null ) {
                 for ( Account account : accounts ){
                     JSONObject json = SAFE.toJSON(account);
                     json.put("atKnoxContainer",true);
                     list.put(json);
                 }
             }
        } catch (Throwable t){
            KnoxCompatibilityLayer.handle(t);
        }
    }

    /**
     * Catches Throwable, unlike the other getters, so even linkage errors fall back to the passed
     * firewall.
     */
    public static Firewall getFirewallPolicy(Firewall firewall, Context context) {
        try {
            firewall =  KNOX3.container().getFirewall();
        } catch (Throwable t){
            KnoxCompatibilityLayer.handle(t);
       }
        return firewall;
    }


    /**
     * Taken from the Knox manager rather than the container.
     */
    public static EnterpriseBillingPolicy getBillingPolicy(EnterpriseBillingPolicy billingPolicy, Context context) {
        try {
            billingPolicy =  KNOX3.manager().getEnterpriseBillingPolicy();
        } catch (Exception e){
            KnoxCompatibilityLayer.handle(e);
        }
        return billingPolicy;
    }

    /**
     * Ignores both arguments and always reports false.
     */
    public static boolean allowContactsExport(Context appContext, boolean flag) {
        return false;
    }

    /**
     * Always returns null, discarding the passed inventory, so callers must handle a null result.
     */
    public static DeviceInventory getDeviceInventory(DeviceInventory deviceInventory, Context context) {
        return null;
    }
}
