/*
 * Runs one Huawei application-management command, chosen by its function name, and records the
 * outcome on the call and its payload. execute tests the function with is(). Install returns its
 * own result at once. Every other command runs a single branch that drives
 * DeviceApplicationManager or DevicePackageManager with parameters read through getS, getB,
 * getComaArray and getArray, then returns the call itself. Install and uninstall first try the
 * Huawei package manager. When it throws, they fall back to AppManager, and each fallback maps
 * every error type to an error tag and a payload error code.
 */
package com.norvivel.mdm.android.client.thirdparty.huawei;

import android.content.ComponentName;
import android.content.pm.PackageInfo;

import com.huawei.android.app.admin.DeviceApplicationManager;
import com.huawei.android.app.admin.DevicePackageManager;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDMClient;
import com.norvivel.mdm.android.client.base.UpdateHelper;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.AppManager;
import com.norvivel.mdm.android.client.base.tools.InstallWaitTimeoutException;
import com.norvivel.mdm.android.client.base.tools.InvalidPackageException;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.filecommands.DelayedInstallationHelper;
import com.norvivel.mdm.android.client.filecommands.InstallationPayload;
import com.norvivel.mdm.android.client.helpers.Android10Helper;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.ui.MainActionHelper;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallApplicationPolicy extends Call {
    public CallApplicationPolicy(Payload p, JSONObject json, String t, JSONObject params) {
        super(p,json,t,params);
    }

    @Override
    public Call execute() throws Exception {
        // The admin component built from MDMDeviceAdminReceiver is the first argument of every
        // Huawei manager call below.
        ComponentName cn = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceApplicationManager dam = new DeviceApplicationManager();
        DevicePackageManager packageManager = new DevicePackageManager();
        // The install and uninstall fallbacks both receive this fixed Device target.
        DelayedInstallationHelper.Target target = DelayedInstallationHelper.Target.Device;

        int cmd_id = getPayload().getFileCommandId();

        // Install returns manageInstall's result directly and never reaches the shared return at
        // the end.
        if (is("installApplication")) {
            return manageInstall(cn, cmd_id, packageManager, Android10Helper.addLocalPath(getS("apkFilePath"),false), target);
        }

        if (is("uninstallApplication")) {
            uninstallWithFallback(cn, packageManager, target);
        } else if (is("wipeApplicationData")) {
            packageManager.clearPackageData(cn, getS("packageName"));
        } else if (is("applyWhitelist")) {
            // Adds the packages from the applications parameter to the install whitelist.
            packageManager.addInstallPackageWhiteList(cn, getComaArray(getS("applications")));
        } else if (is("deleteWhitelist")) {
            // Reads the current whitelist and removes all of it. A null list means there is
            // nothing to remove, and success is set either way.
            List<String> whitelist = packageManager.getInstallPackageWhiteList(cn);
            if (whitelist != null) {
                packageManager.removeInstallPackageWhiteList(cn, new ArrayList<>(whitelist));
            }
            setSuccess(null);
        } else if (is("addPersistentApp")) {
            dam.addPersistentApp(cn, getComaArray(getS("packageNames")));
        } else if (is("removePersistentApp")) {
            dam.removePersistentApp(cn, getComaArray(getS("packageNames")));
        } else if (is("requestProtectedApps")) {
            // Stores the show flag as a policy, then forces a connection tagged with the
            // protected-apps source.
            PolicyHelper.setPolicy(Constants.PolicyType.RequestHuaweiProtectedApp, getB("show"));
            MainActionHelper.forceConnection(ApplicationContext.getContext(), PeriodicScheduler.Source.OnRequestProtectedApps);
        } else if (is("disableInstallSource")) {
            packageManager.disableInstallSource(cn, this.getArray(getS("packages")));
        } else if (is("applyMandatoryList")) {
            // Logs the count and each entry before passing the same list to
            // addDisallowedUninstallPackages.
            ArrayList<String> lst1 = getComaArray(getS("applications"));
            AppLog.i(TAG, "list of:" + lst1.size());
            for (String x : lst1) {
                AppLog.i(TAG, "adding this to package: [" + x + "]");
            }
            packageManager.addDisallowedUninstallPackages(cn, lst1);
            setSuccess(null);
        } else if (is("setEnableApplication")) {
            // Re-enabling removes this single package from the disallowed-running list.
            // setDisableApplication adds it, so the two branches undo each other.
            String packageName = getS("packageName");
            ArrayList<String> lst = new ArrayList<>();
            lst.add(packageName);
            dam.removeDisallowedRunningApp(cn, lst);
            setSuccess(null);
        } else if (is("deleteBlacklist")) {
            // Clears both the disallowed-running list and the install blacklist. Each list is
            // skipped when it is null or empty, and success is set whatever was found.
            List<String> lst = dam.getDisallowedRunningApp(cn);

            if (lst != null) {
                AppLog.d(TAG, "getDisallowedRunningApp:" + lst.size() + " items");
                if (lst.size() > 0) {
                    dam.removeDisallowedRunningApp(cn, lst);
                }
            } else {
                AppLog.d(TAG, "null getDisallowedRunningApp");
            }

            List<String> lst1 = dam.getInstallPackageBlackList(cn);

            if (lst1 != null) {
                AppLog.d(TAG, "getInstallPackageBlackList:" + lst1.size() + " items");
                if (lst1.size() > 0) {
                    dam.removeInstallPackageBlackList(cn, new ArrayList<>(lst1));
                }
            } else {
                AppLog.d(TAG, "null getInstallPackageBlackList");
            }

            setSuccess(null);
        } else if (is("setDisableApplication")) {
            String packageName = getS("packageName");
            ArrayList<String> lst = new ArrayList<>();
            lst.add(packageName);
            dam.addDisallowedRunningApp(cn, lst);
            setSuccess(null);
        } else if (is("applyBlacklist")) {
            // The boolean returned by the blacklist call is handed to mustBeTrue.
            boolean dr = dam.addInstallPackageBlackList(cn, getComaArray(getS("applications")));
            this.mustBeTrue(dr);
        } else if (is("addPersistentApp")) {
            dam.addPersistentApp(cn, this.getArray(getS("packages")));
        } else if (is("addDisallowedRunningApp")) {
            dam.addDisallowedRunningApp(cn, this.getArray(getS("packages")));
        } else if (is("addIgnoreFrequentRelaunchAppList")) {
            boolean ev = dam.addIgnoreFrequentRelaunchAppList(cn, getArray(getS("apps")));
            this.mustBeTrue(ev);
        } else {
            // Any function name that matches no branch is reported as unknown, with an
            // operation-not-supported code.
            this.setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }
        return this;
    }

    /**
     * Parses the APK at filename with getPackageArchiveInfo to learn its package name. A null
     * result, for example when the path does not hold a valid package, ends with BadRequest and no
     * install attempt. Otherwise an InstallationPayload holding the file, package name, command id
     * and target goes to installWithFallback.
     */
    private Call manageInstall(ComponentName cn, int cmd_id, DevicePackageManager packageManager, String filename, DelayedInstallationHelper.Target target) {
        PackageInfo pi = this.getPayload().getContext().getPackageManager().getPackageArchiveInfo(filename, 0);
        if (pi == null) {
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_BAD_REQUEST);
            setFailure(Call.ErrorTag.BadRequest);
            return this;
        }
        AppLog.i(TAG, "pi.packageName:" + pi.packageName + " target:" + target + " current:" + ApplicationContext.getContext().getPackageName());
        installWithFallback(cn, packageManager, InstallationPayload.build(filename, pi.packageName, cmd_id, target, false));
        return this;
    }

    /**
     * Tries the Huawei installPackage first. Any Exception or Throwable from it is only logged, so
     * control reaches the AppManager path.
     */
    private void installWithFallback(ComponentName cn, DevicePackageManager packageManager, InstallationPayload ip) {
        // nothing to install when the source is this client itself
        if (UpdateHelper.isTheSamePackage(ip.getSource(), this.getPayload().getContext())) {
            setSuccess(null);
            return;
        }

        try {
            packageManager.installPackage(cn, ip.getSource());
            this.setSuccess(null);
            return;
        } catch (Exception x) {
            MDMLogger.writeWarning(this.getClass().getCanonicalName(), "Cannot install (Ex:" + x.toString() + ")");
        } catch (Throwable x2) {
            MDMLogger.writeWarning(this.getClass().getCanonicalName(), "Cannot install (Th:" + x2.toString() + ")");
        }

        // Alternative option
        try {
            // The fallback rebuilds the source from the apkFilePath parameter and remaps the
            // payload as a file before handing it to AppManager.
            ip.setSource(Android10Helper.addLocalPath(getS("apkFilePath"),false));
            ip.remapAsFile(false);

            // use our method
            AppManager.installApplication(this.getContext(), ip);
            this.setSuccess(null);
        } catch (FileNotFoundException fileNotFoundException) {
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT);
            this.setFailure(Call.ErrorTag.FileNotFound);
        } catch (InvalidPackageException e) {
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_BAD_REQUEST);
            this.setFailure(Call.ErrorTag.BadRequest);
        } catch (SecurityException e2) {
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_BAD_OBJECT);
            this.setFailure(Call.ErrorTag.SecurityException, e2.toString());
        } catch (InstallWaitTimeoutException e) {
            // A wait timeout sets neither success nor failure. It is passed to
            // DelayedInstallationHelper, and the payload is marked as waiting for the user to
            // install.
            DelayedInstallationHelper.processTimeoutException(getPayload().getContext(), Constants.PolicyType.InstallAplication, e);
            this.getPayload().setAsyncStatus(Payload.Async.WAIT_USER_APP_INSTALL);
        }
    }

    /**
     * Either of the client's own package names goes to MDMClient.uninstallMe. Any other package
     * goes to the Huawei uninstallPackage with the keepDataAndCache flag. If that call returns,
     * this method returns at once; only a thrown error leads on to normalUninstallCommand.
     */
    private void uninstallWithFallback(ComponentName cn, DevicePackageManager packageManager, DelayedInstallationHelper.Target target) {
        String app = getS("packageName");

        if (app.equals("com.norvivel.mdm.android.client") ||
            app.equals("com.norvivel.android.mdm.client")) {
            MDMClient.uninstallMe(false);
        } else {
            try {
                packageManager.uninstallPackage(cn, getS("packageName"), getB("keepDataAndCache"));
                return;
            } catch (Exception x) {
                MDMLogger.writeWarning(this.getClass().getCanonicalName(), "Cannot uninstall using Huawei (Ex:" + x.toString() + ")");
            } catch (Throwable x2) {
                MDMLogger.writeWarning(this.getClass().getCanonicalName(), "Cannot uninstall using Huawei (Th:" + x2.toString() + ")");
            }

            // if something else, not MDM Client

            normalUninstallCommand(app, getReference(), target);
        }
    }

    /**
     * Uninstalls through AppManager with the file command id, reference and target, and sets
     * success when that returns. Only SecurityException is mapped here; other runtime exceptions
     * leave through execute.
     */
    private void normalUninstallCommand(String app, String reference, DelayedInstallationHelper.Target target) {
        try {
            AppManager.uninstallApplication(this.getContext(),
                    app,
                    this.getPayload().getFileCommandId(),
                    reference,
                    target
            );
            this.setSuccess(null);
        } catch (SecurityException e2) {
            this.setFailure(Call.ErrorTag.SecurityException, e2.toString());
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_BAD_OBJECT);
        }
    }
}
