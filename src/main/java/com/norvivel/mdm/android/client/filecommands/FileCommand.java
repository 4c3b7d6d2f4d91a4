/*
 * Runs one file command that was queued from the server JSON and records its numeric result.
 * execute reads operation_id and the optional target, then hands off to one process_ handler. Each
 * handler reads fields such as "data" and "command_id" from the shared command cursor and returns
 * 0 on success or an MDMErrorCodes value. execute then writes that value back into the same
 * cursor. Handlers that fail also keep the caught exception in _lastException. The transfer
 * handlers and the report senders all build their server address from the "server_url" database
 * row, adding "/mobile" when it is absent.
 */
package com.norvivel.mdm.android.client.filecommands;

import android.content.Context;
import android.os.Build;

import com.norvivel.mdm.android.client.accespoints.AccessPoint;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.exceptions.io.TargetAlreadyExistException;
import com.norvivel.mdm.android.client.base.exceptions.io.WriteNotAllowedException;
import com.norvivel.mdm.android.client.base.fileio.DriveRemap;
import com.norvivel.mdm.android.client.base.fileio.FileSystem;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.AppManager;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.InstallWaitTimeoutException;
import com.norvivel.mdm.android.client.base.tools.MDMLogger;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.web.MDMFileDownload;
import com.norvivel.mdm.android.client.base.web.MDMFileUpload;
import com.norvivel.mdm.android.client.helpers.Android10Helper;
import com.norvivel.mdm.android.client.helpers.ExceptionHelper;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.Util;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.DownloadHelper;
import com.norvivel.mdm.android.client.thirdparty.afw.PreventWrongPackage;
import com.norvivel.mdm.android.client.thirdparty.samsung.SafeInstallationFailedException;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.UserLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidParameterException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class FileCommand {
    public static final int OPERATION_TYPE_COPY_FILE_TO_DEVICE = 2;
    /**
     * Operation type with its own second-level switch: the actual action is then chosen by the
     * "command_type" string in execute.
     */
    public static final int OPERATION_TYPE_VERSION_2 = 200;

    public static final int OPERATION_TYPE_COPY_FILE_TO_DEVICE_OVERWRITE = 3;
    /**
     * Values stored in a cursor's _status field: execute sets PROCESSED on the command, and the
     * install branch also sets it on the caller's cursor before installing.
     */
    public static final int COMMAND_STATUS_PROCESSED = 1;
    public static final int OPERATION_TYPE_INSTALL_APPLICATION = 10;
    public static final int COMMAND_STATUS_NOT_PROCESSED = 0;
    private static final int OPERATION_TYPE_COPY_FILE_FROM_DEVICE = 4;
    private static final int OPERATION_TYPE_LOCK = 38;
    private static final int OPERATION_TYPE_CREATE_ACCESS_POINT = 21;
    private static final int OPERATION_TYPE_DELAY = 30;
    private static final int OPERATION_TYPE_DELETE_FILES = 5;
    private static final int OPERATION_TYPE_DELETE_FOLDER = 6;
    private static final int OPERATION_TYPE_LAUNCH_FILE = 7;
    private static final int OPERATION_TYPE_CREATE_FOLDER = 1;
    private static final int OPERATION_TYPE_UNINSTALL_APPLICATION = 14;
    private static final int OPERATION_TYPE_MOVE_FILES = 8;
    private static final String TAG = Constants.TAG_PREFFIX + "FLCM";

    /**
     * Serves as both input and output: handlers read its fields, and execute and some handlers
     * write return_code, _status, async_status and message back into it.
     */
    private final JSONCursor command;
    private final MDMWrapper _wrapper;
    /**
     * Holds the exception behind the most recent failure. Only the two copy handlers reset it to
     * null on entry. The others assign it only in their catch blocks, and process_DeleteFiles and
     * the SecurityException branch of the install do not touch it.
     */
    private Exception _lastException;
    private DelayedInstallationHelper.Target target = DelayedInstallationHelper.Target.Device;

    public FileCommand(MDMWrapper wrapper, JSONCursor command) {
        _wrapper = wrapper;
        this.command = command;
    }

    /**
     * Rewrites two legacy prefixes and returns any other path unchanged. "C:\back_up_mdm\" is 15
     * characters and is matched case-sensitively, so "C:\back_up_mdm\a.mdm" becomes filesDir +
     * "/backup/a.mdm". "/mnt/sdcard/" is 12 characters and is matched ignoring case, so
     * "/MNT/SDCARD/x" becomes the public folder path + "/x". A null path throws; the callers pass
     * optString values, which default to "".
     */
    public static String getPortablePath(Context context, String path) {
        if (path.startsWith("C:\\back_up_mdm\\")) {
            path = context.getFilesDir() + "/backup/" + path.substring(15);
        } else if (path.toLowerCase().startsWith("/mnt/sdcard/")) {
            path = Util.getPublicFolder().getAbsolutePath() + "/" + path.substring(12);
        }
        return path;
    }

    /**
     * Uploads the files that match "data" to the server. A true cutFiles is passed through to the
     * uploader as its last flag. Every exit goes through ExceptionHelper.appendToLog, with null
     * and 0 on success, and the error codes are picked by exception type.
     */
    private int process_CopyFilesFromDevice(boolean cutFiles) {
        _lastException = null;
        try {
            // The legacy prefix is rewritten first, so the drive alias remap below only ever sees
            // the portable form.
            String portablePath = getPortablePath(_wrapper.getAppContext(), command.optString("data"));
            String path = DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(), portablePath, false);
            AppLog.i(TAG, "path:" + portablePath);
            AppLog.i(TAG, "data:" + command.optString("data"));
            // Only a recursive value of exactly 1 makes the upload recursive; a missing field
            // reads as 0.
            int recursive = command.optInt("recursive");
            long commandId = command.optInt("command_id");

            MDMFileUpload fu = new MDMFileUpload(MDMLogger.LOG_TAG_MDM_DAEMON, _wrapper);
            // The stored server row supplies both the base URL and the password; without it the
            // generic catch returns an unspecified error.
            JSONObject server = _wrapper.getDB().find("server_url");
            if (server == null) {
                throw new Exception("Invali server URL json object");
            }
            String urlCall = server.getString("url");
            String password = server.getString("password");
            // A base URL that already ends in "/mobile" is used as is, so the suffix is never
            // doubled.
            if (!urlCall.endsWith("/mobile")) {
                urlCall += "/mobile";
            }
            fu.uploadFilesBlocking(path, password, urlCall, recursive == 1, commandId, cutFiles);
            if (path.equals(_wrapper.getAppContext().getFilesDir() + "/backup/*.mdm")) {
                _wrapper.addBackupFlag(2);
            }
        } catch (WriteNotAllowedException e) {
            _lastException = e;
            return ExceptionHelper.appendToLog(_lastException, MDMErrorCodes.ERROR_CODE_ACCESS_DENIED);
        } catch (FileNotFoundException e) {
            _lastException = e;
            return ExceptionHelper.appendToLog(_lastException, MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT);
        } catch (Exception e) {
            _lastException = e;
            return ExceptionHelper.appendToLog(_lastException, MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
        }
        return ExceptionHelper.appendToLog(_lastException, 0);
    }

    /**
     * Builds a single access point named by "iap" from the descriptor in "data". It applies it
     * through setAccessPoints with no policy mode. A descriptor that fails to parse returns
     * BAD_DESCRIPTOR before anything is applied. The upsert count is only traced and does not
     * affect the result.
     */
    private int process_CreateAccessPoint() {
        try {
            long commandId = command.optInt("command_id");
            String data = command.optString("data");
            String ap_name = command.optString("iap");
            AccessPoint ap = new AccessPoint(ap_name,"");
            _wrapper.trace("FileCommand::process_CreateAccessPoint( Parsing FCID=" + commandId +":" + data + ")");

            LinkedList<AccessPoint> aps = new LinkedList<AccessPoint>();
            if (!ap.parse(data)) {
                _wrapper.trace("FileCommand::process_CreateAccessPoint( Parsing failed )");
                return MDMErrorCodes.ERROR_CODE_BAD_DESCRIPTOR;
            }
            aps.add(ap);
            MDMDeviceInfo di = new MDMDeviceInfo(ApplicationContext.getContext());

            int upserts = _wrapper.setAccessPoints(di, null, aps, MDMWrapper.PolicyMode.NO_POLICY);
            _wrapper.trace("FileCommand::process_CreateAccessPoint( setting access points. upserts =" + upserts + ")");
        }
        catch (Exception e) {
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        }
        return 0;
    }

    /**
     * Downloads the server file for this command to the path in "data". Here the alias remap is
     * called with true, where the upload path uses false. A TargetAlreadyExistException from the
     * download maps to its own code, so overwrite=false can end as TARGET_ALREADY_EXIST.
     */
    private int process_CopyFileToDevice(boolean overwrite) {
        _lastException = null;
        try {

            String path = command.optString("data");
            String original_name = command.optString("original_file_name");
            path = DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(), path, true);
            long commandId = command.optInt("command_id");
            MDMFileDownload fd = new MDMFileDownload(MDMLogger.LOG_TAG_MDM_DAEMON, _wrapper, original_name);
            JSONObject server = _wrapper.getDB().find("server_url");
            if (server == null) {
                throw new Exception("Invali server URL json object");
            }
            String urlCall = server.getString("url");
            String password = server.getString("password");
            if (!urlCall.endsWith("/mobile")) {
                urlCall += "/mobile";
            }
            fd.downloadFileBlocking(urlCall, password, path, overwrite, commandId);
        } catch (WriteNotAllowedException e) {
            _lastException = e;
            return ExceptionHelper.appendToLog(_lastException, MDMErrorCodes.ERROR_CODE_ACCESS_DENIED);
        } catch (FileNotFoundException e) {
            _lastException = e;
            return ExceptionHelper.appendToLog(_lastException, MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT);
        } catch (TargetAlreadyExistException e) {
            _lastException = e;
            return ExceptionHelper.appendToLog(_lastException, MDMErrorCodes.ERROR_CODE_TARGET_ALREADY_EXIST);
        } catch (Exception e) {
            _lastException = e;
            return ExceptionHelper.appendToLog(_lastException, MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR);
        }
        return ExceptionHelper.appendToLog(_lastException, 0);
    }

    /**
     * Creates the folder named in "data". The empty check runs after the portable rewrite, so a
     * missing "data" field, which reads as "", returns BAD_NAME. A SecurityException is treated
     * the same as a write refusal.
     */
    private int process_CreateFolder() {
        try {
            String localPath = command.optString("data");
            localPath = getPortablePath(_wrapper.getAppContext(), localPath);
            AppLog.w(TAG, "process_CreateFolder: " + localPath);

            if (StringHelper.isEmpty(localPath)) {
                return MDMErrorCodes.ERROR_CODE_BAD_NAME;
            }
            localPath = DriveRemap.remapDriveName(localPath);
            FileSystem.createFolder(localPath, true);
        } catch (TargetAlreadyExistException e) {
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_TARGET_ALREADY_EXIST;
        } catch (WriteNotAllowedException | SecurityException e) {
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_ACCESS_DENIED;
        } catch (Exception e) {
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        }
        return 0;
    }

    private int process_InstallApplication() {
        int returnStatus = MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        try {
            AppLog.i(TAG, "process_InstallApplication [BEGIN]");
            int commandId = command.optInt("command_id");
            String downloadDirectory = command.optString("data");
            downloadDirectory = DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(), downloadDirectory, false);
            AppLog.w(TAG, "process_InstallApplication: " + commandId + ":" + downloadDirectory);

            // The payload takes the already remapped directory, the command id and the current
            // target. Its name check runs before any download or install.
            InstallationPayload payload = new InstallationPayload(downloadDirectory, commandId, target);

            if (!payload.isValidName()) {
                AppLog.d(TAG, "process_InstallApplication [invalid name]:411028");
                return MDMErrorCodes.ERROR_CODE_BAD_NAME;
            }
            AppLog.i(TAG, "install payload=" + payload.buildReport());

            if (payload.getSource().startsWith("market://")) {
                if (target == DelayedInstallationHelper.Target.KnoxContainer) {
                    return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
                }
                returnStatus = processMarketAppInstall(MDMErrorCodes.ERROR_CODE_UNKNOWN_ERROR, payload);
            } else if (payload.getSource().startsWith("http://") ||
                    payload.getSource().startsWith("https://")) {
                // A remote file
                File targetFile = DownloadHelper.downloadToTempFile(payload.getSource(), "temp.apk");
                // A downloaded file that fails the package check returns BAD_REQUEST without
                // installing.
                boolean validPackage = PreventWrongPackage.valid(targetFile);
                if (!validPackage) {
                    return MDMErrorCodes.ERROR_CODE_BAD_REQUEST;
                }
                // The payload is switched to file mode and pointed at the temporary copy, so the
                // installer works on the downloaded file rather than the URL.
                payload.remapAsFile(true);
                payload.setSource(targetFile.getAbsolutePath());
                AppManager.installApplication(ApplicationContext.getContext(), payload);
                returnStatus = 0;
            } else {
                // This call receives a ready SafeInstallationFailedException and runs before the
                // local install. If it throws, the catch blocks below decide the status.
                Android10Helper.failIf(new SafeInstallationFailedException());
                payload.remapAsFile(true);
                AppManager.installApplication(ApplicationContext.getContext(), payload);
                returnStatus = 0;
            }

        } catch (FileNotFoundException e) {
            _lastException = e;
            returnStatus = MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT;
        } catch (SecurityException e) {
            returnStatus = MDMErrorCodes.ERROR_CODE_ONLY_SIGNED_APPS_CAN_BE_INSTALLED;
        } catch (InstallWaitTimeoutException e) {
            DelayedInstallationHelper.processTimeoutException(_wrapper.getAppContext(), Constants.PolicyType.InstallAplication, e);
            returnStatus = MDMErrorCodes.ERROR_CODE_WAITING_USER_REAL;
        } catch (Exception e) {
            AppLog.e(TAG,e.getMessage(),e);
            _lastException = e;
        } catch (Throwable e) {
            AppLog.e(TAG,e.getMessage(),e);
            _lastException = new Exception(e.getMessage());
        }
        AppLog.d(TAG, "process_InstallApplication [END]:" + returnStatus);
        return returnStatus;
    }

    /**
     * Receives its default result from the caller, which passes ERROR_CODE_UNKNOWN_ERROR, and
     * returns it unchanged when no package name can be found. A package that is installed and has
     * a version gives 0. An installed package with no version is deferred just like an absent one.
     * The deferral records a newly built InstallWaitTimeoutException and returns
     * WAITING_USER_REAL.
     */
    private int processMarketAppInstall(int returnStatus, InstallationPayload payload) {
        AppLog.d(TAG, "processMarketAppInstall [BEGIN] ");
        // when the package is known: done if already installed, otherwise the installation is deferred
        if (payload.findPackageName()) {
            if (payload.findIfAlreadyInstalled(_wrapper.getAppContext()) && payload.hasVersion()) {
                AppLog.d(TAG, "Application already installed 3");
                return 0;
            } else {
                DelayedInstallationHelper.processTimeoutException(_wrapper.getAppContext(), Constants.PolicyType.InstallAplication,
                        new InstallWaitTimeoutException(payload.getPackageName(), payload.getFcid(), payload.getVersion(), payload.getSource(), payload.getAppName(), payload.getTarget()));
                returnStatus = MDMErrorCodes.ERROR_CODE_WAITING_USER_REAL;
            }
        }
        AppLog.d(TAG, "processMarketAppInstall [END]: " + returnStatus);
        return returnStatus;
    }

    /**
     * "data" is the package name and also serves as the display name. The command id is read as an
     * int, widened to long, then cast back to int for the uninstall call, together with the
     * current target.
     */
    private int process_UninstallApplication() {
        try {
            String packageName = command.optString("data");
            UserLog.append(UserLog.Type.NOTICE, "Uninstalling [" + packageName + "]" + command);

            long commandId = command.optInt("command_id");
            String displaName = packageName;

            AppLog.w(TAG, "process_UninstallApplication: " + commandId + ":" + packageName);
            AppManager.uninstallApplication(ApplicationContext.getContext(), packageName, (int) commandId, displaName, target);

        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
            e.printStackTrace();
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        }
        return 0;
    }

    /**
     * Deletes the folder in "data" after the portable rewrite and drive remap. An empty path after
     * the rewrite returns BAD_NAME. When MDM.WP() is true on API 28 or newer, a
     * "/sdcard/download/" prefix (17 characters, case-sensitive) is rewritten to the per-user
     * storage path. For example, "/sdcard/download/a.txt" with user id "0" becomes
     * "/storage/emulated/0/Download/a.txt".
     */
    private int process_DeleteFolder() {
        try {
            String path = command.optString("data");
            path = getPortablePath(_wrapper.getAppContext(), path);
            AppLog.w(TAG, "processDeleteFolder: " + path);

            if (path.length() == 0) {
                return MDMErrorCodes.ERROR_CODE_BAD_NAME;
            }
            path = DriveRemap.remapDriveName(path);
            if ((MDM.WP()) && path.startsWith("/sdcard/download/") && MDM.WP() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String userId = DriveRemap.getCurrentUserId();
                path = "/storage/emulated/" + userId + "/Download/" + path.substring(17);
            }
            FileSystem.deleteFolder(ApplicationContext.getContext(), path, true);

        } catch (WriteNotAllowedException e) {
            AppLog.w(TAG, e.toString(), e);
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_ACCESS_DENIED;
        } catch (FileNotFoundException e) {
            AppLog.w(TAG, e.toString(), e);
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT;
        } catch (Exception e) {
            AppLog.w(TAG, e.toString(), e);
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        }
        return 0;
    }

    /**
     * Runs the command and stores its return code in it.
     *
     * @return true when the result has to stay in the queue
     */
    public final boolean execute(JSONCursor jc) throws JSONException {
        // A missing operation_id reads as 0, which matches no case and ends in
        // OPERATION_NOT_SUPPORTED.
        int operation_id = command.optInt("operation_id");
        try {
            DelayedInstallationHelper.Target defaultTarget = DelayedInstallationHelper.Target.Device;

            // If parsing the target throws, the failure is only logged and target keeps the value
            // it already had.
            target = DelayedInstallationHelper.parseTarget(command.optString("target", defaultTarget.toString()));

        } catch (Throwable e) {
            AppLog.w(TAG, "invalid target value:" + e.getMessage());
        }

        AppLog.w(TAG, "Executing file command of type " + operation_id);
        // Every branch of the switch assigns status, so -1 is never written as the return code.
        int status = -1;
        boolean keepResultInQueue = false;

        switch (operation_id) {
            case OPERATION_TYPE_CREATE_FOLDER:
                status = process_CreateFolder();
                break;
            case OPERATION_TYPE_COPY_FILE_FROM_DEVICE:
                boolean cutFiles = command.optBoolean("delete_source");
                status = process_CopyFilesFromDevice(cutFiles);
                break;
            // A move is an upload with the source always cut; copy-from-device takes that choice
            // from "delete_source".
            case OPERATION_TYPE_MOVE_FILES:
                status = process_CopyFilesFromDevice(true);
                break;
            case OPERATION_TYPE_COPY_FILE_TO_DEVICE:
                status = process_CopyFileToDevice(false);
                break;
            case OPERATION_TYPE_VERSION_2:
                String command_type = command.optString("command_type");
                // An unmatched command_type returns 0 rather than an unsupported code. Only the
                // document push asks the caller to keep the result queued.
                switch (command_type) {
                    case "push-document-to-device":
                        status = process_pushDocumentToDevice();
                        keepResultInQueue = true;
                        break;
                    case "TouchDownConfig":
                        _wrapper.trace("====> executing touchdown configuration");
                        status = executeTouchdownConfiguration();
                        break;
                    default:
                        _wrapper.trace("====> type not matched:[" + command_type + "]");
                        status = 0;
                        break;
                }
                break;
            case OPERATION_TYPE_COPY_FILE_TO_DEVICE_OVERWRITE:
                status = process_CopyFileToDevice(true);
                break;
            case OPERATION_TYPE_INSTALL_APPLICATION:
                // The caller's cursor is marked processed and saved to "commands" before the
                // installation starts. If that save fails, a RuntimeException ends execute before
                // installing, and no return_code is written.
                try {
                    jc._status = COMMAND_STATUS_PROCESSED;
                    MDM.DB().update("commands", jc);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                status = process_InstallApplication();
                break;
            case OPERATION_TYPE_UNINSTALL_APPLICATION:
                status = process_UninstallApplication();
                break;
            case OPERATION_TYPE_CREATE_ACCESS_POINT:
                status = process_CreateAccessPoint();
                break;
            case OPERATION_TYPE_DELAY:
                status = process_Delay();
                break;
            case OPERATION_TYPE_DELETE_FOLDER:
                status = process_DeleteFolder();
                break;
            case OPERATION_TYPE_DELETE_FILES:
                status = process_DeleteFiles();
                break;
            case OPERATION_TYPE_LAUNCH_FILE:
                status = process_LaunchFile();
                break;
            case OPERATION_TYPE_LOCK:
                status = doLock();
                break;
            default:
                // 411005	FLC0005	- Unsupported operation
                status = MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
                break;
        }
        // The result is written into the command cursor held by this object. The jc argument is
        // touched only by the install branch.
        command.put("return_code", status);
        command._status = COMMAND_STATUS_PROCESSED;

        return keepResultInQueue;
    }

    /**
     * "data" equal to "1" locks with the given password, "0" unlocks, and any other value,
     * including a missing field, is unsupported. A false result from the wrapper becomes
     * COMPLETION_ERROR.
     */
    private int doLock() {
        String activate = command.optString("data");
        String password = command.optString("password");
        if (activate.equals("1")) {
            _wrapper.trace("==> lock");
            if (!_wrapper.lockDevice(password, false)) {
                return MDMErrorCodes.ERROR_CODE_COMPLETION_ERROR; // FLC0017	- Unable to lock device
            }
            return 0;
        } else if (activate.equals("0")) {
            _wrapper.trace("===> unlock");
            if (!_wrapper.unlockDevice()) {
                return MDMErrorCodes.ERROR_CODE_COMPLETION_ERROR; // FLC0017	- Unable to unlock device
            }
            return 0;
        }
        return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED; // FLC0005	- Unsupported operation
    }

    /**
     * Blocks the calling thread for the number of seconds in "data". Non-numeric or empty data, or
     * a negative value rejected by Thread.sleep, is caught and returns an unspecified error.
     * Multiplying by 1000L keeps large values such as 3,000,000 seconds from overflowing int.
     */
    private int process_Delay() {
        try {
            long commandId = command.optInt("command_id");
            int secs = Integer.parseInt(command.optString("data"));
            _wrapper.trace("Starting to sleep " + secs + " seconds as with FCID=" + commandId);
            Thread.sleep(secs * 1000L);
            _wrapper.trace("Awaking from sleep");
        } catch (Exception e) {
            _lastException = e;
            return MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        }
        return 0;
    }

    /**
     * Splits "data" into a path and parameters at the marker "w'". For example, "/a/b.exe w'x y'"
     * has the marker at index 9 and its last quote at 14. That gives parameters "x y" and, after
     * trimming, path "/a/b.exe". Without the marker the whole string is the path. With the marker
     * but no later quote, the substring throws and the generic catch leaves the unspecified error.
     */
    private int process_LaunchFile() {
        int status = MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR; // FLC0002	- Unknown Error
        try {
            String path = DriveRemap.remapDriveName(command.optString("data"));
            String parameters = "";
            int pos = path.indexOf("w'");
            int last_quote = path.lastIndexOf("'");
            if (pos == -1) {
                pos = path.length();
            } else {
                parameters = path.substring(pos + 2, Math.min(last_quote, path.length()));
            }
            // The end index works out to pos, so this keeps only the text before the marker.
            path = path.substring(0, path.length() - (path.length() - pos)).trim();

            // This path starts a restore instead of opening a file. The status is
            // WAITING_USER_REAL once the policy is queued.
            if (path.startsWith("/system/apps/mdm/collect.exe")) {

                if (AFWHelper.isDeviceOwner(ApplicationContext.getContext())) {
                    LegacyBackupHelper.grantPermissions();
                }
                JSONObject policy = new JSONObject();

                // An existing calendar backup is copied into the app data dir under a name built
                // from JS.i(command, "command_id") plus ".restore.calendar". The policy gets the
                // copy's path and the original is deleted, so a second run finds no backup file.
                String calendarPath = Operation_Backup.getAbsoluteBackupDir(_wrapper.getAppContext()) + "/calendar.mdm";
                File calendar = new File(calendarPath);
                if (calendar.exists()) {
                    String restoreFilePath = JS.i(command,"command_id") + ".restore.calendar";
                    File safeDir = ApplicationContext.getContext().getDataDir();
                    File restoreFile = new File(safeDir, restoreFilePath);
                    FileTools.copy(calendar, restoreFile);
                    policy.put("calendarBackupFile", restoreFile.getAbsolutePath());
                    calendar.delete();
                }

                // Contacts follow the same steps as the calendar, using vcards.mdm and the
                // ".restore.contacts" suffix.
                String vCardsPath = Operation_Backup.getAbsoluteBackupDir(_wrapper.getAppContext()) + "/vcards.mdm";
                File vcards = new File(vCardsPath);
                if (vcards.exists()) {
                    String restoreFilePath = JS.i(command,"command_id") + ".restore.contacts";
                    File safeDir = ApplicationContext.getContext().getDataDir();
                    File restoreFile = new File(safeDir, restoreFilePath);
                    FileTools.copy(vcards, restoreFile);
                    policy.put("contactsBackupFile", restoreFile.getAbsolutePath());
                    vcards.delete();
                }

                // The policy type depends on whether the current permissions pass the check.
                // Without them, the queued policy asks for permissions before restoring.
                if (LegacyBackupHelper.checkPermissions(policy)) {
                    policy.put("type", Constants.PolicyType.Restore.toString());
                } else {
                    policy.put("type", Constants.PolicyType.AskPermissionsAndThenRestore.toString());
                }
                policy.put("data", path);
                policy.put("param", parameters);
                policy.put("fileCommand", command);
                // The key combines the Restore type with the command id, and safePushAs stores the
                // policy under that key in the user commands list.
                policy.put("key", Constants.PolicyType.Restore + "-" + JS.i(command, "command_id"));
                MDMWrapper.getInstance().getDB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), policy.optString("key"), policy.toString(), 0);
                status = MDMErrorCodes.ERROR_CODE_WAITING_USER_REAL;

            } else {
                // Paths containing "[" are refused before anything is opened.
                if (path.contains("[")) {
                    return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
                }
                UserLog.append(UserLog.Type.NOTICE, "opening " + path);
                AppManager.openFile(ApplicationContext.getContext(), path);
                status = 0;
            }
        } catch (FileNotFoundException e) {
            _lastException = e;
            status = MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT; // FLC0001	- File not found: File not found on the file system
        } catch (Operation_Backup.BackupProcessException e){
            _lastException = e.innerException;
            if (_lastException.getClass().equals(InvalidParameterException.class)) {
                status = MDMErrorCodes.ERROR_CODE_BAD_REQUEST; // FLC0006	- The uploaded file is not allowed on the device
            }
        } catch (Exception e) {
            _lastException = e;
        }
        return status;
    }

    private int executeTouchdownConfiguration() {
        String userId = command.optString("parameter_UserId");
        String password = command.optString("parameter_Password");
        String email = command.optString("parameter_Email");
        String server = command.optString("parameter_Server");
        return MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED;
    }

    /**
     * Unlike the folder delete, "data" gets no portable rewrite here, only the drive remap. It is
     * deleted with wildcard matching. A write refusal gives ACCESS_DENIED, and any other exception
     * leaves status at the unspecified error it started with.
     */
    private int process_DeleteFiles() {
        int status = MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR;
        try {
            String path = command.optString("data");
            if (path.length() == 0) {
                return MDMErrorCodes.ERROR_CODE_BAD_NAME;
            }
            path = DriveRemap.remapDriveName(path);
            FileSystem.deleteWithWildcard(ApplicationContext.getContext(), path, 1);
            status = 0;
        } catch (WriteNotAllowedException e) {
            status = MDMErrorCodes.ERROR_CODE_ACCESS_DENIED; // FLC0021	- You are trying to write to a read-only location
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Decodes the Base64 content from "parameter_content" into a String using the platform default
     * charset, and asks the wrapper to write it to "parameter_data". An async result stores its
     * status and message in the command and returns WAITING_USER_REAL. Otherwise the report is
     * sent, the result's error code is used, and the command row is deleted by _id. If the report
     * throws, the row is not deleted and a catch below sets the status.
     */
    private int process_pushDocumentToDevice() {
        int status;
        try {
            String absolutePathAsString = command.optString("parameter_data");
            String base64EncodedContent = command.optString("parameter_content");
            long commandId = command.optInt("command_id");
            StringBuffer data = new StringBuffer(new String(Base64.decode(base64EncodedContent)));
            DocumentResult result = _wrapper.pushDocument(absolutePathAsString,commandId, data);

            if (result.getAsyncStatus()!=null) {
                JS.putS(command, "async_status", result.getAsyncStatus().name());
                JS.putS(command, "message", result.getMessage());
                status = MDMErrorCodes.ERROR_CODE_WAITING_USER_REAL;
            }
            else {
                sendReportToServer(absolutePathAsString,commandId,result);
                status = result.getErrorCode();
                MDM.DB().delete("commands",(int)command._id);
            }
        } catch (WriteNotAllowedException e) {
            _lastException = e;
            status = MDMErrorCodes.ERROR_CODE_ACCESS_DENIED; // FLC0021	- You are trying to write to a read-only location
        } catch (FileNotFoundException e) {
            _lastException = e;
            status = MDMErrorCodes.ERROR_CODE_UNABLE_TO_FIND_SPECIFIED_OBJECT; // FLC0001	- File not found: File not found on the file system
        } catch (TargetAlreadyExistException e) {
            _lastException = e;
            status = MDMErrorCodes.ERROR_CODE_TARGET_ALREADY_EXIST; // FLC0011	- Target already exist
        } catch (Exception e) {
            UserLog.append(UserLog.Type.ERROR,"Error pushing document to device: " + e);
            MDMWrapper.traceException(e);
            e.printStackTrace();
            _lastException = e;
            status = MDMErrorCodes.ERROR_CODE_UNSPECIFIED_ERROR; // FLC0002	- Unknown Error
        }
        return status;
    }

    /**
     * Posts the document result to "<url>/mobile/push_report.php", or "<url>/push_report.php" when
     * the url already ends in "/mobile". The tag sent is "<commandId>=<errorCode>=". A successful
     * upload calls addLong with 0 on ServerErrorCount, and a failure whose message contains "500"
     * calls it with 1.
     */
    private void sendReportToServer(String remoteFullPathAsFileName, long commandId, DocumentResult documentResult) throws Exception {
        MDMFileUpload fileUpload = new MDMFileUpload(MDMLogger.LOG_TAG_MDM_DAEMON,_wrapper);
        JSONObject server = _wrapper.getDB().find("server_url");
        if (server == null) {
            throw new Exception("Invalid server URL json object");
        }
        String serverReportUrl = server.getString("url");
        String password = server.getString("password");
        if (!serverReportUrl.endsWith("/mobile")) {
            serverReportUrl += "/mobile";
        }
        serverReportUrl += "/push_report.php";

        try {
            fileUpload.uploadDocument(remoteFullPathAsFileName, new StringBuffer(documentResult.getBody()), password, serverReportUrl, commandId, commandId + "=" + documentResult.getErrorCode() + "=", true);
            MDM.DB().addLong(Constants.Keys.ServerErrorCount.name(),0);
        }
        catch (Throwable e) {
            // A null message makes contains throw; that is ignored here so the original failure is
            // still rethrown to the caller.
            try {
                if (e.getMessage().contains("500")) {
                    MDM.DB().addLong(Constants.Keys.ServerErrorCount.name(), 1);
                }
            } catch (Throwable ignored) {

            }
            throw e;
        }
    }

    /**
     * Static report sender that works through the MDMWrapper singleton instead of an instance. A
     * command id of 0 or below sends nothing. A missing server row throws, but upload failures are
     * only logged, so callers do not see them. The body is the JSON text of data, and the tag
     * carries commandStatus.
     */
    public static void report(String remoteFullPathAsFileName, long commandId, int commandStatus, JSONObject data) throws Exception {
        if (commandId<=0) {
            AppLog.w(TAG, "Do not send result for FCID<10 command");
            return;
        }
        MDMFileUpload fileUpload = new MDMFileUpload(MDMLogger.LOG_TAG_MDM_DAEMON, MDMWrapper.getInstance());
        JSONObject server = MDMWrapper.getInstance().getDB().find("server_url");
        if (server == null) {
            throw new Exception("Invalid server URL json object");
        }
        String serverReportUrl = server.getString("url");
        String password = server.getString("password");
        if (!serverReportUrl.endsWith("/mobile")) {
            serverReportUrl += "/mobile";
        }
        serverReportUrl += "/push_report.php";

        try {
            fileUpload.uploadDocument(remoteFullPathAsFileName, new StringBuffer(data.toString()), password, serverReportUrl, commandId, commandId + "=" + commandStatus + "=", false);
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage());
        }
    }
}
