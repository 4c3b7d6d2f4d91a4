/*
 * Runs one named Wi-Fi management call and records success or failure on the call itself, reading
 * its arguments from the call's parameters. A setWifiProfile request goes through the Samsung
 * WifiPolicy when a probe shows that policy is usable. Otherwise it is built as a platform
 * WifiConfiguration by one of the fill helpers and written through WifiManager by upsert, as an
 * add or an update. Each other call name maps to one WifiPolicy method, whose boolean result goes
 * to mustBeTrue or returnBoolean. Unknown names fail with an operation-not-supported code, and
 * exceptions from any branch become a failure instead of leaving execute.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.afw.WifiProfileHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CallWifiPolicy extends Call {

    public CallWifiPolicy(Payload payload,
			  JSONObject parameters,
			  String callName,
			  JSONObject result) {
	super(payload, parameters, callName, result);
    }

    @Override
    public Call execute() {
	try {
	    // setWifiProfile is checked first and returns on its own, because its fallback path never
	    // touches the Samsung policy fetched below for the other names.
	    if ( is("setWifiProfile") ) {
		// isAvailableSAFE chooses between the Samsung profile API and the plain platform
		// configuration path.
		if ( isAvailableSAFE() ) {
		    WifiPolicy w = getWifiPolicy(KNOX3.enterprise(), getFunction());
		    // Only parameters that are present are copied, so an absent key leaves the matching
		    // WifiAdminProfile field at its default.
		    WifiAdminProfile profile = new WifiAdminProfile();
		    if ( contains("ssid")) {
			profile.ssid = getS("ssid");
		    }
		    if ( contains("anonymousIdentity")) {
			profile.anonymousIdentity = getS("anonymousIdentity");
		    } 
		    if ( contains("caCertificate")) {
			profile.caCertificate = getS("caCertificate");
		    } 
		    if ( contains("clientCertification")) {
			profile.clientCertification = getS("clientCertification");
		    } 
		    if ( contains("password")) {
			profile.password = getS("password");
		    } 
		    if ( contains("phase2")) {
			profile.phase2 = getS("phase2");
		    } 
		    if ( contains("psk")) {
			profile.psk = getS("psk");
		    } 
		    if ( contains("security")) {
			profile.security = getS("security");
		    } 
		    if ( contains("userIdentity")) {
			profile.userIdentity = getS("userIdentity");
		    } 
		    if ( contains("wepKey1")) {
			profile.wepKey1 = getS("wepKey1");
		    } 
		    if ( contains("wepKey2")) {
			profile.wepKey2 = getS("wepKey2");
		    } 
		    if ( contains("wepKey3")) {
			profile.wepKey3 = getS("wepKey3");
		    } 
		    if ( contains("wepKey4")) {
			profile.wepKey4 = getS("wepKey4");
		    } 
		    if ( contains("wepKeyId")) {
			profile.wepKeyId = getI("wepKeyId");
		    } 
		    if ( contains("staticIp")) {
			profile.staticIp = getS("staticIp");
			try {
			    // staticIpEnabled is derived from StringHelper.isEmpty on the given address; a
			    // throwable there is only logged and leaves the flag at its default.
			    profile.staticIpEnabled = !StringHelper.isEmpty(profile.staticIp);
			} catch (Throwable t) {
			    AppLog.w(TAG, "no static IP");
			}
		    } 
		    if ( contains("staticGateway")) {
			profile.staticGateway = getS("staticGateway");
		    } 
		    if ( contains("staticSubnetMask")) {
			profile.staticSubnetMask = getS("staticSubnetMask");
		    } 
		    if ( contains("staticPrimaryDns")) {
			profile.staticPrimaryDns = getS("staticPrimaryDns");
		    } 
		    if ( contains("staticSecondaryDns")) {
			profile.staticSecondaryDns = getS("staticSecondaryDns");
		    } 
		    if ( contains("psk")) {
			profile.psk = getS("psk");
		    }
		    if ( contains("wepKeyId")) {
			profile.wepKeyId = getI("wepKeyId");
		    }
		    // The boolean from setWifiProfile is handed to mustBeTrue, the same way each setter
		    // branch below reports its result.
		    mustBeTrue(w.setWifiProfile(profile));
		} else {
		    // On the platform path security is read unconditionally, while the Samsung path treats
		    // it as optional.
		    WifiConfiguration wifiConfig = new WifiConfiguration();
		    String security = getS("security");
		    // The string is mapped to a code first, so an unmatched value such as "WPA3" keeps -1,
		    // reaches the default branch and fails the call with that type in the message.
		    int curSecurity = -1;
		    switch (security) {
		        case "NONE":
		            curSecurity = 0;
		            break;
		        case "WEP":
		            curSecurity = 1;
		            break;
		        case "PSK":
		            curSecurity = 2;
		            break;
		        case "_8021X":
		            curSecurity = 3;
		            break;
		    }
		    switch (curSecurity) {
		        case 0:
		            fillWithNoSecurityNetwork(wifiConfig);
		            break;
		        case 1:
		            fillWEPSecurityNetwork(wifiConfig);
		            break;
		        case 2:
		            fillPSKSecurityNetwork(wifiConfig);
		            break;
		        case 3:
		            fill_8021XPSecurityNetwork(wifiConfig);
		            break;
		        default:
		            throw new Exception("Not security type :" + security);
		    }
		    // upsert sets success itself or throws, so this branch needs no further result
		    // handling.
		    upsert(wifiConfig);
		}
		return this;
	    }
	    // All remaining call names share one WifiPolicy; going through getWifiPolicy lets
	    // setAllowUserProfiles receive its Knox-specific variant.
	    WifiPolicy w = getWifiPolicy(KNOX3.enterprise(), getFunction());
	    if ( is("activateWifiSsidRestriction") ) {
		mustBeTrue(w.activateWifiSsidRestriction(getB("activate")));
	    } else if ( is("addBlockedNetwork") ) {
		mustBeTrue(w.addBlockedNetwork(getS("ssid")));
	    } else if ( is("setAutomaticConnectionToWifi") ) {
		mustBeTrue(SafeCompatibilityLayer.setAutomaticConnectionToWifi(w, 
		    getB("enable")));
	    } else if ( is("addWifiSsidsToWhiteList") ) {
		// The ssid parameter arrives as one string and getArray turns it into the array the
		// list-based call expects.
		mustBeTrue(w.addWifiSsidsToWhiteList(getArray(getS("ssid"))));
	    } else if ( is("addWifiSsidsToBlackList") ) {
		mustBeTrue(w.addWifiSsidsToBlackList(getArray(getS("ssid"))));
	    } else if ( is("allowWifiApSettingUserModification") ) {
		mustBeTrue(w.allowWifiApSettingUserModification( getB("allow")));
	    } else if ( is("clearWifiSsidsFromBlackList") ) {
		// Clearing a blacklist that is missing or already empty is reported as success without
		// calling the clear method.
		if ( w.getWifiSsidsFromBlackLists() != null 
		    && w.getWifiSsidsFromBlackLists().size() > 0) {
		    mustBeTrue(w.clearWifiSsidsFromBlackList());
		} else {
		    setSuccess(null);
		}
	    } else if ( is("clearWifiSsidsFromWhiteList") ) { 
		// Same rule as for the blacklist: an empty or missing whitelist is success without a clear
		// call.
		if ( w.getWifiSsidsFromWhiteLists() != null 
		    && w.getWifiSsidsFromWhiteLists().size() > 0) {
		    mustBeTrue(w.clearWifiSsidsFromWhiteList());
		} else {
		    setSuccess(null);
		}
	    } else if ( is("activateWifiSsidRestriction") ) {
		mustBeTrue(w.activateWifiSsidRestriction(getB("activate")));
	    } else if ( is("getAllowUserPolicyChanges") ) {
		returnBoolean(w.getAllowUserPolicyChanges());
	    } else if ( is("getAllowUserProfiles") ) {
		returnBoolean(w.getAllowUserProfiles(getB("showMsg")));
	    } else if  ( is("getBlockedNetworks") ) {
		// concatArray turns the returned list into the single value stored as the result.
		setSuccess(concatArray(w.getBlockedNetworks()));
	    } else if ( is("getNetworkSSIDList") ) {
		setSuccess(concatArray(w.getNetworkSSIDList()));
	    } else if ( is("getPasswordHidden") ) {
		returnBoolean(w.getPasswordHidden());
	    } else if ( is("isNetworkBlocked") ) {
		returnBoolean(w.isNetworkBlocked(getS("ssid"), getB("showMsg")));
	    } else if ( is("isWifiApSettingUserModificationAllowed") ) {
		returnBoolean(w.isWifiApSettingUserModificationAllowed());
	    } else if ( is("isWifiSsidRestrictionActive") ) {
		returnBoolean(w.isWifiSsidRestrictionActive());
	    } else if ( is("isWifiStateChangeAllowed") ) {
		returnBoolean(w.isWifiStateChangeAllowed());
	    } else if ( is("removeBlockedNetwork") ) {
		mustBeTrue(w.removeBlockedNetwork(getS("ssid")));
	    } else if ( is("removeNetworkConfiguration") ) {
		// Existing SSIDs are logged first for diagnosis; showNetworks swallows its own errors, so
		// it cannot stop the removal.
		showNetworks(w);
		AppLog.i(TAG, "removeNetworkConfiguration [BEGIN]");
		try {
		    // Knox removal is tried first; a false result or any throwable falls through to
		    // WifiProfileHelper.remove, whose return becomes this method's return.
		    boolean result = w.removeNetworkConfiguration(getS("ssid"));
		    AppLog.i(TAG, "removeNetworkConfiguration [USING KNOX] " + result );
		    if ( result ) return setSuccess(null);
		} catch (Throwable t) {
		    AppLog.w(TAG, t.getMessage());
		}
		// fall back to the generic profile removal
		return WifiProfileHelper.remove(this);
	    } else if ( is("removeWifiSsidsFromBlackList") ) {
		mustBeTrue(w.removeWifiSsidsFromBlackList(getArray(getS("ssid"))));
	    } else if ( is("removeWifiSsidsFromWhiteList") ) {
		mustBeTrue(w.removeWifiSsidsFromWhiteList(getArray(getS("ssid"))));
	    } else if ( is("setAllowUserPolicyChanges") ) {
		mustBeTrue(w.setAllowUserPolicyChanges( getB("enable") ));
	    } else if ( is("setAllowUserProfiles") ) {
		mustBeTrue(w.setAllowUserProfiles( getB("enable") ));
	    } else if ( is("setWifiApSetting") ) {
		mustBeTrue(w.setWifiApSetting(getS("ssid"),getS("securityType"),getS("password")));
	    } else if ( is("setWifiStateChangeAllowed") ) {
		mustBeTrue(w.setWifiStateChangeAllowed( getB("allow")) );
	    } else {
		// Besides the failure tag, the payload carries a numeric error code so the caller can tell
		// an unsupported name from a failed one.
		setFailure(ErrorTag.UnknownFunction);
		getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
	    }
	    
	} catch(Exception ex) {
	    // Checked and runtime exceptions are tagged Exception; any other throwable is tagged
	    // SevereException.
	    setFailure(ErrorTag.Exception, ex.getMessage());
	} catch(Throwable t) {
	    setFailure(ErrorTag.SevereException, t.getMessage());
	}
	return this;
    }

    /**
     * Logs each SSID the policy reports at debug level; a null list or any throwable only skips
     * the logging.
     */
    private void showNetworks(WifiPolicy w) {
	try {
	    List<String> sssids = w.getNetworkSSIDList();
	    if ( sssids != null ) {
		for(int i =0;i < sssids.size(); i++) {
		    AppLog.d(TAG, "existing network:" + sssids.get(i));
		}
	    }
	} catch (Throwable t) {
	    AppLog.w(TAG, t.getMessage(), t);
	}
	
    }
    /**
     * Returns the device WifiPolicy, replaced by KnoxCompatibilityLayer's version only for
     * setAllowUserProfiles when the payload's transparency settings choose Knox; the cast requires
     * the payload to be a SafePayload.
     */
    private WifiPolicy getWifiPolicy(EnterpriseDeviceManager e, 
				     String callName) {
	WifiPolicy wp = e.getWifiPolicy();
	if ( callName.equalsIgnoreCase("setAllowUserProfiles") &&
	    ((SafePayload)getPayload()).getTransparency().isUseKnox(this)) {
	    return KnoxCompatibilityLayer.getWifiPolicy(wp, getContext());
	} 
	return wp;
    }

    /**
     * Adds the configuration, or updates the saved network with the same SSID; a negative id from
     * WifiManager throws, while a missing WifiManager records NoWifiDevice and returns without
     * throwing.
     */
    private void upsert(WifiConfiguration wifiConfiguration) throws Exception {
	WifiManager wifiManager = new MDMDeviceInfo(getPayload().getContext()).getWifiManager();
	if ( wifiManager == null) {
	    setFailure(ErrorTag.NoWifiDevice);
	    return;
	}

	// loop through networks; the list is null while Wi-Fi is switched off, so nothing matches then
	int netId = -1;
	boolean found = false;
	List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
	for (WifiConfiguration c : configured != null ? configured : Collections.<WifiConfiguration>emptyList()) {
	    // The fill helpers store the SSID wrapped in double quotes, so a saved entry matches only
	    // if it carries the same quotes, e.g. "Office" with quotes matches the saved quoted
	    // "Office".
	    if (c.SSID != null && c.SSID.equals(wifiConfiguration.SSID)) {
		netId = c.networkId;	    	
		found = true;
		break;
	    }
	}

	if ( found ) {
	    // Reusing the found networkId makes updateNetwork change the saved entry instead of adding
	    // a second one with the same SSID.
	    wifiConfiguration.networkId = netId;
	    int result = wifiManager.updateNetwork(wifiConfiguration);
	    if ( result < 0) 
		throw new Exception("Not possible to create network:" + result);
	} else {
	    int result = wifiManager.addNetwork(wifiConfiguration);
	    if ( result < 0) 
		throw new Exception("Not possible to create network:" + result);
	}
	setSuccess(null);
    }

    /**
     * Builds an enabled EAP network: quoted SSID, the IEEE8021X key management flag and a fixed
     * set of cipher and protocol bits.
     */
    private void fill_8021XPSecurityNetwork(WifiConfiguration wifiConfig) {
	wifiConfig.status = WifiConfiguration.Status.ENABLED;
	wifiConfig.SSID = "\"" + getS("ssid") + "\"";
	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
	wifiConfig.allowedGroupCiphers.set(2);
	wifiConfig.allowedGroupCiphers.set(3);
	wifiConfig.allowedGroupCiphers.set(2);
	wifiConfig.allowedGroupCiphers.set(1);
	wifiConfig.allowedGroupCiphers.set(0);
	wifiConfig.allowedPairwiseCiphers.set(1);
	wifiConfig.allowedPairwiseCiphers.set(2);
	wifiConfig.allowedProtocols.set(0);
	wifiConfig.allowedProtocols.set(1);
	// An 802.1X network signs in with EAP credentials, not a pre-shared key; only those passed are set.
	if ( contains("userIdentity")) {
	    wifiConfig.enterpriseConfig.setIdentity(getS("userIdentity"));
	}
	if ( contains("password")) {
	    wifiConfig.enterpriseConfig.setPassword(getS("password"));
	}
    }

    /**
     * Both SSID and password are wrapped in double quotes, which the platform reads as a
     * plain-text passphrase rather than a hex key; e.g. password abc is stored as "abc" with the
     * quotes.
     */
    private void fillPSKSecurityNetwork(WifiConfiguration wifiConfiguration) {
	wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
	wifiConfiguration.SSID = "\"" + getS("ssid") + "\"";
	wifiConfiguration.preSharedKey = "\"" + getS("password") + "\"";
	wifiConfiguration.allowedGroupCiphers.set(2);
	wifiConfiguration.allowedGroupCiphers.set(3);
	wifiConfiguration.allowedGroupCiphers.set(1);
	wifiConfiguration.allowedGroupCiphers.set(0);
	wifiConfiguration.allowedKeyManagement.set(1);
	wifiConfiguration.allowedPairwiseCiphers.set(1);
	wifiConfiguration.allowedPairwiseCiphers.set(2);
	wifiConfiguration.allowedProtocols.set(1);
	wifiConfiguration.allowedProtocols.set(0);
    }

    /**
     * All four WEP keys are copied as given, and wepKeyId selects which of wepKeys[0] to
     * wepKeys[3] is used for sending.
     */
    private void fillWEPSecurityNetwork(WifiConfiguration wifiConfiguration) {
	wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
	wifiConfiguration.SSID = "\"" + getS("ssid") + "\"";
	wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	wifiConfiguration.allowedProtocols.set(1);
	wifiConfiguration.allowedProtocols.set(0);
	wifiConfiguration.allowedAuthAlgorithms.set(0);
	wifiConfiguration.allowedAuthAlgorithms.set(1);
	wifiConfiguration.allowedPairwiseCiphers.set(2);
	wifiConfiguration.allowedPairwiseCiphers.set(1);
	wifiConfiguration.allowedGroupCiphers.set(0);
	wifiConfiguration.allowedGroupCiphers.set(1);
	wifiConfiguration.wepKeys[0] = getS("wepKey1");
	wifiConfiguration.wepKeys[1] = getS("wepKey2");
	wifiConfiguration.wepKeys[2] = getS("wepKey3");
	wifiConfiguration.wepKeys[3] = getS("wepKey4");
	wifiConfiguration.wepTxKeyIndex = getI("wepKeyId");
    }

    /**
     * An open network needs only the quoted SSID, a non-hidden flag and NONE key management.
     */
    private void fillWithNoSecurityNetwork(WifiConfiguration wifiConfiguration) {
	wifiConfiguration.SSID = "\"" + getS("ssid") + "\"";
	wifiConfiguration.hiddenSSID = false;
	wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
	wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	wifiConfiguration.allowedAuthAlgorithms.set(0);
	wifiConfiguration.allowedAuthAlgorithms.set(1);
    }

    // probes the SAFE wifi policy by re-applying its current value
    private boolean isAvailableSAFE() {
	try {
	    // The set call's own return value is ignored, so a false result still counts as available;
	    // only a throwable from fetching or calling the policy yields false.
	    WifiPolicy w = getWifiPolicy(KNOX3.enterprise(), getFunction());
	    w.setAllowUserPolicyChanges(w.getAllowUserPolicyChanges());
	    return true;
	} catch (Throwable t) {
	    return false;
	}
    }
}
