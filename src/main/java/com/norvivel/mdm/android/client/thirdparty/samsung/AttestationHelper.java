/*
 * Runs Knox enhanced attestation and keeps its outcome, plus SafetyNet and Play Integrity results,
 * in the app's encrypted key-value store. start checks Knox support, may fetch a fresh nonce from
 * the mobile service, stores Requested and asks Knox to attest. The Knox callback fetches the
 * verdict from the Knox attestation web service in up to three tries, maps the outcome to a
 * Status, stores it, and posts it on a new thread before removing the Knox keys. Getters read
 * stored values, gatherParameters copies SafetyNet ones into a request, and the JWS methods decode
 * and check a SafetyNet payload.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.integrity.EnhancedAttestationPolicy;
import com.samsung.android.knox.integrity.EnhancedAttestationPolicyCallback;
import com.samsung.android.knox.integrity.EnhancedAttestationResult;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WarningHelper;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.ui.AntiDozeHelper;
import com.norvivel.mdm.android.client.ui.JS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AttestationHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "ATTH";

    /**
     * 120000 ms; validateSafetyNetResponsePayload rejects a response whose timestamp is more than
     * this ahead of the client time.
     */
    private static final int MAX_TIMESTAMP_DURATION = 2 * 60 * 1000;

    /**
     * Any throwable while looking up the Knox manager or its attestation policy counts as
     * unsupported, so callers only ever see true or false.
     */
    public static boolean isSupported() {
        try {
            return EnterpriseKnoxManager.getInstance(ApplicationContext.getContext()).getEnhancedAttestationPolicy().isSupported();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Statuses are stored by name, so renaming a constant makes values stored earlier fail valueOf
     * and read back as null. In this class start and its callback set Requested, Success,
     * KnoxUnsupported, Error1, Error2, Error3, Error9 and Error10.
     */
    public enum Status {
        Requested,
        Success,
        Error7_InvalidBasicIntegrity,
        Error6_CtsProfileMismatch,
        Error1_AttestationSuccessfulInvalidNonce,
        Error2_AttestationFailedMatchedNonce,
        Error3_AttestationFailedInvalidNonce,
        Error4_SafetyNetApiException,
        Error5_SafetyNetGeneric,
        KnoxUnsupported,
        Error7_PlayIntegrityGeneric,
        Error9_InvalidHttpResponse,
        Error10_InvalidHttpResponseCode,
        Error8_PlayIntegrityVerdict
    }

    /**
     * Returns null when no Knox status is stored, when the stored text is not a constant name, or
     * when reading the store throws.
     */
    public static Status getStatus() {
        try {
            String value = MDMWrapper.getInstance().getDB().getString(Constants.Keys.KnoxAttestation.toString(), null);
            if (value == null) {
                return null;
            }
            return Status.valueOf(value);
        } catch (Throwable t) {
            return null;
        }
    }


    /**
     * Same rules as getStatus, applied to the SafetyNet status key.
     */
    public static Status getSafetyNetStatus() {
        try {
            String value = MDMWrapper.getInstance().getDB().getString(Constants.Keys.SafetyNetAttestation.toString(), null);
            if (value == null) {
                return null;
            }
            return Status.valueOf(value);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the raw verdict JSON text saved by saveAttestationResult, or null when absent or
     * when reading fails.
     */
    public static String getLastResult()
    {
        try {
            return MDMWrapper.getInstance().getDB().getString(Constants.Keys.KnoxAttestationResult.toString(), null);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getLastSafetyNetResult()
    {
        try {
            return MDMWrapper.getInstance().getDB().getString(Constants.Keys.SafetyNetAttestationResult.toString(), null);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getLastSafetyNetStatement()
    {
        try {
            return MDMWrapper.getInstance().getDB().getString(Constants.Keys.SafetyNetAttestationStatement.toString(), null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static ThreadSafeEncryptedNoSQLStorage DBB() {
        return MDMWrapper.getInstance().getDB();
    }

    /**
     * Removes the SafetyNet status, result and statement together so no stale part is reported
     * later.
     */
    public static void clearSafetyNet()
    {
        DBB().remove(Constants.Keys.SafetyNetAttestation.toString());
        DBB().remove(Constants.Keys.SafetyNetAttestationResult.toString());
        DBB().remove(Constants.Keys.SafetyNetAttestationStatement.toString());
    }

    /**
     * Status and info are added only when a SafetyNet status is stored, but the statement is added
     * on its own whenever one exists; each parameter sits in its own try so one failure skips just
     * that parameter.
     */
    public static void gatherParameters(HTTPURLParameter m, Context context) {
        AppLog.d(TAG, "gatherParameters[BEGIN]");

        Status safetyNetStatus = getSafetyNetStatus();
        if (safetyNetStatus != null) {
            try {
                m.addParameter("safetynet_attestation_status", safetyNetStatus.name());
            } catch (UnsupportedEncodingException e) {
                AppLog.w(TAG, e.getMessage(), e);
            }

            try {
                String info = getLastSafetyNetResult();
                if (info != null)
                {
                    m.addParameter("safetynet_attestation_info", info);
                }
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage(), t);
            }
        }

        try {
            String info = getLastSafetyNetStatement();
            if (info != null)
            {
                m.addParameter("safetynet_attestation_statement", info);
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage(), t);
        }
    }

    /**
     * done reports success as soon as attestation has been started; the real outcome arrives later
     * through the stored Status. phoneInLasttimestamp is compared with the current time to decide
     * whether the given nonce is still usable.
     */
    public static void start(
            final CallSecurityPolicy done,
            final String nonce,
            String auk,
            final String atsId,
            long phoneInLasttimestamp) {
        // An empty key is replaced by a fixed literal, which is then sent both to Knox and as the
        // bearer token on verdict requests.
        if (StringHelper.isEmpty(auk)) {
            auk = "YOUR_KNOX_AUK";
        }

        // Storing KnoxUnsupported lets the outcome be read back later through getStatus, beside
        // the failure reported through done.
        if (!isSupported()) {
            done.setFailure(Call.ErrorTag.NoSuchMethodError);
            saveAttestation(Status.KnoxUnsupported);
            return;
        }

        String _nonce = nonce;
        try {
            long currentTimestamp = System.currentTimeMillis();
            // The absolute value also catches a device clock behind the stored time: a difference
            // of 200000 or -200000 ms both exceed 180000 ms (three minutes) and trigger a refresh.
            long timestampDiff = currentTimestamp - phoneInLasttimestamp;
            AppLog.w(TAG, "delta T:" + timestampDiff);

            // the nonce is too old: request a fresh one from the server
            if (Math.abs(timestampDiff) > 180000L) {
                JSONObject m = new JSONObject();
                m.put("action", "getNonce");
                m.put("requestId", atsId);
                m.put("attemptedAt", AntiDozeHelper.getLastConnectionAttemptTime());
                // The nonce request carries the request id and the last connection attempt time;
                // if posting or reading the reply throws, the catch below keeps the caller's
                // nonce.
                JSONObject r = WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), m.toString());
                AppLog.w(TAG, "response:" + r);

                _nonce = JS.s(r, "response");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            AppLog.e(TAG, "error in the response:" + ex.getMessage(), ex);
        }

        // Second support check through done's context; failing here reports to done without
        // storing any status.
        final EnhancedAttestationPolicy attestationPolicy = EnterpriseKnoxManager.getInstance(done.getContext()).getEnhancedAttestationPolicy();
        if (!attestationPolicy.isSupported()) {
            done.setFailure(Call.ErrorTag.NoSuchMethodError);
            return;
        }
        // Stored before starting, so a status read while Knox is still working shows the request
        // as pending.
        saveAttestation(Status.Requested);

        // Final copies are needed for the anonymous callback because auk and _nonce are reassigned
        // above.
        final String finalNonce = _nonce;
        final String finalAUK = auk;

        attestationPolicy.startAttestation(auk,
                finalNonce, new EnhancedAttestationPolicyCallback() {

                    public void onAttestationFinished(EnhancedAttestationResult attestationResult) {
                        saveAttestation(Status.Requested);
                        // Fetch outcome code: 0 when the last attempt got 200 or 201, 1 when it
                        // got any other code, 2 when an exception ended the fetch.
                        int error = 0;

                        try {
                            AppLog.w(TAG, "Attestation respone raw data:" + attestationResult.getResponseRawData());
                            AppLog.w(TAG, "Attestation unique id:" + attestationResult.getUniqueId());
                            AppLog.w(TAG, "Attestation error:" + attestationResult.getError());
                            AppLog.w(TAG, "Attestation reason:" + attestationResult.getReason());
                            AppLog.w(TAG, "Attestation url:" + attestationResult.getUrl());
                            AppLog.w(TAG, "Attestation server response id: " + attestationResult.getServerResponseId());

                            JSONObject response = null;
                            boolean success = false;
                            // Only a 200 or 201 stops early: codes 500, 500, 200 end with error 0,
                            // three 404 replies end with error 1, and an exception on any attempt
                            // leaves the loop through the outer catch with error 2, skipping the
                            // remaining tries.
                            for (int i = 0; i < 3; ++i) {
                                // The verdict is looked up by the unique id Knox returned for this
                                // attestation.
                                String link = "https://attest.samsungknox.com/v3/attestations/" + attestationResult.getUniqueId();
                                URL url = new URL(link);

                                // 1) create connection with get parameters
                                HttpsURLConnection htc = (HttpsURLConnection) url.openConnection();
                                BufferedReader in = null;
                                try {
                                htc.setRequestMethod("GET");
                                htc.setRequestProperty("Content-Type", "application/json");
                                htc.setRequestProperty("cache-control", "no-cache");
                                // The request id ties the verdict lookup to the server's request,
                                // and the AUK authorizes it as a bearer token.
                                htc.setRequestProperty("Ats-Request-Id", atsId);
                                htc.setRequestProperty("Authorization", "Bearer " + finalAUK);
                                htc.setUseCaches(false);
                                htc.setAllowUserInteraction(false);
                                // Each attempt waits at most 20 seconds to connect and 20 seconds
                                // per read.
                                htc.setConnectTimeout(20000);
                                htc.setReadTimeout(20000);

                                // 2) connect and get response
                                htc.connect();
                                int responseCode = htc.getResponseCode();
                                AppLog.w(TAG, "response code:" + responseCode);

                                if (responseCode == 200 || responseCode == 201) {
                                    in = new BufferedReader(new InputStreamReader(htc.getInputStream()));
                                    String inputLine;
                                    StringBuilder builder = new StringBuilder();
                                    while ((inputLine = in.readLine()) != null) {
                                        builder.append(inputLine).append("\n");
                                    }

                                    in.close();
                                    // A body that is not a JSON object throws here and is reported
                                    // as error 2; the result is stored only after parsing
                                    // succeeds.
                                    response = new JSONObject(builder.toString());
                                    AppLog.w(TAG, "response:" + response.toString());
                                    saveAttestationResult(response.toString());
                                    success = true;
                                    error = 0;
                                } else {
                                    error = 1;
                                }
                                } finally {
                                    if (in != null) {
                                        try {
                                            in.close();
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    htc.disconnect();
                                }

                                if (success) {
                                    break;
                                }
                            }
                        } catch (Throwable ex) {
                            AppLog.w(TAG, "error " + ex.getMessage(), ex);
                            WarningHelper.forTheRecord(ex);
                            error = 2;
                        }

                        // Success needs both Knox's own error code and the fetch code to be 0; the
                        // nonce comparison then only picks between Success and Error1, e.g. nonce
                        // "abc" with unique id "abc" stores Success.
                        if (attestationResult.getError() == 0 &&
                                error == 0) {
                            AppLog.i(TAG, "attest: onSuccess");
                            if (finalNonce.equals(attestationResult.getUniqueId())) {
                                saveAttestation(Status.Success);
                            } else {
                                saveAttestation(Status.Error1_AttestationSuccessfulInvalidNonce);
                            }
                        } else {
                            AppLog.i(TAG, "attest: onFailure => " +
                                    error + " " + attestationResult.getUniqueId() + " vs " + finalNonce);
                            // Fetch errors take priority over Knox's result; only when the fetch
                            // succeeded does the nonce comparison choose Error2 or Error3, e.g.
                            // Knox error 3 with matching id stores Error2.
                            if (error == 1) {
                                saveAttestation(Status.Error10_InvalidHttpResponseCode);
                            } else if (error == 2) {
                                saveAttestation(Status.Error9_InvalidHttpResponse);
                            } else if (finalNonce.equals(attestationResult.getUniqueId())) {
                                saveAttestation(Status.Error2_AttestationFailedMatchedNonce);
                            } else {
                                saveAttestation(Status.Error3_AttestationFailedInvalidNonce);
                            }
                        }

                        // Read back from the store so the posted value is exactly what was saved;
                        // null here means reading the store failed and nothing is posted.
                        Status status = getStatus();
                        if (status != null) {
                            // The post runs on its own thread so the callback does not wait on the
                            // network.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        final JSONObject payload = new JSONObject();
                                        JS.putS(payload, "action", "setAttestation");
                                        JSONObject data = new JSONObject();
                                        JS.putS(data, "attestation_status", status.name());
                                        // If no fetch in this run succeeded, this is whatever
                                        // result text is still stored, possibly none.
                                        JS.putS(data, "attestation_info", getLastResult());

                                        payload.put("attestationData", data);
                                        WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(), payload, WebServicesHelper.buildAuth());
                                        // The Knox keys are removed only after postRaw returns
                                        // without throwing, so after a failed post the status and
                                        // result stay stored.
                                        MDM.DB().remove(Constants.Keys.KnoxAttestation.toString());
                                        MDM.DB().remove(Constants.Keys.KnoxAttestationResult.toString());
                                    } catch (Throwable t) {
                                        AppLog.e(TAG, t.getMessage(), t);
                                    }
                                }
                            }).start();
                        } // status
                    }

                });
        done.setSuccess(null);
    }


    /**
     * Overwrites any earlier verdict, so only the latest successful fetch is kept.
     */
    private static void saveAttestationResult(String json) {
        MDMWrapper.getInstance().getDB().setString(Constants.Keys.KnoxAttestationResult.toString(), json);
    }

    private static void saveAttestation(Status status) {
        MDMWrapper.getInstance().getDB().setString(Constants.Keys.KnoxAttestation.toString(), status.name());
    }

    /**
     * Requires exactly three dot-separated parts, e.g. "a.b.c"; only the middle part is
     * base64url-decoded, turned into text with the platform default charset and parsed, and any
     * other shape or a null input returns null.
     */
    public static SafetyNetResponse parseJsonWebSignature(String jwsResult) {
        if (jwsResult == null) {
            return null;
        }
        final String[] jwtParts = jwsResult.split("\\.");
        if (jwtParts.length == 3) {
            String payloadJsonStr = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE));
            return SafetyNetResponse.parse(payloadJsonStr);
        }
        return null;
    }

    /**
     * @param nonce           a nonce used for the SafetyNet check
     * @param response        the SafetyNetResponse
     * @param apk_pkg_name    apk package name of the app.
     * @param clientTimeMS    timestamp in ms indicating at what time the request was made
     * @param local_signature expected SHA-256 certificate digests
     * @return true if the payload is valid
     */
    public static boolean validateSafetyNetResponsePayload(final String nonce,
                                                           final SafetyNetResponse response,
                                                           final String apk_pkg_name,
                                                           final long clientTimeMS,
                                                           List<String>
                                                                   local_signature) {
        // Checks run in order nonce, package name, timestamp, certificate digests; the first
        // failing check logs and returns false, so later checks are skipped.
        if (response == null) {
            Log.e(TAG, "SafetyNetResponse is null.");
            return false;
        }

        // The expected value is the Base64 encoding of the nonce's default-charset bytes, e.g.
        // "abc" gives "YWJj"; trim drops only the trailing newline that DEFAULT mode appends.
        // nonce must not be null.
        final String Snonce = Base64.encodeToString(nonce.getBytes(), Base64.DEFAULT).trim();
        if (!Snonce.equals(response.getNonce())) {
            Log.e(TAG, "invalid nonce, expected = \"" + Snonce + "\"");
            Log.e(TAG, "invalid nonce, response   = \"" + response.getNonce() + "\"");
            return false;
        }
        // Compared ignoring case; apk_pkg_name must not be null.
        if (!apk_pkg_name.equalsIgnoreCase(response.getApkPackageName())) {
            Log.e(TAG, "invalid packageName, expected = \"" + apk_pkg_name + "\"");
            Log.e(TAG, "invalid packageName, response = \"" + response.getApkPackageName() + "\"");
            return false;
        }
        // Only a response stamped too far ahead fails: client 1000 and response 130000 give
        // 129000, above 120000, so false, while a response earlier than the client time gives a
        // negative difference and passes.
        long time_diff = response.getTimestampMs() - clientTimeMS;
        if (time_diff > MAX_TIMESTAMP_DURATION) {
            Log.e(TAG, "Duration calculated from the timestamp of response \"" + time_diff + " \" exceeds permitted duration of \"" + MAX_TIMESTAMP_DURATION + "\"");
            return false;
        }

        // Digests must match in count, order and value, so ["x","y"] against ["y","x"] fails.
        if (!Arrays.equals(local_signature.toArray(), response.getApkCertificateDigestSha256())) {
            Log.e(TAG, "invalid apkCertificateDigest, local/expected = " + Collections.singletonList(local_signature));
            Log.e(TAG, "invalid apkCertificateDigest, response = " + Arrays.asList(response.getApkCertificateDigestSha256()));
            return false;
        }
        return true;
    }

    /**
     * Wipes all three families of stored attestation data, SafetyNet, Play Integrity and Knox, so
     * every getter in this class then returns null until new results are saved.
     */
    public static void clear() {
        DBB().remove(Constants.Keys.SafetyNetAttestation.toString());
        DBB().remove(Constants.Keys.SafetyNetAttestationResult.toString());
        DBB().remove(Constants.Keys.SafetyNetAttestationStatement.toString());

        MDM.DB().remove(Constants.Keys.PlayIntegrityAttestation.toString());
        MDM.DB().remove(Constants.Keys.PlayIntegrityAttestationResult.toString());
        MDM.DB().remove(Constants.Keys.PlayIntegrityAttestationStatement.toString());

        MDM.DB().remove(Constants.Keys.KnoxAttestation.toString());
        MDM.DB().remove(Constants.Keys.KnoxAttestationResult.toString());
    }
}
