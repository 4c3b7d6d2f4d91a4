/*
 * Keeps a list of user certificate records as one JSON array string in encrypted key-value storage
 * under the UserCertificates key. Each method that changes the list reads the whole array through
 * getList, builds a new filtered array, and writes it back through store, so each change replaces
 * the stored text. userToJson turns an X509 certificate into a record, set stamps it with a hash
 * and puts it in the list, and findCertificateHash reads that hash back by alias. preprocess
 * merges an inbound array by alias without touching storage.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.samsung.CertificateHelper;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCertificateHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "UCH";

    /**
     * Drops every stored entry whose alias matches ignoring case, then appends userObject after
     * writing hash into its _id field, so userObject itself is changed. For example, a stored
     * "VPN" entry is replaced when set is called with "vpn".
     */
    public static void set(String alias, JSONObject userObject, String hash) throws JSONException {
        AppLog.i(TAG, "set certificate [" + alias + "] => " + hash);

        JSONArray array = getList();
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (!entry.optString("alias", "").equalsIgnoreCase(alias)) {
                newArray.put(entry);
            }
        }
        userObject.put("_id", hash);
        newArray.put(userObject);
        store(newArray);
    }

    /**
     * Aliases match ignoring case, so more than one entry can be removed; the list is rewritten
     * even when nothing matched.
     */
    public static void remove(String alias) throws JSONException {
        AppLog.i(TAG, "remove certificate [" + alias + "]");
        JSONArray array = getList();
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (!entry.optString("alias", "").equalsIgnoreCase(alias)) {
                newArray.put(entry);
            } else {
                AppLog.i(TAG, "Removing cert from list :" + alias);
            }
        }
        store(newArray);
    }

    /**
     * Serializes the full array and overwrites the previous value; the debug log prints the entire
     * new state.
     */
    private static void store(JSONArray newArray) {
        String newState = newArray.toString();
        AppLog.d(TAG, "new state:" + newState);
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.UserCertificates.name(), newState);
    }

    /**
     * Subject and issuer fields are added only when the matching DN is non-null, so readers must
     * treat them as optional.
     */
    public static JSONObject userToJson(String alias, X509Certificate cert, boolean isIdentity, boolean isNative) throws JSONException, CertificateEncodingException, NoSuchAlgorithmException {
        JSONObject object = new JSONObject();
        object.put("isIdentity", isIdentity);
        object.put("native", isNative);

        if (cert.getSubjectDN() != null) {
            object.put("subject", cert.getSubjectDN().getName());
            object.put("subjectCN", CertificateHelper.getValByAttributeTypeFromDN(cert.getSubjectDN().getName(), "CN="));
        }
        if (cert.getIssuerDN() != null) {
            object.put("issuer", cert.getIssuerDN().getName());
            object.put("issuerCN", CertificateHelper.getValByAttributeTypeFromDN(cert.getIssuerDN().getName(), "CN="));
        }
        object.put("alias", alias);

        object.put("hash", CertificateHelper.getThumbPrint(cert));

        object.put("type", cert.getType());
        // Dates use a fixed pattern, US locale and GMT, so a notAfter at epoch zero becomes
        // "1970-01-01 00:00:00" on any device.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        simpleDateFormat
                .setTimeZone(TimeZone.getTimeZone("GMT"));

        long t1 = cert.getNotAfter().getTime();
        object.put("validTo", simpleDateFormat.format(new Date(t1)));
        t1 = cert.getNotBefore().getTime();
        object.put("validFrom", simpleDateFormat.format(new Date(t1)));

        return object;
    }

    /**
     * A missing key yields "[]", and stored text that fails to parse yields an empty array, which
     * the next store then overwrites.
     */
    public static JSONArray getList() {
        try {
            String list = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(Constants.Keys.UserCertificates.name(), "[]");
            return new JSONArray(list);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Keeps only entries whose isIdentity flag equals the argument, counting a missing flag as
     * false; entries with the other value are discarded.
     */
    public static void removeIdentity(boolean identity) throws JSONException {
        JSONArray array = getList();
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (entry.optBoolean("isIdentity", false) == identity) {
                newArray.put(entry);
            }
        }
        store(newArray);
    }

    public static void clear() {
        store(new JSONArray());
    }


    /**
     * Entries with a missing or empty alias are dropped, and alias keys here compare case and all,
     * unlike the other methods.
     */
    public static JSONArray preprocess(JSONArray inbound_list) {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < inbound_list.length(); i++) {
            try {
                JSONObject cert = inbound_list.getJSONObject(i);
                String alias = cert.optString("alias", "");
                if (alias.length() != 0) {
                    if (map.containsKey(alias)) {
                        // merge keystore flags of entries sharing an alias
                        JSONObject certificateWithTheSameAliasExistingOne = map.get(alias);
                        // Sums into the first entry seen, changing that input object: keystore 1
                        // then 2 gives 3, and a missing keystore counts as 0.
                        certificateWithTheSameAliasExistingOne.put("keystore", certificateWithTheSameAliasExistingOne.optInt("keystore", 0) + cert.optInt("keystore", 0));
                    } else {
                        // new one.
                        map.put(alias, cert);
                    }
                }
            } catch (JSONException e) {
                // skip.
                e.printStackTrace();
            }
        }
        JSONArray new_list = new JSONArray();
        // Output order follows HashMap iteration, not the inbound order.
        for (Map.Entry<String, JSONObject> one : map.entrySet()) {
            new_list.put(one.getValue());
        }
        return new_list;
    }

    public static String findCertificateHash(String alias) throws JSONException {
        // linear search over the stored list by alias
        JSONArray array = getList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (!entry.optString("alias", "").equalsIgnoreCase(alias)) {
                continue;
            }
            // The first alias match wins; null comes back when that entry has no _id or when no
            // alias matches.
            return entry.optString("_id", null);
        }
        return null;
    }

    /**
     * Rewrites the stored list with only the entries isValid accepts; any Throwable, including a
     * failure to get the policy service or admin component, is logged as E002 and nothing is
     * stored.
     */
    public static void sync() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());

            // keep only the entries that are still valid
            JSONArray array = UserCertificateHelper.getList();
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                if (isValid(dpm, admin, entry)) {
                    newArray.put(entry);
                }
            }
            UserCertificateHelper.store(newArray);
        } catch (Throwable t) {
            AppLog.w(TAG, "E002:" + t.getMessage(), t);
        }
    }

    /**
     * The policy manager and admin component are passed in so a check can query device policy for
     * each entry.
     */
    private static boolean isValid(DevicePolicyManager dpm, ComponentName admin, JSONObject entry) {
        // every entry is currently treated as valid
        return true;
    }
}
