/*
 * Builds a Wi-Fi network from the key/value fields of a call object and saves it through the
 * platform WifiManager, and removes one by SSID. create fills a new WifiConfiguration field by
 * field, attaching an enterprise config from getEnterprise when asked. It then tries
 * addNetworkPrivileged on API 31+, then addNetwork on API 29+, and last a specifier-based network
 * request, throwing an error-code string when no network gets saved. getEnterprise serves both the
 * saved configuration and the specifier, and each call reloads the CA and records certificates
 * again. remove looks among network suggestions first, falls back to the networks this app
 * configured, and reports whether any removal succeeded.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.text.TextUtils;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Algorithms;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.samsung.CertificateHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class WifiProfileHelper {
    private static final String TAG = Constants.TAG_PREFFIX+"WPH";

    /**
     * Returns the same proxy after setSuccess(null) once a network is saved; every other outcome
     * ends in an exception whose message is an error-code string. Only keys that are present
     * change the defaults of the new configuration, except enterpriseConfig, which is read with
     * getB directly.
     */
    public static Call create (CallBasicFunctions proxy, DevicePolicyManager dpm, ComponentName admin) throws Exception {
        AppLog.w(TAG, "create [BEGIN] " + Build.VERSION.SDK_INT);

        WifiManager wifiManager = (WifiManager) proxy.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;


        // The SSID is wrapped in double quotes, the form WifiConfiguration uses for a text SSID:
        // ssid Office becomes "Office" with the quotes included. removePrevious compares existing
        // networks against this quoted value.
        wifiConfiguration.SSID = "\"" + proxy.getS("ssid") + "\"";


        if (proxy.has("macRandomizationSetting")) {
            // The setting is applied only on API 33+; on older releases the key is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int mac = proxy.getI("macRandomizationSetting");
                AppLog.w(TAG, "macRandomizationSetting: " + mac);
                wifiConfiguration.setMacRandomizationSetting(mac);
            }
        }

        // A passphrase, quoted like the SSID, turns on WPA_PSK, a broad set of group and pairwise
        // ciphers and both the WPA and RSN protocols. The allowed* keys below run afterwards and
        // clear their BitSet first, so they replace these defaults rather than add to them.
        if (proxy.has("Wpa2Passphrase")) {
            wifiConfiguration.preSharedKey = "\"" + proxy.getS("Wpa2Passphrase") + "\"";
            // If any bit fails to set, the error is swallowed and the passphrase stays with only
            // the defaults set so far.
            try {
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            } catch (Throwable ignored) {
            }
        }

        if (proxy.has("hiddenSSID")) {
            wifiConfiguration.hiddenSSID = proxy.getB("hiddenSSID");

        }

        // Each allowed* value is free text matched by case-insensitive substring: "ccmp,tkip" sets
        // CCMP and TKIP. Unknown words are ignored, and a present but empty value clears the set
        // and sets nothing.
        if (proxy.has("allowedGroupCiphers")) {
            wifiConfiguration.allowedGroupCiphers.clear();
            String P = proxy.getS("allowedGroupCiphers").toUpperCase();
            if (P.contains("CCMP")) {
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            }
            // Newer ciphers are set by raw index behind an API check, each in its own try so an
            // exception on one is only logged and the remaining ciphers are still processed.
            try {
                if (P.contains("GCMP_128"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        wifiConfiguration.allowedGroupCiphers.set(7 /*WifiConfiguration.GroupCipher.GCMP_128 */);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }
            try {
                if (P.contains("GCMP_256"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        wifiConfiguration.allowedGroupCiphers.set(5 /* WifiConfiguration.GroupCipher.GCMP_256 */);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }
            try {
                if (P.contains("SMS4"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        wifiConfiguration.allowedGroupCiphers.set(6 /* WifiConfiguration.GroupCipher.SMS4 */);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }
            if (P.contains("TKIP")) {
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }
            if (P.contains("WEP104")) {
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            }
            if (P.contains("WEP40")) {
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            }
        }

        // "WPA_PSK" and "WPA_EAP" are distinct substrings, so "WPA_EAP" alone sets only the EAP
        // bit and drops the PSK default from the passphrase block.
        if (proxy.has("allowedKeyManagement")) {
            wifiConfiguration.allowedKeyManagement.clear();
            String P = proxy.getS("allowedKeyManagement").toUpperCase();

            if (P.contains("IEEE8021X")) {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            }

            if (P.contains("NONE")) {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            // OWE, SAE and SUITE_B_192 are set by raw index on API 29+ only, each guarded so a
            // failure is logged and skipped.
            try {
                if (P.contains("OWE"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        wifiConfiguration.allowedKeyManagement.set(9 /*WifiConfiguration.KeyMgmt.OWE */);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }
            try {
                if (P.contains("SAE"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        wifiConfiguration.allowedKeyManagement.set(8 /*WifiConfiguration.KeyMgmt.SAE*/);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }

            if (P.contains("WPA_EAP")) {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            }
            try {
                if (P.contains("SUITE_B_192"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        wifiConfiguration.allowedKeyManagement.set(10 /*WifiConfiguration.KeyMgmt.SUITE_B_192*/);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }
            if (P.contains("WPA_PSK")) {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }

        }


        // Pairwise indices differ from the group indices for the same name: GCMP_256 is 3 here but
        // 5 in the group set, per the inline notes.
        if (proxy.has("allowedPairwiseCiphers")) {

            wifiConfiguration.allowedPairwiseCiphers.clear();
            String P = proxy.getS("allowedPairwiseCiphers").toUpperCase();

            if (P.contains("CCMP")) {
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            }
            try {
                if (P.contains("GCMP_128"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        wifiConfiguration.allowedPairwiseCiphers.set(5 /* WifiConfiguration.PairwiseCipher.GCMP_128 */);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }


            try {
                if (P.contains("GCMP_256"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        wifiConfiguration.allowedPairwiseCiphers.set(3 /* WifiConfiguration.PairwiseCipher.GCMP_256 */);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }


            if (P.contains("NONE")) {
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
            }

            try {
                if (P.contains("SMS4"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        wifiConfiguration.allowedPairwiseCiphers.set(4 /* WifiConfiguration.PairwiseCipher.SMS4 */);
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage());
            }

            if (P.contains("TKIP")) {
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            }

        }

        // "WAPI" does not contain "WPA", so "wapi" sets only the WAPI bit, while "RSN,WPA" sets
        // two bits.
        if (proxy.has("allowedProtocols")) {
            wifiConfiguration.allowedProtocols.clear();
            String P = proxy.getS("allowedProtocols").toUpperCase();
            if (P.contains("RSN")) {
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            }
            if (P.contains("WAPI")) {
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WAPI);
            }
            if (P.contains("WPA")) {
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            }
        }


        // getEnterprise throws on an incomplete enterprise setup, so a bad enterprise profile
        // aborts create before any network is removed or added.
        if (proxy.getB("enterpriseConfig")) {
            wifiConfiguration.enterpriseConfig = getEnterprise(proxy);
        }

        // Remove existing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Earlier networks are removed only when removePrevious is true, and only among
            // networks this app configured whose SSID equals the quoted one. Any failure here is
            // logged and the add still goes ahead.
            try {
                if (proxy.getB("removePrevious")) {
                    for (WifiConfiguration existing : wifiManager.getCallerConfiguredNetworks()) {
                        if (StringHelper.equals(existing.SSID, wifiConfiguration.SSID)) {
                            boolean result = wifiManager.removeNetwork(existing.networkId);
                            AppLog.i(TAG, "Removing existing network returned " + result);
                            // Each matching removal adds a one-second pause on the calling thread
                            // before the loop continues.
                            Thread.sleep(1000);
                        }
                    }
                }
            } catch (Throwable t) {
                AppLog.e(TAG, t.getMessage());
            }
            // This route runs only on API 31+ and reports a status code together with the new
            // network id.
            WifiManager.AddNetworkResult addNetworkResult = wifiManager.addNetworkPrivileged(wifiConfiguration);
            AppLog.i(TAG, "addNetworkPrivileged:" + addNetworkResult.statusCode + ":" + addNetworkResult.networkId);
            // Status 0 is success: the id goes to ConnectionLoop.enableNetworkAfterLoop rather
            // than being enabled here, unlike the addNetwork route below.
            if (addNetworkResult.statusCode == 0) {
                AppLog.i(TAG, "successful!");
                ConnectionLoop.enableNetworkAfterLoop(addNetworkResult.networkId);
                proxy.setSuccess(null);
                return proxy;
            }

            // Codes 1 through 10 each map to a fixed error string and end the call. Any other code
            // falls through to the addNetwork attempt, since every API 31+ device also passes the
            // API 29 check below.
            if (addNetworkResult.statusCode == 7) {
                throw new Exception("ERR_NO_PERMISSION_MODIFY_PROXY_SETTING");
            }
            if (addNetworkResult.statusCode == 8) {
                throw new Exception("ERR_NO_PERMISSION_MODIFY_MAC_RANDOMIZATION");
            }
            if (addNetworkResult.statusCode == 6) {
                throw new Exception("ERR_NO_PERMISSION_MODIFY_CONFIG");
            }
            if (addNetworkResult.statusCode == 2) {
                throw new Exception("ERR_NO_PERMISSION");
            }
            if (addNetworkResult.statusCode == 10) {
                throw new Exception("ERR_INVALID_CONFIGURATION_ENTERPRISE");
            }
            if (addNetworkResult.statusCode == 5) {
                throw new Exception("ERR_INVALID_CONFIGURATION");
            }
            if (addNetworkResult.statusCode == 9) {
                throw new Exception("ERR_FAILURE_UPDATE_NETWORK_KEYS");
            }
            if (addNetworkResult.statusCode == 1) {
                throw new Exception("ERR_FAILURE_UNKNOWN");
            }
            if (addNetworkResult.statusCode == 4) {
                throw new Exception("ERR_ADD_WIFI_CONFIG_FAILURE");
            }
            if (addNetworkResult.statusCode == 3) {
                throw new Exception("ERR_ADD_PASSPOINT_FAILURE");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // addNetwork returns the new network id or a negative value on failure; a negative
            // result falls through to the specifier route.
            int result = wifiManager.addNetwork(wifiConfiguration);
            AppLog.i(TAG, "Attempting with ADD NETWORK result:" + result);
            if (result >= 0) {
                // Passing false enables this network without disabling the others.
                boolean enabled = wifiManager.enableNetwork(result, false);
                AppLog.i(TAG, "enable network result:" + enabled);
                proxy.setSuccess(null);
                return proxy;
            }
        }

        // Last route: a network request built from a specifier. The request is not awaited, and
        // the callback only forwards onAvailable. It saves no network, so the call fails below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            AppLog.i(TAG, "attempting Q");
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
            // The specifier takes the raw SSID, without the quotes added for
            // WifiConfiguration.SSID.
            builder.setSsid(proxy.getS("ssid"));
            if (proxy.has("Wpa2Passphrase")) {
                builder.setWpa2Passphrase(proxy.getS("Wpa2Passphrase"));
            }
            if (proxy.has("Wpa3Passphrase")) {
                builder.setWpa3Passphrase(proxy.getS("Wpa3Passphrase"));
            }
            // Each enterprise flag here calls getEnterprise again, after possibly one earlier call
            // for the saved configuration. Every call reloads the CA and records the certificates
            // through UserCertificateHelper.set.
            if (proxy.getB("enterpriseConfig")) {
                builder.setWpa2EnterpriseConfig(getEnterprise(proxy));
            }

            // The WPA3 enterprise modes are applied only on API 31+, but getEnterprise still runs
            // and can throw on older releases.
            if (proxy.getB("setWpa3EnterpriseStandardModeConfig")) {
                WifiEnterpriseConfig e = getEnterprise(proxy);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setWpa3EnterpriseStandardModeConfig(e);
                }
            }

            if (proxy.getB("setWpa3Enterprise192BitModeConfig")) {
                WifiEnterpriseConfig e = getEnterprise(proxy);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setWpa3Enterprise192BitModeConfig(e);
                }
            }

            WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
            NetworkRequest.Builder builder2 = new NetworkRequest.Builder();
            builder2.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder2.setNetworkSpecifier(wifiNetworkSpecifier);
            }
            NetworkRequest networkRequest = builder2.build();
            ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                    }
                };
                connectivityManager.requestNetwork(networkRequest, networkCallback);
            }
        }

        // Also reached below API 29, where no route runs. No network was added.
        AppLog.w(TAG, "create [END]");
        throw new Exception("ERR_ADD_WIFI_CONFIG_FAILURE");
    }

    /**
     * Builds an enterprise config from optional keys, then validates it: the EAP method must be
     * TLS, TTLS or PEAP, and a CA certificate must be present. eapMethod and caCertificateAlias
     * are therefore effectively required; without eapMethod the new config keeps Eap.NONE and the
     * EAP check throws.
     */
    static private WifiEnterpriseConfig getEnterprise(CallBasicFunctions proxy) throws Exception {
        WifiEnterpriseConfig enterprise = new WifiEnterpriseConfig();

        if (proxy.has("eapMethod")) {
            enterprise.setEapMethod(proxy.getI("eapMethod"));
        }

        if (proxy.has("caCertificateAlias")) {
            String alias = proxy.getS("caCertificateAlias");
            // The CA is looked up by the MD5 hash of the alias's UTF-8 bytes, not by the alias
            // itself. The stored value is Base64 text, decoded below and parsed as an X.509
            // certificate.
            String base64Certificate = CertificateHelper.loadCA(Algorithms.generateHashMD5(alias.getBytes(StandardCharsets.UTF_8)));
            // A missing CA throws here rather than waiting for the final CA check, so the message
            // tells a lookup failure apart from an absent alias.
            if (base64Certificate == null) {
                AppLog.w(TAG, "create [ERROR CA CERT NOT FOUND]");
                throw new Exception("INVALID CA");
            }
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            byte[] decoded = Base64.decode(base64Certificate);
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(decoded));
            enterprise.setCaCertificate(x509Certificate);
            AppLog.i(TAG, "setCaCertificate:" + x509Certificate.getBasicConstraints());
            // The CA is recorded under its alias with a JSON description built by userToJson and
            // the certificate's thumbprint.
            UserCertificateHelper.set(alias, UserCertificateHelper.userToJson(alias, x509Certificate, false, true), CertificateHelper.getThumbPrint(x509Certificate));
        }

        if (proxy.has("altSubjectMatch")) {
            enterprise.setAltSubjectMatch(proxy.getS("altSubjectMatch"));
        }

        if (proxy.has("anonymousIdentity")) {
            enterprise.setAnonymousIdentity(proxy.getS("anonymousIdentity"));
        }

        if (proxy.has("domainSuffixMatch")) {
            enterprise.setDomainSuffixMatch(proxy.getS("domainSuffixMatch"));
        }

        if (proxy.has("password")) {
            enterprise.setPassword(proxy.getS("password"));
        }

        if (proxy.has("phase2method")) {
            enterprise.setPhase2Method(proxy.getI("phase2method"));
        }

        if (proxy.has("identity")) {
            enterprise.setIdentity(proxy.getS("identity"));
        }

        if (proxy.has("plmn")) {
            enterprise.setPlmn(proxy.getS("plmn"));
        }

        if (proxy.has("realm")) {
            enterprise.setRealm(proxy.getS("realm"));
        }

        if (proxy.has("subjectMatch")) {
            enterprise.setSubjectMatch(proxy.getS("subjectMatch"));
        }

        if (proxy.has("userCertificate")) {
            AppLog.i(TAG, "creating certificate");
            // userCertificate holds Base64 data that BCHelper.smartLoad parses with
            // userCertificatePassword. The private key and certificate it returns become the
            // client identity, and the certificate is recorded under userCertificateAlias.
            CertificateUtil.PKCS12ParseInfo parseInfo = BCHelper.smartLoad(Base64.decode(proxy.getS("userCertificate")), proxy.getS("userCertificatePassword"));
            enterprise.setClientKeyEntry(parseInfo.privateKey, parseInfo.certificate);
            UserCertificateHelper.set(
                    proxy.getS("userCertificateAlias"),
                    UserCertificateHelper.userToJson(proxy.getS("userCertificateAlias"), parseInfo.certificate, true, true),
                    CertificateHelper.getThumbPrint(parseInfo.certificate));
        }


        // When neither altSubjectMatch nor domainSuffixMatch was given, a fixed domain suffix is
        // filled in, so the server-name requirement checked afterwards is met by default.
        if (TextUtils.isEmpty(enterprise.getAltSubjectMatch()) && TextUtils.isEmpty(enterprise.getDomainSuffixMatch())) {
            enterprise.setDomainSuffixMatch("example.org");
        }

        // The EAP check runs after every optional field is applied, so an unsupported method still
        // costs a CA lookup and any certificate recording first.
        if (enterprise.getEapMethod() != WifiEnterpriseConfig.Eap.TLS && enterprise.getEapMethod() != WifiEnterpriseConfig.Eap.TTLS && enterprise.getEapMethod() != WifiEnterpriseConfig.Eap.PEAP) {
            throw new Exception("INVALID EAP: " + enterprise.getEapMethod());
        }

        if (TextUtils.isEmpty(enterprise.getAltSubjectMatch()) && TextUtils.isEmpty(enterprise.getDomainSuffixMatch())) {
            throw new Exception("EMPTY ALT SUBJECT AND  DOMING SUFFIX MATCH");
        }

        // A config without caCertificateAlias always reaches this throw, even when a client
        // certificate was supplied.
        if (enterprise.getCaCertificate() == null) {
            throw new Exception("MISSING ENTERPRISE CONFIG CA CERT");
        }

        return enterprise;
    }


    /**
     * Removes the network whose SSID matches the ssid field and reports the outcome through
     * mustBeTrue. Only API 30+ can succeed; on older releases result stays false.
     */
    public static Call remove(Call proxy) {
        WifiManager wifiManager = (WifiManager) proxy.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            AppLog.i(TAG, "Attempting with network suggestions...");
            for (WifiNetworkSuggestion s : wifiManager.getNetworkSuggestions()) {
                AppLog.i(TAG, "Existing network " + s.getSsid());
                // Suggestions are matched on the raw, unquoted SSID from the call.
                if (StringHelper.equals(s.getSsid(), proxy.getS("ssid"))) {
                    suggestions.add(s);
                    AppLog.i(TAG, "Network found");
                }
            }

            // When any suggestion matches, the configured-network fallback is skipped whatever
            // removeNetworkSuggestions returns.
            if (suggestions.size() > 0) {
                int count = wifiManager.removeNetworkSuggestions(suggestions);
                AppLog.i(TAG, "removeNetworkSuggestions " + count);
                if (count > 0) {
                    result = true;
                }
            } else {
                AppLog.i(TAG, "Attempting with caller networks...");
                // The fallback runs only on API 31+; on API 30, with no matching suggestion,
                // result stays false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    List<WifiConfiguration> configuredWifis = wifiManager.getCallerConfiguredNetworks();
                    for (WifiConfiguration conf : configuredWifis) {
                        AppLog.i(TAG, "Caller conf network:" + conf.SSID);
                        // Once a removal succeeds, result blocks further attempts, so only the
                        // first matching network is removed. A false return leaves later entries
                        // eligible.
                        if (result == false) {
                            if (StringHelper.equals(conf.SSID, proxy.getS("ssid"))) {
                                result = wifiManager.removeNetwork(conf.networkId);
                                AppLog.i(TAG, "removeNetwork " + conf.networkId + ":" + result);
                            }
                        }
                        if (result == false) {
                            // System SSIDs come back quoted, so the exact match above only catches
                            // unquoted entries. This check matches the quoted form.
                            if (StringHelper.equals(conf.SSID, "\"" + proxy.getS("ssid") + "\"")) {
                                result = wifiManager.removeNetwork(conf.networkId);
                                AppLog.i(TAG, "removeNetwork " + conf.networkId + ":" + result);
                            }
                        }
                    }
                }
            }
        }
        // The boolean gathered above goes to mustBeTrue before the proxy is returned.
        proxy.mustBeTrue(result);
        return proxy;
    }

}
