package com.norvivel.mdm.android.client.thirdparty.afw;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    private static final String TAG = Constants.TAG_PREFFIX + "AFWU";

    /**
     * SHA-256 of each signing certificate of the package, Base64 without line breaks, the form an
     * attestation payload lists them in. Empty when the package cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static List<String> calcApkCertificateDigests(Context context, String packageName) {
        List<String> digests = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures != null) {
                for (Signature signature : signatures) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                    digests.add(Base64.encodeToString(digest, Base64.NO_WRAP));
                }
            }
        } catch (Exception e) {
            AppLog.w(TAG, "cannot read certificates of " + packageName, e);
        }
        return digests;
    }
}
