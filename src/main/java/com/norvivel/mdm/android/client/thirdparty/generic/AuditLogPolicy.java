/*
 * Keeps an on/off audit policy, keyed by event type name and by level name, in encrypted storage,
 * with a lock-guarded cached copy. configure merges server-supplied values for known event types
 * into the stored policy and saves it. load fills the cache on first use, and save writes storage
 * before replacing the cache. push logs an audit line only when both its type key and its level
 * key are enabled.
 */
package com.norvivel.mdm.android.client.thirdparty.generic;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditLogPolicy {
    private static final String TAG = Constants.TAG_PREFFIX + "AUDT";


    public enum EventType {
        Start,
        Stop,
        PolicyChange,
        ServerCommand,
        EventSelection,
        AsymmetricCryptographicKeyGeneration,
        CryptographicKeyEstablishment,
        PlainTextDestruction,
        EncryptionDecryption,
        CryptographicSignatureGeneration,
        CryptographicSignatureVerification,
        RandomBitGeneration,
        AttemptToUnenroll,
        FailureToEstablishTLSSession,
        FailureOfPolicyValidation,

        Enrollment,
        SuccessfulConnection,
        ConnectionFailure,
        ProfileEnabled,
        PasswordChange,
        PasswordFailed,
        AppStarted,
        ServerPolicyValidation,
    }

    public enum Level {
        Info,
        Warning,
        Error,
    }

    // Cached copy of the stored policy
    private static final Object lock = new Object();
    /**
     * Stays null until the first load or save fills it.
     */
    private static JSONObject policy = null;

    /**
     * The policy is copied through a string round trip, so the puts below do not alter the shared
     * cached object before save replaces it. Only EventType names are merged; Level keys are never
     * taken from the server policy.
     */
    public static void configure(CallPolicyManagement serverPolicy) {
        JSONObject localPolicy;
        try {
            localPolicy = new JSONObject(load().toString());
        } catch (JSONException e) {
            localPolicy = new JSONObject();
        }
        for (EventType item : EventType.values()) {
            if (serverPolicy.has(item.name())) {
                try {
                    localPolicy.put(item.name(), serverPolicy.getB(item.name()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // always write an event
        AppLog.i(TAG, "AUDITLOG # " + EventType.EventSelection + " " + Level.Info + " " + localPolicy.toString());
        AuditLogPolicy.save(localPolicy);
    }


    /**
     * Returns the shared cached object. The storage read runs outside the lock, so two first
     * callers may both read it; a cache set meanwhile is kept. A missing or unparsable value yields
     * an empty policy.
     */
    public static JSONObject load() {
        synchronized (lock) {
            if (policy != null) return policy;
        }

        String policyText = ThreadSafeEncryptedNoSQLStorage.getInstance().
                getString(Constants.Keys.AuditLog.name(), "{}");

        synchronized (lock) {
            if (policy != null) return policy;
            try {
                policy = new JSONObject(policyText);
            } catch (JSONException e) {
                policy = new JSONObject();
            }
            return policy;
        }
    }

    /**
     * The cache is rebuilt from the saved text instead of keeping the caller's object, so later
     * edits to local reach neither storage nor cache.
     */
    public static void save(JSONObject local) {
        String policyText = local.toString();
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(Constants.Keys.AuditLog.name(),
                policyText);
        synchronized (lock) {
            try {
                policy = new JSONObject(policyText);
            } catch (JSONException e) {
                policy = new JSONObject();
            }
        }
    }

    public static void push(EventType type, Level level, String message) {
        try {
            JSONObject localPolicy = load();
            // check the policy
            if (localPolicy.optBoolean(type.toString(), true) && localPolicy.optBoolean(level.toString(), true)) {
                AppLog.i(TAG, "AUDITLOG # " + type + " " + level + " " + message);
            }
        } catch (Throwable e) {
            Log.w(TAG, e.getMessage());
        }
    }
}
