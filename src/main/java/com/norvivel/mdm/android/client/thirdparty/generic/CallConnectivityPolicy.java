/*
 * Handles the mandatory APN policy in two separate steps. execute stores or removes the command's
 * parameters in the encrypted database under the MandatoryAPNs key. The static
 * applyMandatoryApnPolicy later reads that record, takes its "apns" array and hands it to SAFE
 * when the stored SAFE configuration is signed or license-accepted. When SAFE reports that it
 * removed APNs, a notification with the count is queued and pushed.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import com.norvivel.mdm.android.client.base.Configuration;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.samsung.SAFE;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallConnectivityPolicy extends Call {
    private static final String TAG = Constants.TAG_PREFFIX + "CallConnectivityPolicy";

    public CallConnectivityPolicy(Payload payload, JSONObject object, String function, JSONObject parameters) {
        super(payload, object, function, parameters);
    }

    /**
     * Does nothing when no record is stored. Any failure, such as a record lacking "apns" or an
     * unknown SAFE_CONFIGURATION name, is logged as a warning and swallowed.
     */
    public static void applyMandatoryApnPolicy(MDMWrapper wrapper) {
        try {
            JSONCursor record = wrapper.getDB().find(Constants.PolicyType.MandatoryAPNs.toString());
            if (record != null) {
                AppLog.d(TAG, "applyMandatoryApnPolicy:" + record);

                JSONArray strings = record.getJSONArray("apns");
                AppLog.d(TAG, "applyMandatoryApnPolicy: " + strings);

                // Falls back to Configuration.ExtendedMDM's name when SAFE_CONFIGURATION is not
                // stored; valueOf throws for a name outside ExtendedMDMState.
                Configuration.ExtendedMDMState extendedMDM = Configuration.ExtendedMDMState.valueOf(wrapper.getDB().getString("SAFE_CONFIGURATION", Configuration.ExtendedMDM.toString()));

                // Only these two states apply the list; the switch has no other case, so every
                // other state skips it.
                switch (extendedMDM) {
                    case SAFE3_Signed:
                    case SAFE4_LicenseAccepted:
                        int removed = SAFE.setMandatoryApns(wrapper.getAppContext(), toStringList(strings));
                        if (removed > 0) {
                            JSONObject n = new JSONObject();
                            n.put("count", removed);
                            n.put("type", Constants.PolicyType.SomeMandatoryApnsWhereRemoved.toString());
                            wrapper.getDB().safePush("Notifications", n.toString(), 0);
                            PolicyHelper.pushPolicy(n);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    private static ArrayList<String> toStringList(JSONArray strings) throws JSONException {
        ArrayList<String> apns = new ArrayList<>();
        for (int i = 0; i < strings.length(); i++) {
            apns.add(strings.getString(i));

        }
        return apns;
    }

    @Override
    public Call execute() {
        Payload payload = getPayload();
        MDMWrapper wrapper = payload.getWrapper();
        ThreadSafeEncryptedNoSQLStorage db = wrapper.getDB();

        // The whole parameters object is stored as text, so it must carry the "apns" array that
        // applyMandatoryApnPolicy reads; nothing is applied here.
        if (is("setMandatoryApnPolicy")) {
            db.setString(
                    Constants.PolicyType.MandatoryAPNs.toString(),
                    this.getParameters().toString()
            );
            this.setSuccess(null);
        } else if (is("removeMandatoryApnPolicy")) {
            db.remove(Constants.PolicyType.MandatoryAPNs.toString());
            this.setSuccess(null);

        } else {
            // setFailure gives the call code 410026, then the payload's code is overwritten with
            // the not-supported code.
            this.setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }
}
