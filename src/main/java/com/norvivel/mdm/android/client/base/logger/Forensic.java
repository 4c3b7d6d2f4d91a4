/*
 * Keeps a rolling log of app events in the encrypted NoSQL store and sends it to the server on
 * request. save turns one event into a JSON record, prunes old ForensicLog entries and then pushes
 * the new record. upload reads back every stored record and adds a LogManagerHelper section when
 * one can be built. It then posts the bundle to the mobile service endpoint and reports the result
 * on the given Call.
 */
package com.norvivel.mdm.android.client.base.logger;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.samsung.LogManagerHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forensic {

    private static final String TAG = Constants.TAG_PREFFIX + "FRNS";

    /**
     * A JSONException while building the record is printed and the record is dropped; a null tag,
     * message or type is left out rather than stored as null.
     */
    static void save(AppLog.Type type, String tag,String message, Throwable exception) {
        JSONCursor j = new JSONCursor();

        try {

            ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();
            if (null!=tag)
                j.put("tag",tag);
            if (null!=message)
                j.put("message",message);
            if (null!=type)
                j.put("type",type);
            // A failure while formatting the stack trace or the date is swallowed, so the record
            // is still stored without that field.
            try {
                if (null!=exception) {
                    StringWriter sw = new StringWriter();
                    exception.printStackTrace(new PrintWriter(sw));
                    j.put("exception", sw.toString());
                }

                j.put("date",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Calendar.getInstance().getTime()));
            }
            catch (Throwable ex) {};
            // Pruning runs on every save, before the push, with 7 days passed as the age limit.
            instance.removeOlderThanDays(Constants.Collections.ForensicLog.toString(),7L);
            instance.push(Constants.Collections.ForensicLog.toString(),j.toString(),0);
        }
        catch (JSONException jex) { jex.printStackTrace(); }
    }

    public static void upload(Call c) {
        // form the call.
        ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();
        JSONObject outer = new JSONObject();
        JSONArray na = new JSONArray();
        for (NoSQLObject from : instance.getAll(Constants.Collections.ForensicLog.toString())) {
            try {
                // A stored entry that does not parse as JSON is skipped, so one bad record does
                // not stop the upload.
                na.put(new JSONObject(from.getValue()));
            }
            catch (Throwable ex) {};
        }
        JSONObject samsung = null;
        // Any failure while collecting this data only leaves the knoxStandard field out.
        try { samsung = LogManagerHelper.fill(); }
        catch (Throwable ex) {};

        try {
            outer.put("action", "forensicLog");
            outer.put("log", na);
            if (null!=samsung)
                outer.put("knoxStandard", samsung);
            WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), outer.toString());
            // Success is reported only after postInternal returns without throwing; any exception
            // marks the call failed with Unspecified. Stored entries are not cleared by this
            // method.
            c.setSuccess("");
        }
        catch (Throwable ex) {
            AppLog.e(TAG, ex.getMessage(), ex);
            c.setFailure(Call.ErrorTag.Unspecified);
        }
    }
}
