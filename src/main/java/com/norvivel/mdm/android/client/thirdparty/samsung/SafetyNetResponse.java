package com.norvivel.mdm.android.client.thirdparty.samsung;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload (middle part) of a SafetyNet attestation JWS: nonce (Base64), timestampMs,
 * apkPackageName, apkDigestSha256, apkCertificateDigestSha256 (array), ctsProfileMatch,
 * basicIntegrity, advice and evaluationType.
 */
public class SafetyNetResponse {

    private final JSONObject json;
    private final String[] apkCertificateDigestSha256;

    private SafetyNetResponse(JSONObject json) {
        this.json = json;
        JSONArray digests = json.optJSONArray("apkCertificateDigestSha256");
        apkCertificateDigestSha256 = new String[digests == null ? 0 : digests.length()];
        for (int i = 0; i < apkCertificateDigestSha256.length; i++) {
            apkCertificateDigestSha256[i] = digests.optString(i);
        }
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static SafetyNetResponse parse(String jsonPayload) {
        try {
            return new SafetyNetResponse(new JSONObject(jsonPayload));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String getNonce() {
        return json.optString("nonce", null);
    }

    public long getTimestampMs() {
        return json.optLong("timestampMs");
    }

    public String getApkPackageName() {
        return json.optString("apkPackageName", null);
    }

    public String[] getApkCertificateDigestSha256() {
        return apkCertificateDigestSha256;
    }

    public boolean isCtsProfileMatch() {
        return json.optBoolean("ctsProfileMatch");
    }

    public boolean isBasicIntegrity() {
        return json.optBoolean("basicIntegrity");
    }

    public String getAdvice() {
        return json.optString("advice", null);
    }

    public String getEvaluationType() {
        return json.optString("evaluationType", null);
    }

    /**
     * A copy of the whole payload, which the caller may trim.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
