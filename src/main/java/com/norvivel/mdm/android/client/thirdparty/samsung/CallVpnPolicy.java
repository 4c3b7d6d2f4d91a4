/*
 * Carries out remote-management commands against the device's Knox VPN policy. execute reads the
 * function name through is(...) and its parameters through getS, getB and has, then calls the
 * matching VpnPolicy method. It records the outcome on this Call through setSuccess, setFailure,
 * mustBeTrue or returnBoolean. Per-app container VPN functions are handed to
 * KnoxPerAppVpnController together with this call. Private helpers install a Base64 client
 * certificate and then register an enterprise VPN connection built from the same parameters, and
 * unlockStorage polls the credential storage status.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.util.Base64;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.EnterpriseVpnConnection;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.EnterpriseVpnPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.thirdparty.samsung.knox.KnoxPerAppVpnController;
import com.norvivel.mdm.android.client.ui.DefaultActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CallVpnPolicy extends Call {
    /**
     * All request state lives in Call, and this class adds no fields, so every command reads its
     * inputs from the input object passed here.
     */
    public CallVpnPolicy(Payload aPayload, JSONObject anInputEnvelope, String aFunction, JSONObject anInputObject) {
        super(aPayload, anInputEnvelope, aFunction, anInputObject);

    }


    /**
     * Reports its result as a string and never throws a SecurityException. A null policy for the
     * fixed package name gives "Package not found". A SecurityException is logged and its message
     * is returned after an "ERROR:" prefix.
     */
    public static String test(DefaultActivity activity) {
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(activity);
        try {
            if (null == ekm.getGenericVpnPolicy(
                    "com.cisco.anyconnect.vpn.android.avf", 0
            )) {
                return "Package not found";
            }
            return "Package found";
        } catch (SecurityException e) {
            AppLog.e(TAG, e.getMessage(), e);
            return "ERROR:" + e.getMessage();
        }
    }


    /**
     * Only the first branch whose name matches runs. Setters whose Knox call returns a boolean
     * pass that value to mustBeTrue. The others call setSuccess(null) without looking at any
     * result. Every path returns this, so the caller reads the outcome from the Call and not from
     * the return value.
     */
    @Override
    public Call execute() throws Exception {

        // The policy is fetched before dispatch, so it is also obtained for branches that never
        // use it, such as the container package functions and unknown function names.
        VpnPolicy vp = KNOX3.enterprise().getVpnPolicy();

        // Accepts only the two vpnType strings tested below, and each of them maps to a different
        // Knox profile type.
        if (is("createProfile")) {
            // For a known type, any profile with the same name is deleted first, so createProfile
            // always replaces it. The delete result is ignored, so a missing profile is not an
            // error. If creation then fails, the old profile stays deleted.
            if (StringHelper.equals(getS("vpnType"),"IPSEC_XAUTH_PSK") || StringHelper.equals(getS("vpnType"),"PPTP")) {
                vp.deleteProfile(getS("profileName")); // defaulting to always overwriting
            }

            if (StringHelper.equals(getS("vpnType"),"IPSEC_XAUTH_PSK")) {
                // disableCC only logs its own failures, so profile creation goes ahead even when
                // CC mode could not be turned off.
                this.disableCC();

                VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();

                vpnAdminProfile.profileName = getS("profileName");
                vpnAdminProfile.serverName = getS("serverName");
                // An incoming IPSEC_XAUTH_PSK request is stored as an L2TP_IPSEC_PSK profile. Its
                // L2TP secret comes from the "secret" key and its pre-shared key from
                // "IPSecPreSharedKey".
                vpnAdminProfile.vpnType = "L2TP_IPSEC_PSK";
                vpnAdminProfile.userName = getS("userName");
                vpnAdminProfile.userPassword = getS("userPassword");
                vpnAdminProfile.l2tpSecret = getS("secret");
                vpnAdminProfile.ipsecPreSharedKey = getS("IPSecPreSharedKey");

                boolean sissues = vp.createProfile(vpnAdminProfile);
                // The boolean from createProfile is passed to mustBeTrue, which sets the outcome.
                // The return right after it skips the default return at the end of execute.
                mustBeTrue(sissues);



                return this;
            } else if (StringHelper.equals(getS("vpnType"),"PPTP")) {
                this.disableCC();

                VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();

                vpnAdminProfile.profileName = getS("profileName");
                vpnAdminProfile.serverName = getS("serverName");
                vpnAdminProfile.vpnType = "PPTP";
                vpnAdminProfile.userName = getS("userName");
                vpnAdminProfile.userPassword = getS("userPassword");
                // PPTP profiles made here always start with encryption on. The
                // setPPTPEncryptionEnabled function can change that afterwards.
                vpnAdminProfile.enablePPTPEncryption = true;

                boolean sissues = vp.createProfile(vpnAdminProfile);
                mustBeTrue(sissues);

                return this;
            }
            // Reached for any vpnType other than the two names above, including a missing one. The
            // existing profile is left in place.
            this.setFailure(ErrorTag.InvalidPackage);
            return this;
        } else if (is("addContainerPackagesToVpn")) {
            // The controller receives this call, so it reads its own parameters and sets the
            // result. Control then falls through to the shared return at the end of execute.
            KnoxPerAppVpnController.addContainerPackagesToVpn(this);
        } else if (is("removeContainerPackagesFromVpn")) {
            KnoxPerAppVpnController.removeContainerPackagesFromVpn(this);
        } else if (is("removeAllContainerPackagesFromVpn")) {
            KnoxPerAppVpnController.removeAllContainerPackagesFromVpn(this);
        } else if (is("deleteProfile")) {
            // The Knox result is discarded, so success is reported even when no profile with that
            // name existed.
            vp.deleteProfile(getS("profileName"));
            this.setSuccess(null);
        } else if (is("setUserPassword")) {
            boolean sissues = vp.setUserPassword(getS("profileName"), getS("userPassword"));
            mustBeTrue(sissues);
        } else if (is("setUserName")) {
            boolean sissues = vp.setUserName(getS("profileName"), getS("userName"));
            mustBeTrue(sissues);
        } else if (is("setServerName")) {
            vp.setServerName(getS("profileName"), getS("serverName"));
            this.setSuccess(null);
        } else if (is("setProfileName")) {
            // A rename uses the oldProfileName and newProfileName keys instead of profileName, and
            // it reports success whatever Knox returns.
            vp.setProfileName(getS("oldProfileName"), getS("newProfileName"));
            this.setSuccess(null);
        } else if (is("setPPTPEncryptionEnabled")) {
            vp.setPPTPEncryptionEnabled(getS("profileName"), getB("enabled"));
            this.setSuccess(null);
        } else if (is("setL2TPSecret")) {
            // Both the enabled flag and the secret are read from the request, so a request that
            // only disables the secret still passes whatever "secret" holds.
            vp.setL2TPSecret(getS("profileName"),
                                                            getB("enabled"), getS("secret"));
            this.setSuccess(null);
        } else  if (is("setIpSecIdentifier")) {
            boolean sissues = vp.setIpSecIdentifier(getS("profileName"),getS("IPSecIdentifier"));
            mustBeTrue(sissues);
        } else if (is("setId")) {
            vp.setId(getS("profileName"), getS("id"));
            this.setSuccess(null);
        } else  if (is("setIPSecUserCertificate")) {
            boolean sissues = vp.setIPSecUserCertificate(getS("profileName"),
                                                            getS("certificate"));
            mustBeTrue(sissues);
        } else  if (is("setIPSecPreSharedKey")) {
            boolean sissues = vp.setIPSecPreSharedKey(getS("profileName"),
                                                        getS("psk"));
            mustBeTrue(sissues);
        } else  if (is("setIPSecCaCertificate")) {
            boolean sissues = vp.setIPSecCaCertificate(getS("profileName"),
                                                            getS("certificate"));
            mustBeTrue(sissues);
        } else if (is("setForwardRoutes")) {
            boolean sissues = vp.setForwardRoutes(
                    getS("profileName"),getArray(getS("routes"))
            );
            mustBeTrue(sissues);
        } else  if (is("setDnsServers")) {
            boolean sissues = vp.setDnsServers(getS("profileName"),getArray(getS("dnsServers")));
            mustBeTrue(sissues);
        } else  if (is("setDnsDomains")) {
            boolean sissues = vp.setDnsDomains(getS("profileName"),getArray(getS("searchDomains")));
            mustBeTrue(sissues);
        } else if (is("isPPTPEncryptionEnabled")) {
            // Boolean queries go through returnBoolean instead of setSuccess, so the response
            // carries a boolean value for the profile.
            returnBoolean(vp.isPPTPEncryptionEnabled(getS("profileName")));
        } else if (is("isAdminProfile")) {
            returnBoolean(vp.isAdminProfile(getS("profileName")));
        } else  if (is("getVpnList")) {
            // Array results are joined by concatArray into one value for the response. The route
            // and DNS getters further down do the same.
            this.setSuccess(concatArray(vp.getVpnList()));
        } else  if (is("getUserPassword")) {
            this.setSuccess(vp.getUserPassword(getS("profileName")));
        } else  if (is("getUserName")) {
            this.setSuccess(vp.getUserName(getS("profileName")));
        } else  if (is("getType")) {
            this.setSuccess(vp.getType(getS("profileName")));
        } else  if (is("getState")) {
            this.setSuccess(vp.getState(getS("profileName")));
        } else  if (is("getServerName")) {
            this.setSuccess(vp.getServerName(getS("profileName")));
        } else  if (is("getL2TPSecret")) {
            this.setSuccess(vp.getL2TPSecret(getS("profileName")));
        } else  if (is("getIpSecIdentifier")) {
            this.setSuccess(vp.getIpSecIdentifier(getS("profileName")));
        } else  if (is("getId")) {
            this.setSuccess(vp.getId(getS("profileName")));
        } else  if (is("getIPSecUserCertificate")) {
            this.setSuccess(vp.getIPSecUserCertificate(getS("profileName")));
        } else  if (is("getIPSecPreSharedKey")) {
            this.setSuccess(vp.getIPSecPreSharedKey(getS("profileName")));
        } else  if (is("getIPSecCaCertificate")) {
            this.setSuccess(vp.getIPSecCaCertificate(getS("profileName")));
        } else  if (is("getForwardRoutes")) {
            this.setSuccess(concatArray(vp.getForwardRoutes(getS("profileName"))));
        } else  if (is("getDnsServers")) {
            this.setSuccess(concatArray(vp.getDnsServers(getS("profileName"))));
        } else  if (is("getDnsDomains")) {
            this.setSuccess(concatArray(vp.getDnsDomains(getS("profileName"))));
        } else if (is("createPPTPProfile")) {
            VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();

            vpnAdminProfile.profileName = getS("profileName");
            vpnAdminProfile.serverName = getS("serverName");
            vpnAdminProfile.vpnType = "PPTP";
            vpnAdminProfile.userName = getS("userName");
            vpnAdminProfile.userPassword = getS("userPassword");
            vpnAdminProfile.enablePPTPEncryption = true;

            boolean sissues = vp.createProfile(vpnAdminProfile);
            mustBeTrue(sissues);
        }
        else if (is("createL2TPPSKProfile")) {
            VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();
            vpnAdminProfile.profileName = getS("profileName");
            vpnAdminProfile.serverName = getS("serverName");
            vpnAdminProfile.vpnType = "L2TP_IPSEC_PSK";
            vpnAdminProfile.userName = getS("userName");
            vpnAdminProfile.userPassword = getS("userPassword");
            vpnAdminProfile.l2tpSecret = getS("secret");
            vpnAdminProfile.ipsecPreSharedKey = getS("IPSecPreSharedKey");

            boolean sissues = vp.createProfile(vpnAdminProfile);
            mustBeTrue(sissues);
        } else {
            // An unrecognised function sets both the failure tag on the call and the
            // operation-not-supported code on the payload, so both are visible to whoever reads
            // the response.
            setFailure(ErrorTag.UnknownFunction);

            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }

    /**
     * Every Throwable is caught and logged as a warning, and the setCCMode result is only logged.
     * Callers therefore cannot tell whether CC mode was actually turned off.
     */
    private void disableCC() {
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(getContext());

                boolean isDisableCCOk = ekm.getAdvancedRestrictionPolicy()
                        .setCCMode(false);
                AppLog.i(TAG, "Disabling CC mode:" + isDisableCCOk);

        } catch(Throwable ekmserr) {
            AppLog.w(TAG, "Can't disable CC mode:" + ekmserr.getMessage());
        }
    }

    /**
     * Installs the client certificate decoded from CertificateData and, only if that succeeds,
     * registers the connection. The final boolean goes to mustBeTrue. If the policy is null,
     * aresult stays false and the call fails. A caught SecurityException or
     * UnsupportedOperationException skips mustBeTrue, so this method sets no outcome in that case.
     * A Base64 decoding error is not caught and propagates to the caller.
     */
    private void createJuniperVPN() {
        AppLog.d(TAG, "Creating Juniper VPN profile");
        boolean aresult = false;

        try {
            EnterpriseVpnPolicy vpnPolicy = KNOX3.getEnterpriseVPNPolicy();

            if (vpnPolicy != null) {
                String certificatePassword = null;
                // The certificate password is optional. Without the key, null is passed to
                // installClientCertificate.
                if (has("CertificatePassword")) {
                    certificatePassword = getS("CertificatePassword");
                }

                aresult = vpnPolicy.installClientCertificate("anyconnect", Base64.decode(getS("CertificateData"), Base64.DEFAULT), certificatePassword);

                if (aresult) {
                    AppLog.d(TAG, "installClientCertificate is Success");
                    aresult = createJuniperConnection(vpnPolicy);
                } else {
                    AppLog.d(TAG, "installClientCertificate is Failure");
                }
            } else {
                AppLog.d(TAG, "getEnterpriseVpnPolucy failure");
            }
            mustBeTrue(aresult);
        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            AppLog.w(TAG, "UnsupportedOperationException: " + e);
        }
    }


    /**
     * Polls at most 60 times, sleeping one second before each check, so it gives up after about a
     * minute. It returns true as soon as the status reads 1. An interrupt during the sleep
     * propagates as InterruptedException.
     */
    private boolean waitToUnlock(SecurityPolicy securityPolicy) throws InterruptedException {
        for (int i = 60; i > 0; i--) {
            Thread.sleep(1000);

            int status =  securityPolicy.getCredentialStorageStatus();
            AppLog.i(TAG, "Credential storage status = " + status);

            if (status == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the credential storage status once. Only status 2 leads to an unlock attempt followed
     * by waitToUnlock, which can end in UserDidNotUnlock or UnlockNotPossible. Any exception,
     * including an interrupt from waitToUnlock, is caught and only logged, and then no failure is
     * set.
     */
    private void unlockStorage() {
        try {
            SecurityPolicy securityPolicy = KNOX3.getSecurityPolicy();
            int status =  securityPolicy.getCredentialStorageStatus();
            AppLog.i(TAG,"Really unlocking: " + status);
            switch (status) {
                case 2:
                    //unlock the credential storage
                    if( securityPolicy.unlockCredentialStorage("") ) {
                        // wait for value 1 (password already entered)
                        if (!waitToUnlock(securityPolicy)) {
                            setFailure(ErrorTag.UserDidNotUnlock);
                            return;
                        } else {
                            AppLog.i(TAG,"unlocked");
                        }
                    } else {
                        setFailure(ErrorTag.UnlockNotPossible);
                        return;
                    }
                    break;
                // These statuses are only logged as a warning and set no failure, so the caller
                // carries on as if storage were usable. Any other value falls to default and is
                // ignored.
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    AppLog.w(TAG,"InvalidStatus:"+status);
                    break;
                default:
                    break;
            }
        } catch(Throwable e) {
            AppLog.w(TAG, "Exception: "+e.getMessage());
        }
    }

    /**
     * Follows the same certificate-then-connection sequence as createJuniperVPN. The only
     * difference is that it builds the connection with createAnyconnectConnection.
     */
    private void createAnyconnectVPN() {
        AppLog.d(TAG, "Creating AnyConnect VPN profile");
        boolean aresult = false;

        try {
            EnterpriseVpnPolicy vpnPolicy = KNOX3.getEnterpriseVPNPolicy();

            if (vpnPolicy != null) {
                String certificatePassword = null;
                if (has("CertificatePassword")) {
                    certificatePassword = getS("CertificatePassword");
                }

                aresult = vpnPolicy.installClientCertificate("anyconnect", Base64.decode(getS("CertificateData"), Base64.DEFAULT), certificatePassword);

                if (aresult) {
                    AppLog.d(TAG, "installClientCertificate is Success");
                    aresult = createAnyconnectConnection(vpnPolicy);
                } else {
                    AppLog.d(TAG, "installClientCertificate is Failure");
                }
            } else {
                AppLog.d(TAG, "getEnterpriseVpnPolucy failure");
            }
            mustBeTrue(aresult);
        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            AppLog.w(TAG, "UnsupportedOperationException: " + e);
        }
    }

    /**
     * The connection takes its name from profileName and its host from serverName, with type
     * "anyconnect" and automatic certificate authentication. The method returns Knox's result
     * directly. A SecurityException or UnsupportedOperationException is logged and turned into
     * false, so createAnyconnectVPN then passes false to mustBeTrue.
     */
    private boolean createAnyconnectConnection(EnterpriseVpnPolicy policy) {

        EnterpriseVpnConnection connection = new EnterpriseVpnConnection();

        //ToDo: Fill all possible settings
        connection.name = getS("profileName");
        connection.host = getS("serverName");
        connection.type = "anyconnect";
        connection.setCertAuthMode("Automatic");

        try {
            //Set the created connection in profile name
            boolean result = policy.setEnterpriseVpnConnection(connection, null);

            if (result) {
                AppLog.d(TAG, "Set EnterpriseVpnConnection is Success");
            } else {
                AppLog.d(TAG, "Set EnterpriseVpnConnection is Failure");
            }
            return result;

        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            AppLog.w(TAG, "UnsupportedOperationException: " + e);
        }
        return false;
    }


    /**
     * Matches createAnyconnectConnection field for field except for the connection type. Errors
     * are reported the same way, as a logged exception and a false return.
     */
    private boolean createJuniperConnection(EnterpriseVpnPolicy policy) {

        EnterpriseVpnConnection connection = new EnterpriseVpnConnection();

        //ToDo: Fill all possible settings
        connection.name = getS("profileName");
        connection.host = getS("serverName");
        connection.type = "Automatic";
        connection.setCertAuthMode("Automatic");

        try {
            //Set the created connection in profile name
            boolean result = policy.setEnterpriseVpnConnection(connection, null);

                if (result) {
                    AppLog.d(TAG, "Set EnterpriseVpnConnection is Success");
                } else {
                    AppLog.d(TAG, "Set EnterpriseVpnConnection is Failure");
                }


            return result;

        } catch (SecurityException e) {
            AppLog.w(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            AppLog.w(TAG, "UnsupportedOperationException: " + e);
        }
        return false;
    }

    public List<String> getStringList(String sVal) {
        if (sVal == null)
            return new ArrayList<>();

        try {
            String[] addrArr = sVal.split(",");
            ArrayList<String> list = new ArrayList<>();
            Collections.addAll(list, addrArr);
            return list;
        } catch (Exception e) {
            // Invalid address list
        }
        return null;
    }
}
