package com.norvivel.mdm.android.client.helpers;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.SubscriptionPlan;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.EsimHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "PNH";

    /**
     * Returns the first non-empty number among the active subscriptions, or null. Any throwable,
     * including a null subscription list, also yields null.
     */
    public static String getLine1() {
        try {
            SubscriptionManager sm = SubscriptionManager.from(ApplicationContext.getContext());
            // Without READ_PHONE_STATE the subscription list cannot be read, so the method gives
            // up before querying.
            if (ActivityCompat.checkSelfPermission(ApplicationContext.getContext(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            List<SubscriptionInfo> subscriptions = sm.getActiveSubscriptionInfoList();
            // Subscriptions are tried in the order the platform lists them. The first one with a
            // number wins, even if a later one also has a number.
            for (SubscriptionInfo info : subscriptions) {
                String number = info.getNumber();
                if (number != null && number.length() > 0) {
                    return number;
                }

                // From API 33 the subscription manager can supply a number when
                // SubscriptionInfo.getNumber() is empty.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    number = sm.getPhoneNumber(info.getSubscriptionId());
                    if (number.length() > 0) {
                        return number;
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * True only when exactly two modems are reported. A count of 1 or 3, a missing telephony
     * service, or any failure gives false.
     */
    public static boolean isDualSim(Context context) {
        boolean isDoubleSim = false;
        try {
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                // API 30 replaced getPhoneCount() with getActiveModemCount(). Older releases fall
                // back to the older call.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    isDoubleSim = telephony.getActiveModemCount() == 2;
                } else {
                    isDoubleSim = telephony.getPhoneCount() == 2;
                }
            } else {
                isDoubleSim = false;
            }
        } catch (Throwable ne) {
        }
        return isDoubleSim;
    }

    /**
     * Returns -1 when the telephony service is missing or the query throws. Otherwise it returns
     * the count from the call that matches the API level.
     */
    public static int getActiveModemCount(Context context) {
        int activeModemCount = -1;
        try {
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    activeModemCount = telephony.getActiveModemCount();
                } else {
                    activeModemCount = telephony.getPhoneCount();
                }
            } else {
                activeModemCount = -1;
            }
        } catch (Throwable ne) {
        }
        return activeModemCount;
    }

    /**
     * Writes one "phoneNumber" object into jc. It holds device-wide fields plus, when permitted,
     * one entry per active subscription under "list". Failures are recorded as "error" or
     * "plansError" rather than thrown.
     */
    public static void push(JSONCursor jc) {
        JSONObject root = new JSONObject();

        try {
            root.put("Build.VERSION.SDK_INT", android.os.Build.VERSION.SDK_INT);

            root.put("supportsDualSim", isDualSim(ApplicationContext.getContext()));

            root.put("activeModemCount", getActiveModemCount(ApplicationContext.getContext()));

            SubscriptionManager sm = SubscriptionManager.from(ApplicationContext.getContext());
            // -1 stays when the call throws, so the matching default flag below is false for every
            // subscription.
            int suggestedVoiceId = -1;
            try {
                suggestedVoiceId = SubscriptionManager.getDefaultVoiceSubscriptionId();
            } catch (Throwable ignored) {
            }

            int defaultDataId = -1;
            try {
                defaultDataId = SubscriptionManager.getDefaultDataSubscriptionId();
            } catch (Throwable ignored) {
            }

            int defaultSmsId = -1;
            try {
                defaultSmsId = SubscriptionManager.getDefaultSmsSubscriptionId();
            } catch (Throwable ignored) {
            }

            // Without the permission the report still carries the SDK level, the dual-SIM flag and
            // the modem count, plus an error marker. The early return means jc is written only
            // once.
            if (ActivityCompat.checkSelfPermission(ApplicationContext.getContext(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                root.put("error", "not-enough-permissions");
                jc.put("phoneNumber", root);
                return;
            }

            List<SubscriptionInfo> subscriptions = sm.getActiveSubscriptionInfoList();

            // enabled APNs overridden by this admin, keyed by operator numeric (MCC+MNC)
            Map<String, ApnSetting> apns = new HashMap<>();

            // Override APNs are read only when AFWHelper.isNormalDevice is false and on API 28+,
            // where getOverrideApns exists. In every other case the map stays empty and each
            // subscription reports "NotFound".
            try {
                Context context = ApplicationContext.getContext();
                if (AFWHelper.isNormalDevice(context)) {
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        DevicePolicyManager dpm = (DevicePolicyManager) context
                                .getSystemService(Context.DEVICE_POLICY_SERVICE);
                        ComponentName adminname = MDMDeviceAdminReceiver.getComponentName(context);
                        try {
                            List<ApnSetting> overridenAPNs = dpm.getOverrideApns(adminname);

                            if (overridenAPNs != null) {
                                for (ApnSetting apn : overridenAPNs) {
                                    // Disabled APNs are left out. If two enabled APNs share an
                                    // operator numeric, the later one replaces the earlier.
                                    if (apn.isEnabled()) {
                                        String key = apn.getOperatorNumeric();
                                        apns.put(key, apn);
                                        AppLog.w(TAG, "map:" + key + "," + apn.getEntryName());
                                    }
                                }
                            }
                        } catch (Throwable e2) {
                            AppLog.w(TAG, "get overrided apns " + e2.getMessage());
                        }
                    }
                }
            } catch (Throwable e) {
                AppLog.w(TAG, e.getMessage(), e);
            }

            // Each field has its own try, so a getter that fails or is missing on this build drops
            // only that key. org.json's put with a null value leaves the key out.
            JSONArray array = new JSONArray();
            for (SubscriptionInfo info : subscriptions) {
                JSONObject e = new JSONObject();
                // getPhoneNumber and the phone-number source constants exist only from API 33
                // (TIRAMISU).
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        int id = info.getSubscriptionId();
                        String number = sm.getPhoneNumber(id);
                        e.put("bestPhoneNumber", number);
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                // A subscription can be the default for data, SMS and voice at once. All three
                // flags are set independently.
                e.put("defaultData", info.getSubscriptionId() == defaultDataId);
                e.put("defaultSMS", info.getSubscriptionId() == defaultSmsId);
                e.put("defaultVoice", info.getSubscriptionId() == suggestedVoiceId);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        e.put("isNetworkRoaming", sm.isNetworkRoaming(info.getSubscriptionId()));
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        e.put("isActive", sm.isActiveSubscriptionId(info.getSubscriptionId()));
                    } catch (Throwable t) {
                        show(t);
                    }
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        e.put("bestPhoneNumberIMS", sm.getPhoneNumber(info.getSubscriptionId(), SubscriptionManager.PHONE_NUMBER_SOURCE_IMS));
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        e.put("bestPhoneNumberCarrier", sm.getPhoneNumber(info.getSubscriptionId(), SubscriptionManager.PHONE_NUMBER_SOURCE_CARRIER));
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        e.put("embedded", info.isEmbedded());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        e.put("opportunistic", info.isOpportunistic());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        e.put("bestPhoneNumberUICC", sm.getPhoneNumber(info.getSubscriptionId(), SubscriptionManager.PHONE_NUMBER_SOURCE_UICC));
                    } catch (Throwable t) {
                        show(t);
                    }
                }

                try {
                    e.put("countryIso", info.getCountryIso());
                } catch (Throwable t) {
                    show(t);
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        e.put("cardId", info.getCardId());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        e.put("carrierId", info.getCarrierId());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                try {
                    e.put("carrierName", info.getCarrierName());
                } catch (Throwable t) {
                    show(t);
                }
                // Plans are reported from API 28. A failure is stored on root rather than on the
                // entry, so a later subscription's failure overwrites an earlier message.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        List<SubscriptionPlan> subscriptionPlans;
                        subscriptionPlans = sm.getSubscriptionPlans(info.getSubscriptionId());
                        JSONArray plans = new JSONArray();
                        for (SubscriptionPlan sp : subscriptionPlans) {
                            JSONObject plan = new JSONObject();
                            plan.put("title", sp.getTitle());
                            plan.put("summary", sp.getSummary());
                            plan.put("all", sp.toString());
                            plans.put(plan);
                        }
                        e.put("plans", plans);
                    } catch (Throwable t) {
                        root.put("plansError", t.getMessage());
                    }
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Builds the same MCC+MNC key used for the APN map, e.g. MCC "262" and MNC
                        // "01" give "26201".
                        String key = info.getMccString() + info.getMncString();
                        if (apns.containsKey(key)) {
                            e.put("apnStatus", "Found");
                            e.put("apnName", apns.get(key).getApnName());
                            e.put("apn", SAFE.toJSONFull(apns.get(key)));
                        } else {
                            e.put("apnStatus", "NotFound");
                        }
                    } catch (Throwable t) {
                        show(t);
                    }
                }

                try {
                    e.put("number", info.getNumber());
                } catch (Throwable t) {
                    show(t);
                }
                try {
                    e.put("dataRoaming", info.getDataRoaming());
                } catch (Throwable t) {
                    show(t);
                }
                try {
                    e.put("displayName", info.getDisplayName());
                } catch (Throwable t) {
                    show(t);
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        e.put("groupUuid", info.getGroupUuid());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                try {
                    e.put("iccId", info.getIccId());
                } catch (Throwable t) {
                    show(t);
                }
                try {
                    e.put("iconTint", info.getIconTint());
                } catch (Throwable t) {
                    show(t);
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        e.put("mccString", info.getMccString());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        e.put("mncString", info.getMncString());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                try {
                    e.put("mcc", info.getMcc());
                } catch (Throwable t) {
                    show(t);
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        e.put("portIndex", info.getPortIndex());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                try {
                    e.put("simSlotIndex", info.getSimSlotIndex());
                } catch (Throwable t) {
                    show(t);
                }
                try {
                    e.put("subscriptionId", info.getSubscriptionId());
                } catch (Throwable t) {
                    show(t);
                }

                try {
                    // The stored ids are matched with their brackets, so subscription 1 looks for
                    // "[1]" and does not match "[15]".
                    e.put("createdByMDM", EsimHelper.getExistingIds().contains("[" + info.getSubscriptionId() + "]"));
                } catch (Throwable t) {
                    show(t);
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        e.put("subscriptionType", info.getSubscriptionType());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        e.put("usageSetting", info.getUsageSetting());
                    } catch (Throwable t) {
                        show(t);
                    }
                }
                array.put(e);
            }

            root.put("list", array);
        } catch (Throwable t) {
            try {
                root.put("error", t.getMessage());
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }

        // This point is reached after success or after a caught failure, but not after the
        // permission early return.
        try {
            jc.put("phoneNumber", root);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Logs only the message. The stack trace and the failing field are not recorded.
     */
    private static void show(Throwable t) {
        Log.w(TAG, t.getMessage());
    }


}
