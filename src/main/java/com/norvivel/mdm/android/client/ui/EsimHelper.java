/*
 * Reports eSIM state and tracks eSIM subscriptions that commands download. From Android P on, add
 * fills an "esim" object when MDM.DO() holds: it has the EID, the enabled state, the eUICC OS
 * version, the stored subscription records and the current subscription ids. Subscription ids are
 * read from DevicePolicyManager's getSubscriptionIds by reflection. saveNewId works out a new id
 * by comparing the current ids with the bracketed string that getExistingIds produced earlier.
 * keepResultIntent and UI_onContinue share a static map: the first stores the system's callback
 * intent under a random key in the consent JSON, and the second takes it back out and opens the
 * resolution screen.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccInfo;
import android.telephony.euicc.EuiccManager;

import androidx.annotation.RequiresApi;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.NoSQLObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EsimHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "ESIMH";
    /**
     * The intents the system handed the download callback, by the "resultIntent" key of their ESIM
     * entry. They hold the resolution the consent screen needs and live as long as the process.
     */
    private static final Map<String, Intent> resultIntents = new HashMap<>();

    /**
     * The random UUID key goes into the consent JSON, so that only the key travels with it.
     * UI_onContinue later uses the key to get the Intent back.
     */
    public static void keepResultIntent(JSONObject esimConsent, Intent resultIntent) throws JSONException {
        String key = UUID.randomUUID().toString();
        esimConsent.put("resultIntent", key);
        resultIntents.put(key, resultIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private static Set<Integer> getSubscriptionIds(Context ctx) {
        DevicePolicyManager manager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Object response = null;
        try {
            response = ReflectionUtil.invoke(manager, "getSubscriptionIds");
        } catch (ReflectionUtil.ReflectionIsTemporaryException e) {
            return null;
        }
        return (Set<Integer>) response;
    }

    public static void add(JSONObject json, DevicePolicyManager manager) throws JSONException {
        // Without device owner, and also below Android P, the report gets no "esim" key or an
        // empty one.
        if (!MDM.DO()) return;
        JSONObject esim = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                EuiccManager e = ApplicationContext.getContext().getSystemService(EuiccManager.class);
                // Each eUICC query has its own try, so one failing call still leaves the other
                // fields in the object.
                try {
                    esim.put("eid", e.getEid());
                } catch (Throwable err) {
                    AppLog.w(TAG, "ERR getEid:" + err.getMessage());
                }
                try {
                    esim.put("enabled", e.isEnabled());
                } catch (Throwable err) {
                    AppLog.w(TAG, "ERR isEnabled:" + err.getMessage());
                }
                try {
                    EuiccInfo info = e.getEuiccInfo();
                    if (info != null) {

                        esim.put("info", info.getOsVersion());
                    }
                } catch (Throwable err) {
                    AppLog.w(TAG, "ERR isEnabled:" + err.getMessage());
                }

                // Read once and used both to filter stored records and for the "subscriptionIds"
                // list.
                Set<Integer> existing = getSubscriptionIds(ApplicationContext.getContext());
                JSONArray array = new JSONArray();
                esim.put("subscriptions", array);
                for (NoSQLObject each : MDM.DB().getAll(Constants.Collections.EsimSubscriptionIds.toString())) {
                    try {
                        JSONObject fromDb = new JSONObject(each.getValue());
                        int search = JS.i(fromDb, "id");
                        // A stored record is reported while its id is still among the current
                        // subscription ids, or when those ids could not be read; records for
                        // removed subscriptions stay in the database.
                        if (existing == null || existing.contains(search)) {
                            array.put(fromDb);
                        } else {
                            AppLog.w(TAG, "subscription " + search + " not found");
                        }
                    } catch (Throwable t) {
                    }
                }

                // Left out of the report when the ids could not be read, so a missing key means
                // unknown and not none.
                if (existing != null) {
                    JSONArray a = new JSONArray();
                    for (int id : existing) {
                        a.put(id);
                    }
                    esim.put("subscriptionIds", a);
                }

            }
        } catch (Throwable t) {
        }
        // Attached even when a step above threw, so the report may carry a partly filled object.
        json.put("esim", esim);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void UI_onContinue(PoliciesActivity activity, JSONObject esimConsent) {
        AppLog.i(TAG, "UI_onContinue:" + esimConsent.toString());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        EuiccManager e = ApplicationContext.getContext().getSystemService(EuiccManager.class);
        // The system's consent screen is reached through the intent the download callback got; the
        // callback broadcast is limited to this package.
        Intent intent = resultIntents.remove(JS.s(esimConsent, "resultIntent"));
        try {
            // The resolution result comes back as a broadcast with the esim_download action. The
            // PendingIntent is mutable so the system can add its result extras.
            e.startResolutionActivity(activity,
                    JS.i(esimConsent, "resultCode"),
                    intent, PendingIntent.getBroadcast(activity, 0,
                            new Intent("com.norvivel.mdm.android.client.thirdparty.afw.esim_download")
                                    .setPackage(activity.getPackageName()),
                            PendingIntent.FLAG_MUTABLE));
        } catch (IntentSender.SendIntentException sendIntentException) {
            AppToast.makeText(74, activity, "ERROR:" + sendIntentException.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static int findFirstSubscriptionId(EuiccManager e) {
        int id = 0;
        try {
            Object _ids = ReflectionUtil.invoke((DevicePolicyManager) ApplicationContext.getContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE), "getSubscriptionIds");
            Set<Integer> ids = (Set<Integer>) _ids;
            for (Integer each : ids) {
                id = each;
                break;
            }
        } catch (ReflectionUtil.ReflectionIsTemporaryException e1) { }
        return id;
    }

    /**
     * Produces ids in brackets, such as "[3][5]", which is the format saveNewId expects in
     * previous. It returns an empty string when the ids cannot be read.
     */
    public static String getExistingIds() {
        StringBuilder sb = new StringBuilder();
        try {
            Object _ids = ReflectionUtil.invoke((DevicePolicyManager) ApplicationContext.getContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE), "getSubscriptionIds");
            Set<Integer> ids = (Set<Integer>) _ids;
            for (Integer each : ids) {
                sb.append("[" + each + "]");
            }
        } catch (ReflectionUtil.ReflectionIsTemporaryException e1) {
        }

        return sb.toString();
    }
    public static void saveNewId(DownloadableSubscription ds, String previous, int fileCommandId, String referenceId) {
        // A null previous means no earlier id list was taken, so nothing is recorded.
        if (previous == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            Object _ids = ReflectionUtil.invoke((DevicePolicyManager) ApplicationContext.getContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE), "getSubscriptionIds");
            Set<Integer> ids = (Set<Integer>) _ids;
            int last_id=-1;
            for (Integer each : ids) {
                // The brackets prevent false matches: id 1 gives "[1]", which is not found in
                // "[11]". With previous "[3][5]" and current ids {3, 5, 7}, 7 is kept.
                if (previous.contains("[" + each + "]")) {
                    continue;
                }
                // When more than one id is new, only the highest is stored. If no id is new,
                // last_id stays -1 and nothing is saved.
                if (each > last_id) {
                    last_id = each;
                }
            }
            if (last_id >= 0) {
                JSONObject o = new JSONObject();
                o.put("id", last_id);
                o.put("fileCommandId", fileCommandId);
                o.put("createdAt", System.currentTimeMillis());
                o.put("confirmationCode", ds.getConfirmationCode());
                o.put("referenceId", referenceId);
                o.put("encodedActivation", ds.getEncodedActivationCode());
                // The record is saved under the subscription id as its key, which is how delete
                // finds it again.
                MDM.DB().safePushAs(Constants.Collections.EsimSubscriptionIds.toString(), Integer.toString(last_id), o.toString(), 0);
                AppLog.i(TAG, "Creating eSIM record:" + o.toString());
            }
        } catch (Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
        }
    }

    /**
     * Looks up the record by its subscription id key and then deletes it by the record's own
     * database id. Nothing happens when no record exists.
     */
    public static void delete(int id) {
        AppLog.i(TAG, "Deleting eSIM with subscription id:" + id);
        NoSQLObject obj = MDM.DB().get(Constants.Collections.EsimSubscriptionIds.toString(), Integer.toString(id));
        if (obj != null) {
            AppLog.i(TAG, "Deleting eSIM:" + obj);
            MDM.DB().delete(Constants.Collections.EsimSubscriptionIds.toString(), (int) obj.getId());
        }
    }
}
