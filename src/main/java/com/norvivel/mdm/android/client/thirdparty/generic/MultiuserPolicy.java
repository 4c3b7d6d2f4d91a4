/*
 * Runs a server-defined document when a device event fires, such as screen on, a lock command or a
 * reboot. onTrigger checks enrollment, loads the policy through reload, requires its "enabled"
 * flag, and looks up the section named after the trigger. executePolicy wraps that section in a
 * Document and runs it. The policy is cached in a static field and persisted in encrypted storage,
 * so nothing runs until setCurrentPolicy has stored one. No result is kept, and a trigger runs its
 * document every time it fires.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.documents.Document;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiuserPolicy {

    private static final String TAG = Constants.TAG_PREFFIX + "MUPY";
    /**
     * Cached policy, set by setCurrentPolicy or lazily by reload; once it is non-null it is never
     * re-read from storage.
     */
    private static JSONObject loadedPolicy = null;

    public enum Status {
        Offline,
        Mobile,
        Wifi
    }

    public enum Type {
        OnPasswordSucceeded,
        OnLockCommand,
        OnUnlockCommand,
        OnScreenOn,
        OnUserPresent,
        OnScreenOff,
        Reboot
    }

    public static void setCurrentPolicy(JSONObject policy) {
        loadedPolicy = policy;
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.MultiuserPolicy.toString(), policy.toString());
    }

    /**
     * Uses the same envelope as the connection-change policy: "content" under "document", plus
     * "name", the time in milliseconds and command id 0; execution errors are only logged.
     */
    private static void executePolicy(JSONObject object, Type type) throws JSONException {
        if (object == null) return;
        AppLog.d(TAG, "execute policy:" + type + ":" + object);
        JSONObject jsonObject = new JSONObject();
        String name = object.getString("name");
        jsonObject.put("document", object.getJSONObject("content"));
        jsonObject.put("name", name);
        jsonObject.put("last_execution_at", System.currentTimeMillis());
        jsonObject.put("command_id", 0);
        Document document = new Document(MDMWrapper.getInstance(), name, jsonObject, 0);

        try {
            document.execute();
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
        }
    }

    public static void onTrigger(Type trigger) {
        AppLog.i(TAG, "trigger:" + trigger);

        if (!SMSHelper.isEnrolled()) {
            AppLog.w(TAG, "not enrolled");
            return;
        }

        try {
            if (!reload()) return;

            // With VERBOSE set, the whole policy is printed with 4-space indentation.
            if (Release.VERBOSE && loadedPolicy != null) {
                System.out.println(loadedPolicy.toString(4));
            }

            // optBoolean treats a missing "enabled" as false, so the policy stays off unless it is
            // enabled explicitly.
            if (!loadedPolicy.optBoolean("enabled")) {
                AppLog.w(TAG,"not enabled");
                return;
            }

            // Sections are keyed by the Type name, e.g. the OnScreenOff trigger reads
            // "OnScreenOff"; a missing section is ignored.
            JSONObject object = loadedPolicy.optJSONObject(trigger.toString());

            if (object != null) {
                executePolicy(object, trigger);
            }
        } catch (Throwable ex) {
            // Everything thrown while loading or running, including a section missing "name" or
            // "content", is only logged, so the trigger's caller never sees an error.
            AppLog.w(TAG, ex.getMessage());
        }
    }

    /**
     * Returns true once a policy is cached. With nothing stored, or with unparsable text (which is
     * deleted), it returns false and the trigger is skipped.
     */
    private static boolean reload() {
        if (loadedPolicy == null) {
            String storedPolicy = ThreadSafeEncryptedNoSQLStorage.getInstance().getString(Constants.Keys.MultiuserPolicy.toString(), null);
            if (storedPolicy == null) {
                AppLog.i(TAG, "no multiuser change policy");
                return false;
            } else {
                try {
                    loadedPolicy = new JSONObject(storedPolicy);
                } catch (JSONException ex) {
                    AppLog.i(TAG, "invalid connection change policy");
                    ThreadSafeEncryptedNoSQLStorage.getInstance().remove(Constants.Keys.MultiuserPolicy.toString());
                    return false;
                }
            }
        }

        return true;
    }
}
