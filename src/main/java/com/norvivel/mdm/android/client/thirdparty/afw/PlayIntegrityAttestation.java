/*
 * Runs a Play Integrity token request and reports its outcome to the mobile service endpoint. run
 * clears the stored attestation keys, marks the status Requested and fires the request. The
 * success or failure listener later writes the token or an error text plus a status. It then posts
 * them on a new thread and removes the keys once the post returns. gatherParameters reads the same
 * keys, so while a result is pending or its post failed, it is still attached to outgoing query
 * strings.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.samsung.AttestationHelper;
import com.norvivel.mdm.android.client.ui.JS;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class PlayIntegrityAttestation {
    public static final String PLAY_INTEGRITY = "playIntegrity";

    private static final String TAG = Constants.TAG_PREFFIX + "PIA";

    /**
     * Returns the same functions object on every path. setSuccess is called as soon as the request
     * is issued, before any token arrives, so the real outcome is visible only through the stored
     * keys.
     */
    public static Call run(final CallBasicFunctions functions) {
        Log.w(TAG, "start attestation [BEGIN]");
        try {
            // Old results are cleared first so a stale token or status cannot be sent alongside
            // the new request.
            functions.DBB().remove(Constants.Keys.PlayIntegrityAttestation.toString());
            functions.DBB().remove(Constants.Keys.PlayIntegrityAttestationResult.toString());
            functions.DBB().remove(Constants.Keys.PlayIntegrityAttestationResult.toString());
            functions.DBB().remove(Constants.Keys.PlayIntegrityAttestationStatement.toString());
            // Requested stays stored until a listener overwrites it, and getPlayIntegrityStatus
            // reports it in the meantime.
            functions.DBB().setString(Constants.Keys.PlayIntegrityAttestation.toString(),
                    AttestationHelper.Status.Requested.name());

            String nonce = functions.getS("nonce");
            // The nonce bytes, in the platform default charset, are encoded as URL-safe Base64
            // without padding or line breaks. A null nonce throws here and ends in the BadRequest
            // branch below.
            final String encodedNonce = Base64.encodeToString(nonce.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            IntegrityManager integrityManager = IntegrityManagerFactory.create(functions.getContext());
            Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
                    IntegrityTokenRequest.builder().setNonce(encodedNonce).build());
            // The listeners are attached after the request starts; a Task still delivers a result
            // that has already completed.
            integrityTokenResponse.addOnFailureListener(e -> {
                onError(e, functions);
            });
            integrityTokenResponse.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                @Override
                public void onSuccess(IntegrityTokenResponse integrityTokenResponse) {
                    final String token = integrityTokenResponse.token();
                    // Token and Success status are stored before the upload, so they survive if
                    // the post fails.
                    functions.DBB().setString(
                            Constants.Keys.PlayIntegrityAttestationResult.toString(),
                            token);
                    functions.DBB().setString(Constants.Keys.PlayIntegrityAttestation.toString(),
                            AttestationHelper.Status.Success.name());

                    // The upload runs on its own thread so the network post stays off the
                    // listener's thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject response = new JSONObject();
                                JS.putS(response, "action", "setAttestation");
                                JSONObject attestationData = new JSONObject();
                                JS.putS(attestationData,
                                        "play_integrity_attestation_status",
                                        AttestationHelper.Status.Success.name());
                                JS.putS(attestationData,
                                        "play_integrity_attestation_info",
                                        token);

                                response.put("attestationData", attestationData);

                                WebServicesHelper.postRaw(
                                        WebServicesHelper.getMobileServiceEndPoint(), response,
                                        WebServicesHelper.buildAuth());

                                // Keys are removed only when postRaw returns without throwing. On
                                // an exception they stay for gatherParameters to pick up.
                                MDM.DB().remove(Constants.Keys.PlayIntegrityAttestationResult.toString());
                                MDM.DB().remove(Constants.Keys.PlayIntegrityAttestation.toString());
                            } catch (Throwable ex) {
                                AppLog.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    });
                    thread.start();
                }
            });
            functions.setSuccess(null);
        } catch (Throwable ex) {
            // Any synchronous failure is logged and reported as BadRequest with its message. The
            // END log is still written by the finally block.
            try {
                Log.e(TAG, "start attestation [ERROR] " + ex.getMessage(), ex);
                functions.setFailure(Call.ErrorTag.BadRequest, ex.getMessage());
            } finally {
                Log.w(TAG, "start attestation [END]");
            }
            return functions;
        }
        Log.w(TAG, "start attestation [END]");
        return functions;

    }

    /**
     * Builds a readable message, stores it with the generic error status and posts both the same
     * way as the success path. When getMessage is empty, the text becomes the localized message,
     * the class name and the cause message joined by underscores. Example: an IOException whose
     * messages are empty and that has no cause gives "_java.io.IOException_". Failures while
     * building the text are ignored.
     */
    private static void onError(Throwable e, CallBasicFunctions functions) {
        String message = e.getMessage();

        try {
            if (StringHelper.isEmpty(message)) {
                message = e.getLocalizedMessage() + "_" + e.getClass().getName() + "_";
                Throwable cause = e.getCause();
                if (cause != null) {
                    message = message + cause.getMessage();
                }
            }
        } catch (Throwable ex) {

        }
        AppLog.w(TAG, "PlayIntegrity onFailure:" + message, e);
        final String finalMsg = message;
        functions.DBB().setString(Constants.Keys.PlayIntegrityAttestationResult.toString(),
                finalMsg);
        functions.DBB().setString(Constants.Keys.PlayIntegrityAttestation.toString(),
                AttestationHelper.Status.Error7_PlayIntegrityGeneric.name());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject();
                    JS.putS(response, "action", "setAttestation");
                    JSONObject attestationData = new JSONObject();
                    JS.putS(attestationData,
                            "play_integrity_attestation_status",
                            AttestationHelper.Status.Error7_PlayIntegrityGeneric.name());
                    JS.putS(attestationData, "play_integrity_attestation_info", finalMsg);
                    response.put("attestationData", attestationData);
                    WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(),
                            response,
                            WebServicesHelper.buildAuth());

                    // As in run, the keys are cleared only after a post that did not throw.
                    MDM.DB().remove(Constants.Keys.PlayIntegrityAttestationResult.toString());
                    MDM.DB().remove(Constants.Keys.PlayIntegrityAttestation.toString());

                } catch (Throwable ex) {
                    AppLog.e(TAG, ex.getMessage(), ex);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the stored token or error text, or null when it is absent or reading the store
     * fails.
     */
    public static String getLastResult() {
        try {
            return MDMWrapper
                    .getInstance()
                    .getDB()
                    .getString(
                            Constants.Keys.PlayIntegrityAttestationResult.toString(),
                            null);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Adds nothing when no status is stored. Otherwise the status and then the stored result are
     * added in separate try blocks, so a failure adding one does not stop the other. A null result
     * is skipped.
     */
    public static void gatherParameters(
            HTTPURLParameter qs,
            Context context
    ) {
        AttestationHelper.Status status = PlayIntegrityAttestation
                .getPlayIntegrityStatus();

        if (status == null) {
            return;
        }

        try {
            qs.addParameter("play_integrity_attestation_status", status.name());
        } catch (UnsupportedEncodingException ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
        }

        try {
            String token = getLastResult();
            if (token != null)
                qs.addParameter("play_integrity_attestation_info", token);
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
        }
    }

    public static AttestationHelper.Status getPlayIntegrityStatus() {
        try {
            String statusAsString = MDMWrapper
                    .getInstance().getDB().getString(Constants.Keys.PlayIntegrityAttestation.toString(), null);
            if (statusAsString == null)
                return null;

            // An unknown name makes valueOf throw, and the catch turns that into null, the same as
            // a missing key.
            return AttestationHelper.Status.valueOf(statusAsString);

        } catch (Throwable ex) {
            return null;
        }
    }

}
