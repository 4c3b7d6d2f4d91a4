/*
 * Runs one Huawei device-control command, chosen by function name: reboot, launcher setting, GPS,
 * silent admin, root check, shutdown flag or certificate install. A certificate comes either from
 * the file named by filePath, which is read into memory and deleted before installation, or from a
 * SCEP enrollment. Both paths end in installCertificate, which picks the certificate type and key
 * store from the parameters and reports the manager's boolean through mustBeTrue. A function name
 * that matches no branch fails as unknown, with an operation-not-supported code.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;
import android.content.Context;

import com.huawei.android.app.admin.DeviceControlManager;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.filecommands.FileHelper;
import com.norvivel.mdm.android.client.helpers.Android10Helper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.scep.ScepClient;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;

public class CallDeviceControlManager extends Call
{
    public CallDeviceControlManager(Payload p, JSONObject json, String t, JSONObject params) {
        super(p,json, t, params);
    }

    /**
     * Static, so a reboot can be started with only a Context, outside any Call.
     */
    public static void reboot(Context context) {
        ComponentName cn = new ComponentName(context, MDMDeviceAdminReceiver.class);
        DeviceControlManager mcm = new DeviceControlManager();
        mcm.rebootDevice(cn);
    }

    @Override
    public Call execute()
    {
            ComponentName cn = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
            DeviceControlManager mcm = new DeviceControlManager();

            if (is("reboot")) {
                 mcm.rebootDevice(cn);
            } else if (is("setDefaultLauncher")) {
                 mcm.setDefaultLauncher(cn, getS("packageName"), getS("className"));
            } else if (is("clearDefaultLauncher")) {
                 mcm.clearDefaultLauncher(cn);
            } else if (is("startGPS")) {
                 // The enable parameter is passed straight to turnOnGPS.
                 mcm.turnOnGPS(cn, getB("enable"));
            } else if (is("setSilentActiveAdmin")) {
                mcm.setSilentActiveAdmin(cn);
            } else if (is("isRooted")) {
                boolean data = mcm.isRooted(cn);
                // The isRooted result goes to mustBeTrue, so the outcome follows whether the
                // manager reports the device as rooted.
                this.mustBeTrue(data);
            } else if (is("shutdownDevice")) {
                // Only sets POWER_OFF_FLAG through MDMWrapper; no shutdown call is made here.
                MDMWrapper.setFlag("POWER_OFF_FLAG", this.getContext());
                // continue as it's a normal function
            } else if (is("installCertificate")) {
                // When loadFile returns null it has already set the failure and error code, so
                // returning here keeps that result.
                byte[] data = loadFile();
                if (data == null) {
                    return this;
                }
                // The file is deleted before installation starts, so it is removed whether or not
                // the install succeeds.
                deleteFile(); // delete file and continue
                installCertificate(cn, mcm, data, Android10Helper.addLocalPath(getS("filePath"),false));
            } else if (is("enrollUserCertificate")) {
                try {
                    // The enrolled bytes are installed under the name scepCertificate.p12. With an
                    // empty type parameter, installCertificate therefore picks the PKCS12 branch.
                    byte[] data = ScepClient.enrollCerificate(getParameters());
                    installCertificate(cn, mcm, data, "scepCertificate.p12");
                } catch (Exception e) {
                    // Any enrollment or install exception here is reported as an unspecified
                    // error.
                    getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
                    this.setFailure(Call.ErrorTag.Exception, e.toString());
                }
            } else {
                getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
                this.setFailure(Call.ErrorTag.UnknownFunction);
            }
        return this;
    }

    /**
     * Key store selectors passed to installCertificateWithType. The default applies unless the
     * keystorage parameter says wifi.
     */
    @SuppressWarnings("unused")
    public static final int KEYSTORE_DEFAULT = 1;
    public static final int KEYSTORE_FOR_WIFI = 2;

    /**
     * type is a file name, and its extension is used only when the type parameter t is empty. The
     * type code comes from getI with the key PKCS12 or PEM_BASE64. A t of ".p12" gives PKCS12, and
     * "cert", ".crt" or "pem" gives PEM_BASE64. An empty t with "scepCertificate.p12" gives
     * PKCS12, and with any name not ending in .crt or .p12 gives PEM_BASE64. Any other t leaves
     * type1 at 0.
     */
    private void installCertificate(ComponentName cn, DeviceControlManager mcm, byte[] data, String type) {
        String t = getS("type");
        AppLog.i(TAG, "Install certificate");
        try {
            String certs_name = getS("name");
            String certs_pass = getS("password");
            int keystorage = KEYSTORE_DEFAULT;
            if (contains("keystorage")) {
                String ks = getS("keystorage");
                // Only the value wifi, in any letter case, selects the Wi-Fi key store. Any other
                // value, or a missing parameter, keeps the default.
                if (ks != null && ks.equalsIgnoreCase("wifi")) {
                    keystorage = KEYSTORE_FOR_WIFI;
                }
            }
            boolean b = false;
            try {
                int type1 = 0;
                if (t.equalsIgnoreCase(".p12")) {
                    type1 = getI("PKCS12");
                }
                if (t.equalsIgnoreCase("cert") || t.equalsIgnoreCase(".crt") || t.equalsIgnoreCase("pem")) {
                    type1 = getI("PEM_BASE64");
                }
                if (t.length() == 0) {
                    if (type.toLowerCase().endsWith(".crt")) {
                        type1 = getI("PEM_BASE64");
                    } else if (type.toLowerCase().endsWith(".p12")) {
                        type1 = getI("PKCS12");
                    } else {
                        type1 = getI("PEM_BASE64");
                    }
                }
                AppLog.d(TAG, "installCertificate " + type1 + ":" + certs_name);
                // name and password come from the call parameters, and the final true is passed
                // unchanged to the manager.
                b = mcm.installCertificateWithType(cn, type1, data, certs_name, certs_pass, keystorage, true);
            } catch (NoSuchMethodError nse) {
                // no such method on this device
                AppLog.w(TAG, "No such a metod");
            }
            // When installCertificateWithType is missing on the device, b stays false and this
            // records a failure.
            this.mustBeTrue(b);
        } catch (SecurityException e2) {
            // SecurityException maps to operation-not-supported. Any other Throwable only sets an
            // Exception failure and no error code.
            this.setFailure(Call.ErrorTag.SecurityException, e2.toString());
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        } catch (Throwable t2) {
            // java.lang.NoSuchMethodError and others
            AppLog.w(TAG, "maybe no such a method: " + t2.getMessage());
            this.setFailure(Call.ErrorTag.Exception, t2.toString());
        }
    }

    /**
     * Deletion errors are printed and ignored, so the install still goes ahead.
     */
    private void deleteFile() {
        AppLog.i(TAG, "Install certificate");
        try {
            FileHelper.delete(new File(Android10Helper.addLocalPath(getS("filePath"),false)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file at filePath, in one read call, into an array sized by the file's
     * length. On any exception it sets InvalidFile with an unable-to-find code and returns null.
     * The finally block closes the reader again and ignores any close error.
     */
    private byte[] loadFile() {
        RandomAccessFile fileReader = null;
        try {
             fileReader = new RandomAccessFile(Android10Helper.addLocalPath(getS("filePath"),false),"r");
             byte[] data = new byte[(int)fileReader.length()];
             fileReader.read(data);
             fileReader.close();
             return data;
        } catch (Exception e) {
                this.setFailure(Call.ErrorTag.InvalidFile);
                getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }
}
