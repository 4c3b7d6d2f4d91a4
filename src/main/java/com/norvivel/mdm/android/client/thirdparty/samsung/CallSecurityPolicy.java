/*
 * Runs one security command from a remote payload: execute picks a branch by function name and
 * drives a SecurityPolicy, which starts as SecurityPolicy.singleton() and may be swapped for a
 * Knox-backed policy by getSecurityPolicy. That swap also sets applyToContainer, which the
 * certificate removal and install paths read later, so the policy must be resolved before
 * dispatch. Results are reported through mustBeTrue, setSuccess, setFailure and payload error
 * codes, and an exception escaping any branch becomes an Exception failure. Installing a
 * certificate file runs in phases: read the file's bytes, delete the file, install through
 * KnoxCompatibilityLayer, then record the parsed certificate with UserCertificateHelper.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.helpers.Android10Helper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.scep.ScepClient;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.afw.CertificateUtil;
import com.norvivel.mdm.android.client.thirdparty.afw.UserCertificateHelper;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallSecurityPolicy extends Call {
    private static final String TAG = Constants.TAG_PREFFIX + "Security";
    /**
     * Starts false on every new call and is set true only in getSecurityPolicy when the Knox
     * policy is chosen.
     */
    private boolean applyToContainer;

    public CallSecurityPolicy(Payload payload, JSONObject json, String function, JSONObject parameters) {
        super(payload, json, function, parameters);
    }

    public Call execute() {
        try
        {
            SecurityPolicy securityPolicy = SecurityPolicy.singleton();
            // The cast requires a SafePayload; any other payload type throws ClassCastException
            // here, which the outer catch turns into a failure.
            securityPolicy = getSecurityPolicy(securityPolicy, (SafePayload) getPayload());
            if (is("clearInstalledCertificates"))
            {
                mustBeTrue(securityPolicy.clearInstalledCertificates());
            }
            else if (is("unlockKeyStorage"))
            {
                SecurityHelper.unlockKey(this, securityPolicy);
            }
            else if (is("setRestriction"))
            {
                // Goes straight to the Knox profile policy and does not use the securityPolicy
                // resolved above.
                mustBeTrue(EnterpriseDeviceManager.getInstance(getContext()).getProfilePolicy().setRestriction(getS("property"), getB("enabled")));
            }
            else if (is("installCertificatesFromSdCard"))
            {
                securityPolicy.installCertificatesFromSdCard();
            }
            else if (is("powerOffDevice"))
            {
                // Only records a flag for the wrapper; nothing is powered off inside this call.
                MDMWrapper.setFlag("POWER_OFF_FLAG", getContext());
            }
            else if (is("startAttestation"))
            {
                // The L suffix keeps the multiplication in long arithmetic, so a nonceCreationTime
                // of 1,700,000,000 gives 1,700,000,000,000 without int overflow.
                AttestationHelper.start(this,
                                        getS("nonce"),
                                        getS("AUK"),
                                        getS("AtsId"),
                                        getL("nonceCreationTime") * 1000L);
                // Leaves without calling setSuccess or setFailure, unlike the synchronous
                // branches.
                return this;    // it will be asynchronous !!!
            }
            else if (is("actionStartEncryption"))
            {
                Intent intent = new Intent("android.app.action.START_ENCRYPTION");
                // 268435456 is 0x10000000, Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires
                // when starting an activity from a non-activity context.
                intent.addFlags(268435456);
                getPayload().getContext().startActivity(intent);
            }
            else if (is("setExternalStorageEncryption"))
            {
                securityPolicy.setExternalStorageEncryption(getB("isEncrypt"));
            }
            else if (is("installCertificate"))
            {
                byte[] certificateData = loadFile();
                // loadFile has already set the InvalidFile failure and error code, so there is
                // nothing more to report.
                if (certificateData == null)
                {
                    return this;
                }
                // The source file is removed before installing, so it is gone even if the install
                // below fails.
                deleteFile();
                installCertificate(securityPolicy, certificateData, Android10Helper.addLocalPath(getS("filePath"), false));
            }
            else if (is("setRequireDeviceEncryption"))
            {
                securityPolicy.setRequireDeviceEncryption(new ComponentName(getContext(), MDMDeviceAdminReceiver.class), getB("isEncrypt"));
                // These encryption setters give no result to check, so success is reported
                // unconditionally; all encryption branches are kept off the Knox policy by
                // isKnoxFunctionAvailable.
                setSuccess(null);
            }
            else if (is("setRequireStorageCardEncryption"))
            {
                securityPolicy.setRequireStorageCardEncryption(new ComponentName(getContext(), MDMDeviceAdminReceiver.class), getB("value"));
                setSuccess(null);
            }
            else if (is("setInternalStorageEncryption"))
            {
                securityPolicy.setInternalStorageEncryption(getB("isEncrypt"));
                setSuccess(null);
            }
            else if (is("unlockCredentialStorage"))
            {
                mustBeTrue(securityPolicy.unlockCredentialStorage(getS("password")));
            }
            else if (is("resetCredentialStorage"))
            {
                mustBeTrue(securityPolicy.resetCredentialStorage());
            }
            else if (is("removeCertificate"))
            {
                // When the Knox policy was chosen, removal goes through the container helper and
                // the type parameter is ignored.
                if (isApplyToContainer())
                {
                    mustBeTrue(KnoxCertificateHelper.removeCertificate(this, getS("key"), securityPolicy));
                }
                else
                {
                    // A type of "CACERT_" or ".crt", in any case, selects the CA store; every
                    // other value, for example "USRCERT_" or ".p12", falls through to the user
                    // store.
                    if (getS("type").equalsIgnoreCase("CACERT_") || getS("type").equalsIgnoreCase(".crt"))
                    {
                        mustBeTrue(securityPolicy.removeCertificate(getS("key"), "CACERT_"));
                    }
                    else
                    {
                        mustBeTrue(securityPolicy.removeCertificate(getS("key"), "USRCERT_"));
                    }
                }
            }
            else if (is("removeAccountsByType"))
            {
                mustBeTrue(securityPolicy.removeAccountsByType(getS("type")));
            }
            else if (is("wipeDevice")) {
                wipe(securityPolicy);
            }
            else if (is("addPackagesToCertificateWhiteList")) {
                addPackages(securityPolicy);
            }
            else if (is("removePackagesFromCertificateWhiteList")) {
                removePackages(securityPolicy);
            }
            else if (is("getPackagesFromCertificateWhiteList")) {
                // Only a non-null list counts as success; a null list leaves the call with neither
                // success nor failure set.
                if (securityPolicy.getPackagesFromCertificateWhiteList() != null)
                {
                    setSuccess(null);
                }
            }
            else if (is("enrollUserCertificate")){
                try{

                    // The enrolled bytes are installed under the fixed name "scepCertificate.p12";
                    // enrollment errors get their own unspecified error code instead of reaching
                    // the outer catch.
                    byte[] certificate = ScepClient.enrollCerificate(getParameters());
                    installCertificate(securityPolicy, certificate, "scepCertificate.p12");

                }
                catch (Exception e){
                    getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
                    setFailure(ErrorTag.Exception, e.toString());
                }
            }
            else
            {
                // Any function name not matched above ends here as an unsupported operation.
                getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
                setFailure(ErrorTag.UnknownFunction);
            }
            ;
        }
        catch (Exception e)
        {
            setFailure(ErrorTag.Exception, e.toString());
        }
        return this;
    }

    private void removePackages(SecurityPolicy securityPolicy) {
        // Names are not trimmed, so "a, b" yields "a" and " b"; trailing empty entries are dropped
        // by split, so "a,b," yields two names.
        String[] split = getS("packageList").split(",");
        if (split.length > 0)
        {
            List<AppIdentity> identities = new ArrayList<AppIdentity>();
            for (String packageName : split)
            {
                identities.add(new AppIdentity(packageName, null));
            }
            mustBeTrue(securityPolicy.removePackagesFromCertificateWhiteList(identities));
        }
    }

    private void addPackages(SecurityPolicy securityPolicy) {
        // Parsed the same way as in removePackages; each name becomes an AppIdentity with a null
        // second argument.
        String[] split = getS("packageList").split(",");
        if (split.length > 0)
        {
            List<AppIdentity> identities = new ArrayList<AppIdentity>();
            for (String packageName : split)
            {
                identities.add(new AppIdentity(packageName, null));
            }
            mustBeTrue(securityPolicy.addPackagesToCertificateWhiteList(identities));
        }
    }

    /**
     * The wipe mode is a bit combination: internal only gives 1, external only gives 2, both give
     * 3 (1 | 2), and neither is rejected as invalid parameters without wiping.
     */
    private void wipe(SecurityPolicy securityPolicy)  {
        boolean internalMemory = getB("internalMemory");
        boolean externalMemory = getB("externalMemory");
        if ((internalMemory) && (externalMemory))
        {
            mustBeTrue(securityPolicy.wipeDevice(3));
        }
        else
        {
            if (internalMemory)
            {
                mustBeTrue(securityPolicy.wipeDevice(1));
            }
            else
            {
                if (externalMemory)
                {
                    mustBeTrue(securityPolicy.wipeDevice(2));
                }
                else
                {
                    getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
                    setFailure(ErrorTag.InvalidParameters);
                }
            }
        }
    }

    private SecurityPolicy getSecurityPolicy(SecurityPolicy securityPolicy, SafePayload payload) {
        // Knox is used only when the payload's transparency settings ask for it and the function
        // is not one of the encryption commands listed in isKnoxFunctionAvailable.
        if ((payload.getTransparency().isUseKnox(this)) && (isKnoxFunctionAvailable(function)))
        {
            AppLog.i(TAG, "KNOX function available -> using KNOX security policy");
            securityPolicy = KnoxCompatibilityLayer.getSecurityPolicy(securityPolicy, getContext());
            setApplyToContainer(true);
        }
        return securityPolicy;
    }

    /**
     * Reads the whole file at filePath, after Android10Helper path adjustment, into one array
     * sized from its length; on any error it records a failure and returns null, which execute
     * uses to stop the install.
     */
    private byte[] loadFile() {
        RandomAccessFile in = null;
        try
        {
            in = new RandomAccessFile(Android10Helper.addLocalPath(getS("filePath"), false), "r");
            byte[] cBytes = new byte[(int)in.length()];
            in.read(cBytes);
            in.close();
            return cBytes;
        }
        catch (Exception e)
        {
            setFailure(ErrorTag.InvalidFile);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT);
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ex) {}
        }
        finally
        {
            // Runs after both the normal return and the error path, so the file is closed in
            // either case; closing an already closed RandomAccessFile has no effect.
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ex) {}
        }
        return null;
    }

    /**
     * Fallback install path, reached only when the first attempt throws something other than
     * SecurityException; it passes true where installCertificate passes false in the same argument
     * position.
     */
    private void installCertificateForSAFE3(SecurityPolicy securityPolicy, byte[] cBytes, String fileName) {
        try
        {
            mustBeTrue(KnoxCompatibilityLayer.installCertificateUsingSAFE(this, securityPolicy, getS("type"), cBytes, getS("name"), getS("password"), true, fileName, isApplyToContainer()));
        }
        catch (SecurityException e)
        {
            setFailure(ErrorTag.SecurityException, e.toString());
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
    }

    /**
     * The install result decides success through mustBeTrue; the bookkeeping done on success (temp
     * file, PKCS#12 parse, UserCertificateHelper entry keyed by alias with the certificate
     * thumbprint) only logs its own errors and never changes the reported result.
     */
    private void installCertificate(SecurityPolicy securityPolicy, byte[] cBytes, String fileName) {
        AppLog.i(TAG, "Install certificate PHASE 3");
        try
        {
            boolean result = KnoxCompatibilityLayer.installCertificateUsingSAFE(this, securityPolicy, getS("type"), cBytes, getS("name"), getS("password"), false, fileName, isApplyToContainer());
            if (result)
            {
                try
                {
                    // The parser takes a content Uri, so the bytes are copied to a temporary file
                    // in the app's files directory and deleted once the entry is recorded.
                    File ftmp = new File(getContext().getFilesDir(), "cert.txt");
                    try (FileOutputStream out = new FileOutputStream(ftmp))
                    {
                        out.write(cBytes);
                    }
                    CertificateUtil.PKCS12ParseInfo certificateParse = CertificateUtil.parsePKCS12Certificate(getContext().getContentResolver(), Uri.fromFile(ftmp), getS("password"));

                    UserCertificateHelper.set(getS("alias"), UserCertificateHelper.userToJson(getS("name"), certificateParse.certificate, true, false), CertificateHelper.getThumbPrint(certificateParse.certificate));

                    ftmp.delete();
                }
                catch (Throwable t)
                {
                    AppLog.w(TAG, t.getMessage(), t);
                }

            }
            mustBeTrue(result);
        }
        catch (SecurityException e)
        {
            setFailure(ErrorTag.SecurityException, e.toString());
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        catch (Throwable t)
        {
            AppLog.w(TAG, "maybe no such a method: " + t.getMessage());
            installCertificateForSAFE3(securityPolicy, cBytes, fileName);
        }
    }

    /**
     * Failures while deleting are only printed and never affect the call's result.
     */
    private void deleteFile() {
        AppLog.i(TAG, "Install certificate PHASE 2");
        try
        {
            File file = new File(Android10Helper.addLocalPath(getS("filePath"), false));
            FileHelper.delete(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for the five encryption commands, matched case-insensitively, so they always
     * use the non-Knox policy; every other function name returns true.
     */
    private boolean isKnoxFunctionAvailable(String function)
    {
        String[] knoxUnavailableList = {"setRequireDeviceEncryption", "setRequireStorageCardEncryption", "setInternalStorageEncryption", "setExternalStorageEncryption", "actionStartEncryption"};

        for (int i = 0; i < knoxUnavailableList.length; i++) {
            if (knoxUnavailableList[i].equalsIgnoreCase(function)) {
                return false;
            }
        }
        return true;
    }

    public boolean isApplyToContainer()
    {
        return this.applyToContainer;
    }

    /**
     * Called from getSecurityPolicy after the Knox policy has been chosen.
     */
    public void setApplyToContainer(boolean applyToContainer)
    {
        this.applyToContainer = applyToContainer;
    }
}
