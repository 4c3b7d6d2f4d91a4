/*
 * Turns a JSON description into a PreferentialNetworkServiceConfig. Boolean options default to
 * false when absent. The network id comes either from an APN whose name matches networkName or
 * from networkId. Optional uid arrays are converted entry by entry into int arrays through
 * convert.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.admin.PreferentialNetworkServiceConfig;
import android.os.Build;
import android.telephony.data.ApnSetting;

import com.norvivel.mdm.android.client.base.tools.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferentialNetworkServiceConfigHelper {
    public static PreferentialNetworkServiceConfig parse(
            JSONObject inners,
            List<ApnSetting> apns) throws JSONException {
        PreferentialNetworkServiceConfig.Builder builder =
                new PreferentialNetworkServiceConfig.Builder();

        builder
                .setEnabled(inners.optBoolean("enabled"));

        builder
                .setFallbackToDefaultConnectionAllowed(inners.optBoolean("fallbackToDefaultConnectionAllowed"));

        builder
                .setShouldBlockNonMatchingNetworks(inners.optBoolean("shouldBlockNonMatchingNetworks"));

        // With networkName and an APN list, the first case-insensitive name match sets the id, and
        // no match leaves the builder default. Otherwise networkId is required, and getInt throws
        // JSONException when it is missing, including when networkName is given but apns is null.
        if (inners.has("networkName") && apns != null) {
            for (ApnSetting apn : apns) {
                if (StringHelper.equalsIgnoreCase(apn.getApnName(),
                        inners.getString("networkName"))) {
                    builder.setNetworkId(apn.getId());
                    break;
                }
            }
        } else {
            builder.setNetworkId(inners.getInt("networkId"));
        }

        // A missing array leaves the builder's default uid list untouched.
        JSONArray excluded = inners.optJSONArray("excludedUids");
        if (excluded != null) {
            int[] excludedUids = convert(excluded, apns);
            builder.setExcludedUids(excludedUids);
        }

        JSONArray included = inners.optJSONArray("includedUids");
        if (included != null) {
            int[] includedUids = convert(included, apns);
            builder.setIncludedUids(includedUids);
        }

        return builder.build();
    }

    /**
     * Non-object elements are skipped. An object with networkName adds the id of every matching
     * APN, not only the first, and adds nothing when apns is null or the SDK is below P. Otherwise
     * networkId is read with 0 as the default. Example: [{"networkId":5}, "x",
     * {"networkName":"a"}] with one APN named "A" and id 3 gives [5, 3].
     */
    private static int[] convert(JSONArray array, List<ApnSetting> apns) throws JSONException {
        List<Integer> results = new ArrayList<>();

        for(int i = 0; i < array.length(); ++i) {
            JSONObject o = array.optJSONObject(i);
            if (o == null)
                continue;
            if (o.has("networkName")) {
                    if (apns == null)
                        continue;
                    for (ApnSetting apn : apns) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (StringHelper.equalsIgnoreCase(
                                    apn.getApnName(),
                                    o.getString("networkName"))) {
                                results.add(apn.getId());
                            }
                        }
                    }
            } else {
                    results.add(o.optInt("networkId"));
            }
        }

        int[] integers = new int[results.size()];
        for (int i = 0; i < integers.length; i++)
        {
            integers[i] = results.get(i);
        }

        return integers;
    }
}
