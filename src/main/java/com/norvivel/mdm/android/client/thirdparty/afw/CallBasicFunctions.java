/*
 * Carries out remote management commands, each given as a function name with a JSON parameter
 * object. The commands map onto device-policy, storage, certificate, APN, wallpaper, attestation
 * and app-management calls. execute first fills the manager and component fields, moving the
 * manager to the parent-profile instance when the parameters or payload ask for it. It then tests
 * the function name against a long chain of if blocks and returns from the block that matches.
 * Branches record their outcome through the inherited setSuccess, setFailure, fail and must
 * helpers, and anything thrown inside a branch is caught at the end and becomes a failure tag. The
 * private helpers further down read the same two fields, so they only work after execute has set
 * them.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.Manifest;
import android.accounts.Account;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.PackagePolicy;
import android.app.admin.PreferentialNetworkServiceConfig;
import android.app.admin.SecurityLog;
import android.app.admin.SystemUpdatePolicy;
import android.app.admin.WifiSsidPolicy;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.data.ApnSetting;
import android.util.ArraySet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.DeprecationHelper;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.MDMClient;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.receivers.AppUpdateWorker;
import com.norvivel.mdm.android.client.base.receivers.PeriodicScheduler;
import com.norvivel.mdm.android.client.base.tools.Algorithms;
import com.norvivel.mdm.android.client.base.tools.AppManager;
import com.norvivel.mdm.android.client.base.tools.Base64;
import com.norvivel.mdm.android.client.base.tools.JSONHelper;
import com.norvivel.mdm.android.client.base.tools.ParameterChangeDetector;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WebServicesHelper;
import com.norvivel.mdm.android.client.base.web.Android11_Authentication;
import com.norvivel.mdm.android.client.daemon.ConnectionStatusHelper;
import com.norvivel.mdm.android.client.daemon.ManagedUserHelper;
import com.norvivel.mdm.android.client.daemon.PushNotificationHelper;
import com.norvivel.mdm.android.client.enterprise.PasswordChange;
import com.norvivel.mdm.android.client.filecommands.AppInstallationHelper;
import com.norvivel.mdm.android.client.filecommands.FileTools;
import com.norvivel.mdm.android.client.helpers.Android10Helper;
import com.norvivel.mdm.android.client.helpers.DeviceConfigurationHelper;
import com.norvivel.mdm.android.client.helpers.PolicyList;
import com.norvivel.mdm.android.client.main.AutolockPolicy;
import com.norvivel.mdm.android.client.main.FCM;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.main.MDMServiceClient;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.ParentProfilePolicy;
import com.norvivel.mdm.android.client.main.PasswordPolicyHelper;
import com.norvivel.mdm.android.client.main.PasswordQualityHelper;
import com.norvivel.mdm.android.client.main.ResetPasswordTokenPolicyHelper;
import com.norvivel.mdm.android.client.main.ScreenTimeoutHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.ResetPasswordHelper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.security.Util;
import com.norvivel.mdm.android.client.thirdparty.generic.AuditLogPolicy;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.ImportVCard;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.AttestationHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.CallApnSettingsPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.CallApplicationPolicy;
import com.norvivel.mdm.android.client.thirdparty.samsung.CertificateHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.SafetyNetResponse;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.AntiDozeHelper;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.ForegroundDownload;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.LocationPolicyManager;
import com.norvivel.mdm.android.client.ui.PolicyComplianceActivity;
import com.norvivel.mdm.android.client.ui.Splash;
import com.norvivel.mdm.android.client.ui.WipeHelper;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallBasicFunctions extends Call {
    public static final String PLAY_INTEGRITY = "SAFETYNET";
    public static final String TAG = Constants.TAG_PREFFIX + "CBFT";
    /**
     * Admin receiver component. It is resolved at the start of each execute and passed as the
     * first argument to nearly every DevicePolicyManager call in this class, including those in
     * the private helpers.
     */
    private ComponentName component;
    /**
     * Policy manager for the current run. execute may replace it with the parent-profile instance,
     * and from then on every branch and helper that uses this field acts on the parent profile.
     */
    private DevicePolicyManager manager;

    /**
     * Passes the payload, engine, function name and parameters to Call unchanged. No device state
     * is read or changed until execute runs.
     */
    public CallBasicFunctions(Payload payload, final JSONObject engine, final String function, final JSONObject parameters) {
        super(payload, engine, function, parameters);
    }

    /**
     * Static entry used by CallApplicationPolicy. It clears the named package's user data through
     * this app's admin component, but only on API 28 and later; older levels mark base as failed.
     * The clear runs asynchronously on the given executor, so base reports success before the
     * system finishes, and the callback's package name and boolean only reach the log.
     */
    public static void wipeAppData(CallApplicationPolicy base, String packageName) {

        DevicePolicyManager systemService = (DevicePolicyManager) base.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = MDMDeviceAdminReceiver.getComponentName(base.getContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            systemService.clearApplicationUserData(componentName, packageName,
                    new MainThreadExecutor(),
                    (s, aBoolean) -> AppLog.i(TAG, "Result:" + s + ":" + aBoolean));
            base.setSuccess(null);
        } else {
            base.fail();
        }
    }


    @Override
    public Call execute() {


        // The manager is reassigned on every call, so a parent-profile instance chosen during an
        // earlier run on this object is not carried over.
        manager = ((DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE));

        component = MDMDeviceAdminReceiver.getComponentName(getContext());
        boolean parentDevice = false;
        // Two sources select the parent profile: a true parentDevice parameter, or a payload
        // target equal to parentDevice. Either one sets parentDevice, which later chooses the
        // parent password-compliance policy in setDevicePasswordPolicy.
        if (has("parentDevice") && getB("parentDevice")) {
            manager = manager.getParentProfileInstance(component);
            parentDevice = true;
        }

        String payloadTarget = getPayload().getTarget();
        if (StringHelper.equals(payloadTarget, "parentDevice")) {
            manager = manager.getParentProfileInstance(component);
            parentDevice = true;
        }

        AppLog.i(TAG, "running:" + getFunction() + " parent:" + parentDevice);


        // Each matched branch returns this or a Call produced by a helper. The catch clauses at
        // the end turn a missing class, a missing method and any other Throwable into separate
        // failure tags, so an exception never leaves execute.
        try {
            // Removes the Knox license first and then wipes with flags 0. The onlyWipe branch
            // below performs the same wipe without the license step. Neither branch calls
            // setSuccess.
            if (isFunction("wipe")) {

                KNOX3.removeLicense(getContext());

                WipeHelper.wipe(manager, 0);
                return this;
            }

            if (isFunction("removeLicense")) {
                KNOX3.removeLicense(getContext());
                return this;
            }


            if (isFunction("onlyWipe")) {

                WipeHelper.wipe(manager, 0);
                return this;
            }

            // The boolean returned by MDMWrapper.lockDevice decides success or failure through
            // mustBeTrue. The password parameter is passed through as given.
            if (isFunction("lockDevice")) {
                mustBeTrue(MDMWrapper.getInstance().lockDevice(getS("password"), false));
                return this;
            }


            if (isFunction("unlockDevice")) {
                mustBeTrue(MDMWrapper.getInstance().unlockDevice());
                return this;
            }


            // Two spellings of the command reach the same server-requested location update. The
            // later locate branch makes the same call.
            if (isFunction("locateDevice") || isFunction("locate-device")) {


                LocationPolicyManager.TT_onLocationRequestedByServer();
                setSuccess(null);
                return this;
            }

            if (isFunction("resetLocation")) {
                LocationPolicyManager.onReset();
                return this;
            }


            // Drops every queued entry in the commands table of MDM.DB(); the table itself is
            // kept.
            if (isFunction("clearFileCommands")) {

                MDM.DB().truncate("commands");
                setSuccess(null);
                return this;
            }

            // Only writes each running process name to the log. The result returned to the caller
            // is an empty string, not the list.
            if (isFunction("getRunningApplications")) {
                for (ActivityManager.RunningAppProcessInfo info : ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()
                ) {
                    AppLog.i(TAG, "Running process:" + info.processName);
                }

                setSuccess("");
                return this;
            }

            // Order matters here: the password policy is removed and traced before resetNative
            // applies the new password with flags 0, so the reset runs with no quality rule from
            // this admin in place.
            if (isFunction("unlockDeviceNative")) {

                PasswordPolicyHelper.remove(manager, component);
                ParentProfilePolicy.tracePasswordPolicy(manager, component);

                ResetPasswordHelper.resetNative(getS("password"), 0, manager);
                setSuccess(null);
                return this;
            }

            if (isFunction("unlockParentDeviceNative")) {

                // Resets the parent profile's password with the token held by
                // ResetPasswordTokenPolicyHelper and flags 0. The value returned by
                // resetPasswordWithToken is not checked, and success is set afterwards in every
                // case where no exception is thrown.
                PasswordChange.resetPasswordWithToken(manager.getParentProfileInstance(component),
                                component,
                                getS("password"),
                                ResetPasswordTokenPolicyHelper.getToken(),
                        0,
                        true);

                setSuccess(null);
                return this;
            }


            if (isFunction("uninstall")) {
                uninstall();
                return this;
            }

            if (isFunction("clearResetPasswordTokenPolicy")) {
                ResetPasswordTokenPolicyHelper.clear();
                setSuccess(null);
                return this;
            }

            // Writes a fixed test.txt under external storage to check that the path is writable. A
            // missing permission or an IOException is caught by the outer Throwable handler and
            // reported as SevereException.
            if (isFunction("TestPath")) {


                Log.w(TAG, "PATH:" + Environment.getExternalStorageDirectory().getAbsolutePath());
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                        "test.txt");


                FileWriter writer = new FileWriter(file);
                writer.write("HELLO");
                writer.close();
                setSuccess(null);

                return this;
            }

            if (isFunction("BootAwareReset")) {

                // Sets boot_aware to 0 in the encrypted store. BootAwareSave sets the same key to
                // 1 after writing its files.
                MDMWrapper.getInstance().getDB().putLong("boot_aware", 0);
                setSuccess(null);
                return this;

            }

            if (isFunction("BootAwareWithoutDns")) {


                // Device-protected storage can be read before the user unlocks after a reboot.
                // These are the two lines BootAwareSave otherwise fills with a host and its IP.
                // MODE_PRIVATE replaces any earlier contents of the file.
                Context storage = getContext().createDeviceProtectedStorageContext();


                FileOutputStream fos
                        = storage
                        .openFileOutput("BOOT_AWARE_WIHTOUT_DNS.TXT", Context.MODE_PRIVATE);
                String s = getS("search") + "\n";
                fos.write(s.getBytes());
                s = getS("replace") + "\n";
                fos.write(s.getBytes());

                fos.close();

                setSuccess(null);
                return this;

            }


            if (isFunction("setKnoxActivationMode")) {

                // Stores the integer mode under KnoxActivationMode without checking its range.
                MDM.DB().setLong(Constants.Keys.KnoxActivationMode.name(), getI("value"));

                return setSuccess(null);

            }

            if (isFunction("BootAwareSave")) {


                // Writes three lines in order to BOOT_AWARE.TXT in device-protected storage: the
                // server url, the auth value and the Base64 reset-password token. An IOException
                // from any write goes to the outer handler, and boot_aware is then never set to 1.
                Context storage
                        = getContext()
                        .createDeviceProtectedStorageContext();


                FileOutputStream fos
                        = storage
                        .openFileOutput("BOOT_AWARE.TXT", Context.MODE_PRIVATE);
                String s = getS("url") + "\n";
                fos.write(s.getBytes());
                s = getS("auth") + "\n";
                fos.write(s.getBytes());
                s = ResetPasswordTokenPolicyHelper.getBase64Token() + "\n";
                fos.write(s.getBytes());


                fos.close();

                // Success is recorded before the DNS step. The companion file is then filled with
                // the host and IP, or reset to two empty lines.
                setSuccess(null);

                // Resolves the url's host now and stores the pair next to the main file. The else
                // branch runs only when getIPFromHost returns null. When extractDomain returns
                // null, ip keeps its initial value and the first branch is taken with a null host.
                String host = DomainExtractor.extractDomain(getS("url"));

                String ip = "";
                if (host != null) {
                    ip = HostToIPConverter.getIPFromHost(host);
                }

                if (ip != null) {
                    AppLog.i(TAG, "Storing BOOT aware without DNS:" + host + "," + ip);
                    storage = getContext()
                            .createDeviceProtectedStorageContext();


                    fos
                            = storage
                            .openFileOutput("BOOT_AWARE_WIHTOUT_DNS.TXT", Context.MODE_PRIVATE);
                    s = host + "\n";
                    fos.write(s.getBytes());
                    s = ip + "\n";
                    fos.write(s.getBytes());

                    fos.close();

                } else {

                    AppLog.i(TAG, "Clearing BOOT aware without DNS");

                    storage = getContext()
                            .createDeviceProtectedStorageContext();


                    fos
                            = storage
                            .openFileOutput("BOOT_AWARE_WIHTOUT_DNS.TXT", Context.MODE_PRIVATE);
                    s = "\n";
                    fos.write(s.getBytes());
                    s = "\n";
                    fos.write(s.getBytes());

                    fos.close();
                }
                // Reached only after every write above has succeeded, because any IOException
                // jumps to the outer catch first.
                MDMWrapper.getInstance().getDB().putLong("boot_aware", 1);
                return this;

            }
            if (isFunction("BootAwareTest")) {

                // Runs the helper's check against this context; the helper's own outcome is not
                // reflected in the result.
                BootAwareHelper.test(getContext());
                setSuccess(null);
                return this;
            }


            if (isFunction("setResetPasswordToken")) { // Base64
                // mustBeTrue reports whether saveResetPasswordToken accepted the decoded token
                // bytes for this admin.
                mustBeTrue(PasswordChange.saveResetPasswordToken(manager, component, Base64.decode(getS("token"))));


                return this;
            }

            if (isFunction("isActivePasswordSufficient")) {
                // isActivePasswordSufficient is queried twice: once for the log and once for the
                // result string, which is true or false.
                AppLog.i(TAG, "active password sufficient:" + manager.isActivePasswordSufficient());
                setSuccess("" + manager.isActivePasswordSufficient());
                return this;
            }

            if (isFunction("showAuthToken")) {
                // This branch logs and returns only when Release.VERBOSE is true. Otherwise
                // control falls through the remaining checks and, matching nothing else, ends with
                // the UnknownFunction failure.
                if (Release.VERBOSE) {

                    String enrollment = MDMWrapper.loadString(ApplicationContext.getContext(), Constants.Flags.Enrollment.toString());
                    if (enrollment != null) {
                        AppLog.i(TAG, "enrollment:" + enrollment);
                    }
                    AppLog.i(TAG, "auth:" + Android11_Authentication.getAuthentication());

                    setSuccess(null);
                    return this;
                }
            }


            if (isFunction("sendFirebaseToken")) {

                // The token fetch is asynchronous. The branch returns without setting a result,
                // and the listener stores the token through FCM.store only if the task succeeded;
                // a failed fetch is only logged.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();

                                AppLog.i(TAG, "New token:" + token);
                                FCM.store(token);

                            }
                        });

                return this;
            }


            if (isFunction("clearResetPasswordToken")) {
                // clearResetPasswordToken's boolean decides the result through mustBeTrue.
                mustBeTrue(manager.clearResetPasswordToken(component));
                return this;
            }


            if (isFunction("resetPasswordWithToken")) { // Base64
                // Same reset path as unlockParentDeviceNative, but on the current manager and with
                // a caller-supplied Base64 token and flags. The boolean returned by the reset
                // decides success.
                mustBeTrue(PasswordChange.resetPasswordWithToken(manager, component, getS("password"), Base64.decode(getS("token")), getI("flags"), false));
                return this;
            }


            if (is("setWallpaper")) {

                // Downloads the image to a private file and decodes it as the system wallpaper. If
                // the download returns null, requireNonNull throws NullPointerException, which the
                // outer handler reports as SevereException.
                File lw2 = DownloadHelper.downloadToPrivateFile(getS("url"), "lw2.png");
                if (lw2 != null) {
                    AppLog.i(TAG, "Downloaded file:" + lw2.getAbsolutePath());
                }

                WallpaperManager wm = WallpaperManager.getInstance(getContext());
                AppLog.i(TAG, "wall paper " + wm.isSetWallpaperAllowed() + ":" + wm.isWallpaperSupported());


                wm.setBitmap(BitmapFactory.decodeFile(Objects.requireNonNull(lw2).getPath()));
                setSuccess(null);
                return this;
            }

            if (is("revertWallpaper")) {

                WallpaperManager wm = WallpaperManager.getInstance(getContext());

                // On API 28 and later both clearWallpaper and clear are called; older levels call
                // only clear.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wm.clearWallpaper();
                    wm.clear();
                } else {
                    wm.clear();
                }


                setSuccess(null);
                return this;
            }


            if (is("enableLegacyAppList")) {
                // Stores the flag as 1 or 0 under EnableLegacyAppList in MDM.DB().
                MDM.DB().putLong(Constants.Keys.EnableLegacyAppList.name(), getB("enabled") ? 1 : 0);

                setSuccess(null);
                return this;
            }

            if (is("reportAppUpdates")) {
                // Stores the integer connectAfterSeconds under NotifyServerUpdates without
                // checking it.
                MDM.DB().putLong(Constants.Keys.NotifyServerUpdates.name(), getI("connectAfterSeconds"));

                setSuccess(null);
                return this;
            }
            if (is("setLastAppHistoryId")) {
                MDM.DB().putLong(Constants.Keys.LastAppHistoryId.name(), getI("value"));

                setSuccess(null);
                return this;
            }

            if (is("createShortcut")) {
                // When MDM.WP() is false, ShortcutHelper's result sets the outcome: Success and
                // WaitForUser give success, and Error gives NotFound. When MDM.WP() is true, the
                // request is answered with a success string and no shortcut is added.
                if (!MDM.WP()) {

                    switch (ShortcutHelper.add(getParameters())) {
                        case Success:
                        case WaitForUser:
                            setSuccess(null);
                            break;
                        case Error:
                            setFailure(ErrorTag.NotFound);
                    }
                    return this;
                } else {
                    setSuccess("IGNORED IN WORK PROFILE");
                    return this;
                }

            }

            if (is("clearWallpaper")) {
                WallpaperManager wm = WallpaperManager.getInstance(getContext());
                wm.clear();
                setSuccess(null);
                return this;
            }

            if (isFunction("setLauncherIconVisibility")) {
                // Switches the enabled state of the Splash activity component. DONT_KILL_APP keeps
                // this app's process running while the component state changes.
                getContext().getPackageManager().setComponentEnabledSetting(
                        new ComponentName(getContext(), Splash.class),
                        getB("show") ?
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);

                setSuccess(null);
                return this;
            }
            if (isFunction("grantKeyPairToApp")) {

                // On API 30 and later, grants the alias to the package and then drops the alias
                // from UserCertificateHelper's list, the same removal done for removeKeyPair.
                // Below API 30 it returns a plain failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String alias = getS("alias");
                    mustBeTrue(manager.grantKeyPairToApp(component, alias, getS("packageName")));
                    UserCertificateHelper.remove(alias);

                    return this;
                }
                return fail();

            }
            if (isFunction("revokeKeyPairFromApp")) {

                // Unlike grantKeyPairToApp, an older API level here reports NoSuchMethodError
                // instead of a plain failure. The same holds for revokeKeyPairFromWifiAuth, which
                // needs API 31.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    mustBeTrue(manager.revokeKeyPairFromApp(component, getS("alias"), getS("packageName")));
                } else {
                    setFailure(ErrorTag.NoSuchMethodError);
                }

                return this;

            }

            if (isFunction("revokeKeyPairFromWifiAuth")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mustBeTrue(manager.revokeKeyPairFromWifiAuth(getS("alias")));
                } else {
                    setFailure(ErrorTag.NoSuchMethodError);
                }

                return this;
            }

            if (isFunction("resetPasswordWithTokenExtra")) {

                // Uses ResetPasswordHelper.reset instead of a token passed in the request. This
                // branch sets no result of its own.
                ResetPasswordHelper.reset(getS("password"), getI("flags"), manager);

                return this;
            }


            if (isFunction("setPreferentialNetworkServiceEnabled")) {

                // Below API 31 nothing is applied, but success is still reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    manager.setPreferentialNetworkServiceEnabled(getB("enabled"));
                }
                setSuccess(null);
                return this;
            }


            if (isFunction("setPreferentialNetworkServiceConfigs")) {


                // The current override APNs are read first so each config's JSON can be resolved
                // against them. If reading them throws, parsing goes on with null. The configs are
                // built on every API level but only applied on API 33 and later, and success is
                // reported either way.
                ArrayList<PreferentialNetworkServiceConfig> configs = new ArrayList<>();
                List<ApnSetting> overrideApns = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        overrideApns = manager.getOverrideApns(component);
                    }
                } catch (Throwable e) {
                    // configs are parsed without override APNs
                    overrideApns = null;
                }

                JSONArray array = getParameters().getJSONArray("configs");
                for (int i = 0; i < array.length(); i++) {
                    configs.add(PreferentialNetworkServiceConfigHelper.parse(array.getJSONObject(i), overrideApns));
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.setPreferentialNetworkServiceConfigs(configs);
                }
                setSuccess(null);
                return this;

            }


            if (isFunction("clearParameterCache")) {

                ParameterChangeDetector.clear();
                setSuccess(null);
                return this;
            }

            if (isFunction("setOverrideApnsEnabled")) {
                // The flag in MDMWrapper follows the requested state even below API 28, where the
                // platform call is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    manager.setOverrideApnsEnabled(component, getB("enabled"));
                }

                if (getB("enabled")) {
                    MDMWrapper.getInstance().setFlag(Constants.Keys.setOverrideApnsEnabled.name());
                } else {
                    MDMWrapper.getInstance().removeFlag(Constants.Keys.setOverrideApnsEnabled.name());
                }

                setSuccess(null);
                return this;
            }


            if (isFunction("logoutUser")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // mustBePositive judges the status code from logoutUser. Below API 28 neither
                    // success nor failure is set.
                    mustBePositive(manager.logoutUser(component));
                }

                return this;
            }

            if (isFunction("removeActiveAdmin")) {

                // Removes this app as an active admin of the manager in use. Success is set
                // afterwards without checking the outcome.
                manager.removeActiveAdmin(component);

                setSuccess(null);
                return this;
            }


            if (isFunction("removeFolder")) {

                // Exceptions from FileTools are caught here, so the failure carries the exception
                // text under the Exception tag and not SevereException.
                try {

                    FileTools.removeFolder(getS("path"));

                    setSuccess(null);
                } catch (Exception ex) {

                    setFailure(ErrorTag.Exception, ex.toString());
                }

                return this;
            }


            if (isFunction("addOverrideApn")) {
                // remove an existing override APN with the same name first
                try {
                    // Name matching ignores case, so an existing entry named Internet is replaced
                    // by a new one named internet. Errors while listing or removing are only
                    // logged and do not stop the add that follows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        List<ApnSetting> overrideApns = manager.getOverrideApns(component);
                        if (overrideApns != null) {
                            for (ApnSetting existing : overrideApns) {
                                if (existing.getEntryName().equalsIgnoreCase(getS("friendlyName"))) {
                                    manager.removeOverrideApn(component, existing.getId());
                                }
                            }
                        }
                    }
                } catch (Throwable tt) {
                    AppLog.e(TAG, tt.getMessage());
                }

                // buildApnSetting returns null below API 28 or when the builder rejects the
                // fields, which gives InvalidParameters. A positive id from addOverrideApn marks
                // success and records the edit through apnEdit. apnEdit is keyed by the name
                // parameter, which differs from the friendlyName used for matching.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ApnSetting apnSetting = buildApnSetting();
                    if (apnSetting == null) {
                        setFailure(ErrorTag.InvalidParameters);
                        return this;
                    }

                    if (mustBePositive(manager.addOverrideApn(component, apnSetting))) {

                        CallApnSettingsPolicy.apnEdit(getS("name"));
                    }
                    return this;
                }

                setFailure(ErrorTag.InvalidParameters);

                return this;
            }

            if (isFunction("listOverrideApns")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Lists each override APN with its entry name in the log; the result is
                    // success whether or not any APN exists.
                    List<ApnSetting> overrideApns = manager.getOverrideApns(component);
                    if (overrideApns != null) {
                        for (ApnSetting apnSetting : overrideApns) {
                            AppLog.i(TAG, "Override APN:" + apnSetting.getEntryName() + ":" + apnSetting);
                        }
                    }
                }

                AppLog.i(TAG, "======== END OF LIST ===========");
                setSuccess(null);
                return this;
            }

            if (isFunction("getAsyncId")) {
                AppLog.i(TAG, "AsyncId:[" + MDMWrapper.getInstance().getExchangeId() + "]");
                setSuccess(null);
                return this;
            }


            if (isFunction("removeOverrideApn")) {
                // The loop stops at the first entry whose name matches friendlyName, ignoring
                // case. found becomes true before removeOverrideApn runs, and mustBeTrue records
                // that call's result; apnRemove and setSuccess run afterwards. Below API 28 found
                // stays false and the result is NotFound.
                boolean found = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    List<ApnSetting> overrideApns = manager.getOverrideApns(component);
                    if (overrideApns != null) {
                        for (ApnSetting apnSetting : overrideApns) {
                            if (apnSetting.getEntryName().equalsIgnoreCase(getS("friendlyName"))) {
                                found = true;
                                mustBeTrue(manager.removeOverrideApn(component, apnSetting.getId()));
                                break;
                            }
                        }
                    }
                }

                if (!found) {
                    setFailure(ErrorTag.NotFound);
                    return this;
                } else {

                    CallApnSettingsPolicy.apnRemove(getS("friendlyName"));
                }
                setSuccess(null);
                return this;
            }

            if (isFunction("removeAllOverrideApn")) {

                // Removes every override APN without checking each result. Success is set even
                // below API 28, where nothing is listed or removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    List<ApnSetting> overrideApns = manager.getOverrideApns(component);
                    if (overrideApns != null) {
                        for (ApnSetting apnSetting : overrideApns) {
                            manager.removeOverrideApn(component, apnSetting.getId());
                        }
                    }
                }

                setSuccess(null);
                return this;
            }

            if (isFunction("listApns")) {
                DeviceConfigurationHelper.showApns();
                setSuccess(null);
                return this;
            }

            if (isFunction("setApplicationRestrictionsManagingPackage")) {
                // Names the package allowed to manage other apps' restrictions. Success is set
                // without any check.
                manager.setApplicationRestrictionsManagingPackage(component, getS("packageName"));
                setSuccess(null);
                return this;

            }

            if (isFunction("addAndroidForWorkAccount")) {

                // When force is false and reauth is negative, AndroidForWorkAccount.skip decides
                // whether to stop, and a true answer ends the call with ContainerAlreadyExists.
                // With force set, or a reauth of zero or more, the account is added directly.
                long reauth = MDMWrapper.getInstance()
                        .getFlag(Constants.Flags.ACCOUNT_REAUTH_REQUIRED.name());

                AppLog.i(TAG, "addAndroidForWorkAccount [BEGIN] reauth:" + reauth);


                if (!getB("force")) {
                    if (reauth < 0) {
                        AppLog.i(TAG, "not forcing");
                        if (AndroidForWorkAccount.skip(this, true)) {
                            setFailure(ErrorTag.ContainerAlreadyExists);
                            return this;
                        }
                    }
                }

                // Clears the reauth flag before the account work starts. A reauth flag raised from
                // here on is therefore not the one read above.
                MDMWrapper.removeFlag(Constants.Flags.ACCOUNT_REAUTH_REQUIRED.name(),
                        getContext());

                AppLog.i(TAG, "addAndroidForWorkAccount [BEGIN]");

                Context ctx = getContext();
                // Managed configurations are enabled before the working environment is checked and
                // the account is added.
                ManagedConfigurationsSupport support = new ManagedConfigurationsSupport(ctx, component);
                support.enableManagedConfigurations();

                MDMWrapper.getInstance().removeFlag(Constants.Flags.AFW_AccountRemoved.name());
                // ready is a one-element array so the account callbacks can signal the polling
                // loop below. Both outcomes of the account add set it; the working-environment
                // failure does not, so in that case the loop runs until its deadline.
                final boolean ready[] = {false};

                final AndroidForWorkAccountSupport androidForWorkAccountSupport =
                        new AndroidForWorkAccountSupport(ctx, component);

                AppLog.i(TAG, "ensureWorkingEnvironment[BEGIN]");
                // Nested flow: the account is added with the token parameter only after
                // ensureWorkingEnvironment succeeds. Each outcome is stored as a status string
                // under an AFW flag, and a forced connection follows with a source naming the
                // outcome.
                androidForWorkAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
                    @Override
                    public void onSuccess() {
                        AppLog.i(TAG, "ensureWorkingEnvironment[SUCCESS]");
                        Log.i(TAG, "ensureWorkingEnvironment[SUCCESS]");
                        MDMWrapper.storeString(ctx, Constants.Flags.AFW_WorkingEnvironment.toString(), "success");
                        androidForWorkAccountSupport.addAndroidForWorkAccount(getS("token"), new WorkAccountAddedCallback() {
                            @Override
                            public void onAccountReady(Account account, String authToken) {
                                Log.i(TAG, "addAndroidForWorkAccount [RESULT]");
                                AppLog.i(TAG, "addAndroidForWorkAccount [RESULT]");
                                MDM.DB().putLong(Constants.Flags.AFW_LastTimeAt.toString(), System.currentTimeMillis());
                                // On success, the text success, account name, account type and
                                // auth token joined by vertical bars is stored under both the
                                // current and the last-valid key. Failure overwrites only the
                                // current key, so the last-valid value stays after a later failed
                                // attempt.
                                MDMWrapper.storeString(ctx, Constants.Flags.AFW_AccountSupport.toString(), "success" + "|" + account.name + "|" + account.type + "|" + authToken);
                                MDMWrapper.storeString(ctx, Constants.Flags.AFW_LastValidAccountSupport.toString(), "success" + "|" + account.name + "|" + account.type + "|" + authToken);
                                MDMWrapper.forceConnection(ctx, PeriodicScheduler.Source.OnEMMAccountReady, false);
                                ready[0] = true;
                            }

                            @Override
                            public void onFailure(WorkAccountAddedCallback.Error error) {
                                Log.i(TAG, "addAndroidForWorkAccount [ERROR] " + error);
                                AppLog.i(TAG, "addAndroidForWorkAccount [ERROR] " + error);
                                MDMWrapper.storeString(ctx, Constants.Flags.AFW_AccountSupport.toString(), "failure|" + error);
                                MDMWrapper.forceConnection(ctx, PeriodicScheduler.Source.OnEMMAccountFailed, false);

                                ready[0] = true;
                            }
                        });


                        Log.i(TAG, "addAndroidForWorkAccount [END1]");
                    }

                    @Override
                    public void onFailure(WorkingEnvironmentCallback.Error error) {
                        MDMWrapper.storeString(ctx, Constants.Flags.AFW_WorkingEnvironment.toString(), "failure|" + error);
                        MDMWrapper.forceConnection(ctx, PeriodicScheduler.Source.OnEMMEnvironmentReady, false);

                    }


                });


                Log.i(TAG, "addAndroidForWorkAccount [END2]");


                // Waits up to 5 seconds, in 100 ms steps, for an account callback. Example: a
                // callback after 1.2 s ends the loop after about 13 sleeps, and with no callback
                // the loop stops at the deadline. Success is set in both cases, so the stored AFW
                // status, not this result, tells whether the account was added.
                long now = System.currentTimeMillis() + 5000;

                while (System.currentTimeMillis() < now) {
                    Thread.sleep(100);
                    Log.i(TAG, "Ready:" + ready[0]);
                    if (ready[0]) {
                        Log.i(TAG, "Exiting");
                        break;
                    }
                }

                setSuccess(null);
                AppLog.i(TAG, "addAndroidForWorkAccount [END]");
                Log.i(TAG, "addAndroidForWorkAccount [END]");
                return this;
            }


            if (isFunction("antidozeRequest")) {


                // The boolean from requestFromTheBackground decides success.
                mustBeTrue(AntiDozeHelper.requestFromTheBackground(getContext()));

                return this;

            }


            if (isFunction("profileProvisioning")) {
                // profileProvisioning, clearDeviceOwnerApp, enableFormwarding and
                // clearRestrictions set no result themselves. setRestrictions sets success after
                // applying the bundle.
                profileProvisioning();
                return this;
            }
            if (isFunction("clearDeviceOwnerApp")) {
                clearDeviceOwnerApp();
                return this;
            }

            if (isFunction("enableForwarding")) {
                enableFormwarding();
                return this;
            }

            if (isFunction("clearRestrictions")) {
                clearRestrictions();
                return this;
            }


            if (isFunction("setRestrictions")) {
                setRestrictions();
                return this;
            }


            if (isFunction("setDelegatedScopes")) {
                // Hands the package the listed delegation scopes through this admin; any list from
                // getStringArray is passed through unchanged.
                manager.setDelegatedScopes(component, getS("packageName"), getStringArray("scopes"));
                setSuccess(null);
                return this;
            }


            if (isFunction("unlockApps")) {

                // Unsuspends the packages saved by lockApps under LockDownActiveApps, leaving out
                // this app through toStringList, and unhides the Play Store package. The saved
                // list is read but not cleared, so a later lockApps adds to the same list.
                JSONArray enabledApps = new JSONArray(DBB().getString(Constants.Keys.LockDownActiveApps.toString(), "[]"));

                if (enabledApps.length() > 0) {
                    manager.setPackagesSuspended(component, toStringList(enabledApps, getContext()), false);
                }

                enableApp("com.android.vending", true);

                setSuccess(null);
                return this;
            }

            if (isFunction("lockParentDevice")) {
                // Locks the parent profile through a parent instance of the current manager. The
                // later lockParentProfile branch makes the same call.
                DevicePolicyManager parent = manager.getParentProfileInstance(component);
                parent.lockNow();
                setSuccess(null);
                return this;
            }


            if (isFunction("wipeParentDevice")) {

                DevicePolicyManager parent = manager.getParentProfileInstance(component);
                // Unlike the plain wipe branch, the flags come from the parameters and the wipe
                // targets the parent-profile instance.
                int flags = getI("flags");

                WipeHelper.wipe(parent, flags);


                setSuccess(null);
                return this;
            }


            if (isFunction("lockApps")) {
                // Collects launcher apps, keeps the enabled ones through InventoryHelper, and adds
                // them to the stored LockDownActiveApps list. That list is saved before
                // suspending. Entries are added without checking, so repeated calls can store the
                // same package more than once.
                ArrayList<String> noneHiddenApplications = InventoryHelper.findLauncherApps();

                ArrayList<String> hiddenApp = InventoryHelper.findEnabledApps(noneHiddenApplications, manager, component);

                JSONArray disabled = new JSONArray(MDMWrapper.getInstance().getDB()
                        .getString(Constants.Keys.LockDownActiveApps.toString(), "[]"));


                for (String s : hiddenApp) {
                    disabled.put(s);
                }


                MDMWrapper.getInstance().getDB()
                        .setString(Constants.Keys.LockDownActiveApps.toString(), disabled.toString());

                // enforce disabling
                manager.setPackagesSuspended(component, toStringList(disabled, getContext()), true);
                // The whole saved list, minus this app, is suspended. The Play Store package is
                // then hidden through enableApp; unlockApps reverses both steps.
                enableApp("com.android.vending", false);

                setSuccess(null);

                return this;
            }


            if (isFunction("scheduleWorkProfile")) {

                Log.d(TAG, "### scheduleWorkProfile function execution started");
                // Enabling passes this call to AfwScheduler so it can read the schedule
                // parameters; disabling removes any stored schedule.
                if (getB("enabled")) {
                    AfwScheduler.setSchedule(this);
                    Log.d(TAG, "### ScheduleWorkProfile Enabled and executed");
                } else {
                    AfwScheduler.removeSchedule();
                    Log.d(TAG, "### ScheduleWorkProfile Disabled and removed schedule");
                }
                setSuccess(null);
                return this;
            }


            if (isFunction("suspendPackage")) {
                // Suspends or unsuspends a single package. The array of packages the platform
                // could not change is not inspected.
                manager.setPackagesSuspended(component, new String[]{getS("packageName")}, getB("suspend"));
                setSuccess(null);
                return this;
            }


            if (isFunction("enableSafetyNet")) {
                // Asks Play services to turn on Verify Apps. The user's answer only reaches the
                // log, and the branch returns without setting a result.
                SafetyNet.getClient(getContext()).enableVerifyApps()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
                                if (result.isVerifyAppsEnabled()) {
                                    Log.d(TAG, "The user gave consent to enable the Verify Apps feature.");
                                } else {
                                    Log.d(TAG, "The user didn't give consent to enable the Verify Apps feature.");
                                }
                            } else {
                                Log.e(TAG, "A general error occurred.");
                            }
                        });

                return this;
            }
            if (isFunction("enableApp")) {

                // enableApp hides or unhides the package, or re-enables it as a system app; see
                // that helper for the installed and not-installed cases.
                enableApp(getS("packageName"), getB("enabled"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setTimeout")) {
                // The timeout is fixed at 10 minutes; no parameter is read.
                ScreenTimeoutHelper.applyInMinutes(10);
                setSuccess(null);
                return this;
            }

            if (isFunction("setTimeoutInSeconds")) {
                // When MDM.WP() is true the request fails with SevereException and a message.
                // Otherwise the timeout is applied in seconds.
                if (MDM.WP()) {
                    setFailure(ErrorTag.SevereException, "Not available in work profile");
                    return this;
                } else {
                    ScreenTimeoutHelper.applyInSeconds(getI("seconds"));
                }
                setSuccess(null);
                return this;
            }

            if (isFunction("setTime")) {
                // Below API 28 neither the time nor, in the next branch, the time zone is set, but
                // success is still reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.setTime(component, getL("millis"));
                }

                setSuccess(null);
                return this;
            }
            if (isFunction("setTimeZone")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    manager.setTimeZone(component, getS("timeZone"));

                }

                setSuccess(null);
                return this;
            }

            if (isFunction("setRingMode")) {

                AudioManager am;

                am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

                // The mode is passed unchanged to setRingerMode, which takes one of AudioManager's
                // RINGER_MODE values.
                am.setRingerMode(getI("mode"));
                setSuccess(null);
                return this;
            }


            if (isFunction("requestQuietModeEnabled")) {

                // Applies quiet mode to each user returned by getBindDeviceAdminTargetUsers. An
                // empty list changes nothing but still reports success, as do API levels below 28.
                List<UserHandle> userHandleList = manager.getBindDeviceAdminTargetUsers(component);

                UserManager um = (UserManager) getContext()
                        .getSystemService(Context.USER_SERVICE);

                for (UserHandle handle : userHandleList) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        um.requestQuietModeEnabled(getB("enabled"), handle);
                    }
                }

                setSuccess(null);
                return this;
            }


            if (isFunction("deactivate")) {
                // Stores deactivation state 2 and triggers PeriodicScheduler with the
                // OnJsonCommand source. This branch does no deactivation itself.
                DBB().setString(Constants.Keys.DeactivateState.toString(), "" + 2);
                PeriodicScheduler.trigger(PeriodicScheduler.Source.OnJsonCommand);
                setSuccess(null);
                return this;
            }

            if (isFunction("clearCrossProfileIntentFilters")) {
                // Neither this branch nor the next one sets a result.
                manager.clearCrossProfileIntentFilters(component);
                return this;

            }
            if (isFunction("clearPackagePersistentPreferredActivities")) {
                manager.clearPackagePersistentPreferredActivities(component, getS("packageName"));
                return this;

            }

            if (isFunction("clearUserRestriction")) {
                manager.clearUserRestriction(component, getS("key"));
                setSuccess(null);
                return this;
            }

            if (isFunction("testBluetooth")) {
                // Reads the bluetooth_address secure setting only for the log. A read failure is
                // logged as a warning, and success is set either way.
                try {
                    AppLog.i(TAG, "bluetooth mac:" + android.provider.Settings.Secure.getString(
                            getContext().getContentResolver(), "bluetooth_address"));

                } catch (Throwable tt) {
                    AppLog.w(TAG, tt.getMessage());
                }


                setSuccess(null);
                return this;
            }


            if (isFunction("installCaCert")) {

                // The CA text is stored under the MD5 hash of the alias before installation, so
                // uninstallCaCert can later find the same bytes from the alias. The bytes are then
                // parsed as X.509. Malformed input throws at that point and reaches the outer
                // handler before installCaCert runs, with the stored copy already written.
                CertificateHelper.storeCA(Algorithms.generateHashMD5(getS("alias").getBytes(StandardCharsets.UTF_8)),
                        getS("cert"));

                byte[] certBuffer = Base64.decode(getS("cert"));

                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate certificate = (X509Certificate) certFactory
                        .generateCertificate(new ByteArrayInputStream(certBuffer));

                boolean installCaCert = manager.installCaCert(component, certBuffer);

                // The JSON list entry, holding the alias and the certificate thumbprint, is
                // written only after a successful install.
                if (installCaCert) {
                    // store on json list
                    UserCertificateHelper.set(getS("alias"),
                            UserCertificateHelper.userToJson(getS("alias"), certificate, false, true),
                            CertificateHelper.getThumbPrint(certificate));

                }

                mustBeTrue(installCaCert);


                return this;
            }


            if (isFunction("installKeyPair")) {
                String cert1 = getS("cert");
                AppLog.d(TAG, "cert1 received");
                byte[] certBuffer = Base64.decode(cert1);
                AppLog.i(TAG, "cert length:" + certBuffer.length);
                // BCHelper loads the private key and certificate from a PKCS#12 blob with the
                // given password. The request flag becomes installKeyPair's requestAccess
                // argument.
                CertificateUtil.PKCS12ParseInfo entry = BCHelper.smartLoad(certBuffer, getS("password"));

                boolean installKeyPair = manager.installKeyPair(component,
                        entry.privateKey,
                        new Certificate[]{entry.certificate},
                        getS("alias"),
                        getB("request"));

                mustBeTrue(installKeyPair);

                if (installKeyPair) {

                    // store on json list
                    UserCertificateHelper.set(getS("alias"),
                            UserCertificateHelper.userToJson(getS("alias"), entry.certificate,
                                    true, true),
                            CertificateHelper.getThumbPrint(entry.certificate));
                }
                return this;
            }


            if (isFunction("uninstallCaCert")) {
                String alias = getS("alias");

                // Looks up the certificate stored by installCaCert under the alias hash; a missing
                // entry gives NotFound. The outcome of uninstallCaCert is not checked, and the
                // alias is removed from the JSON list either way.
                String cert = CertificateHelper.loadCA(Algorithms.generateHashMD5(getS("alias").getBytes(StandardCharsets.UTF_8)));
                if (cert == null) {
                    setFailure(ErrorTag.NotFound);
                    return this;
                }

                byte[] certBuffer = Base64.decode(cert);

                manager.uninstallCaCert(component, certBuffer);

                UserCertificateHelper.remove(alias);


                setSuccess(null);
                return this;
            }


            if (isFunction("removeKeyPair")) {
                String alias = getS("alias");
                // removeKeyPair's boolean decides success; the alias is dropped from the list in
                // both cases.
                mustBeTrue(manager.removeKeyPair(component, alias));
                UserCertificateHelper.remove(alias);

                return this;
            }


            if (isFunction("removeEMMAccount")) {

                // removeEMMAccounts sets the result itself after waiting. The forced connection
                // follows whatever that result was.
                removeEMMAccounts(getContext());

                MDMWrapper.forceConnection(getContext(), PeriodicScheduler.Source.OnEMMAccountFailed, false);

                return this;
            }

            if (isFunction("removeAllCertificates")) {

                // Clears certificates in three passes: all user CAs, then each key pair named in
                // the JSON list, then any CA still reported by getInstalledCaCerts, before the
                // list is emptied. requireNonNull turns a null CA list into an exception for the
                // outer handler. No result is set here.
                manager.uninstallAllUserCaCerts(component);
                UserCertificateHelper.removeIdentity(false);

                JSONArray list = UserCertificateHelper.getList();
                for (int i = 0; i < list.length(); i++) {
                    manager.removeKeyPair(component, list.getJSONObject(i).optString("name"));
                    AppLog.i(TAG, "Deleting key pair");
                }


                for (byte[] cert : Objects.requireNonNull(manager.getInstalledCaCerts(component))) {
                    byte[] certBuffer = cert;
                    manager.uninstallCaCert(component, certBuffer);
                    AppLog.i(TAG, "Deleting ca cert");
                }
                UserCertificateHelper.clear();


                return this;
            }

            if (isFunction("uninstallAllUserCaCerts")) {
                // Removes user CAs and the stored identity entry with no further bookkeeping. No
                // result is set in this branch.
                manager.uninstallAllUserCaCerts(component);
                UserCertificateHelper.removeIdentity(false);

                return this;
            }


            if (isFunction("removeUser")) {
                // Removes each user returned by getBindDeviceAdminTargetUsers. The boolean from
                // each removeUser is ignored, and no result is set.
                List userHandleList = manager.getBindDeviceAdminTargetUsers(component);
                AppLog.i(TAG, "Removing user:" + userHandleList.size());

                for (Object obj : userHandleList) {
                    UserHandle userHandle = (UserHandle) obj;
                    AppLog.i(TAG, "Remove user");

                    manager.removeUser(component, userHandle);
                }
                return this;
            }


            if (isFunction("addCrossProfileIntentFilter")) {
                // The filter carries only the action named by intentName. flags chooses which
                // direction between the profiles the matching intents may cross.
                IntentFilter filter = new IntentFilter(getS("intentName"));

                manager.addCrossProfileIntentFilter(component, filter, getI("flags"));
                return this;
            }

            if (isFunction("removeCrossProfileWidgetProvider")) {
                // The boolean from removeCrossProfileWidgetProvider decides success;
                // addCrossProfileWidgetProvider further down works the same way.
                mustBeTrue(
                        manager.removeCrossProfileWidgetProvider(component, getS("packageName")));
                return this;
            }


            if (isFunction("acknowledgeDeviceCompliant")) {
                // Needs API 31. On newer levels the acknowledgement is sent without setting a
                // result, and older levels fail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    manager.acknowledgeDeviceCompliant();
                    return this;
                } else {

                    return fail();
                }
            }

            if (isFunction("setAccountManagementDisabled")) {
                // Neither this branch nor the next two (setApplicationHidden and enableSystemApp)
                // sets a result.
                manager.setAccountManagementDisabled(component, getS("accountType"), getB("disabled"));
                return this;
            }


            if (isFunction("setApplicationHidden")) {
                manager.setApplicationHidden(component, getS("packageName"), getB("hidden"));
                return this;
            }


            if (isFunction("enableSystemApp")) {

                manager.enableSystemApp(component, getS("packageName"));
                return this;
            }

            if (isFunction("clearApplicationUserData")) {

                // Same asynchronous clear as wipeAppData, except that below API 28 this branch
                // still reports success.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.clearApplicationUserData(component, getS("packageName"), new MainThreadExecutor(),
                            (s, aBoolean) -> AppLog.i(TAG, "Result:" + s + ":" + aBoolean));
                }

                setSuccess(null);
                return this;
            }
            if (isFunction("setAutoTimeRequired")) {
                // The flag is passed as given; success is set whatever the platform does with it.
                manager.setAutoTimeRequired(component, getB("required"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setAutoTimeZoneEnabled")) {

                // Below API 30 the automatic time-zone and time settings are skipped, and success
                // is still reported. setDefaultSmsApplication acts the same below API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    manager.setAutoTimeZoneEnabled(component, getB("enabled"));

                }
                setSuccess(null);
                return this;
            }

            if (isFunction("setAutoTimeEnabled")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    manager.setAutoTimeEnabled(component, getB("enabled"));

                }
                setSuccess(null);
                return this;
            }

            if (isFunction("setDefaultSmsApplication")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    manager.setDefaultSmsApplication(component, getS("packageName"));

                }
                setSuccess(null);
                return this;
            }


            if (isFunction("setPermittedCrossProfileNotificationListeners")) {
                // Passes the listener package list as given. A second block with the same function
                // name follows, but this one matches first.
                manager.setPermittedCrossProfileNotificationListeners(component,
                        getStringArray("listeners"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setPermittedCrossProfileNotificationListeners")) {
                manager.setPermittedCrossProfileNotificationListeners(component,
                        getStringArray("listeners"));
                setSuccess(null);
                return this;
            }


            if (isFunction("retrieveSecurityLogs")) {
                // send posts the events to the mobile endpoint before success is set; an error
                // thrown by the post reaches the outer handler.
                send(manager.retrieveSecurityLogs(component), "securityLogs");

                setSuccess(null);
                return this;
            }

            if (isFunction("retrievePreRebootSecurityLogs")) {
                send(manager.retrievePreRebootSecurityLogs(component), "preRebootSecurityLogs");

                setSuccess(null);
                return this;
            }


            if (isFunction("setSecurityLoggingEnabled")) {
                manager.setSecurityLoggingEnabled(component, getB("enabled"));

                setSuccess(null);
                return this;
            }

            if (isFunction("clearSafetyNetAttestation")) {
                // Removes the stored attestation data through AttestationHelper and reports
                // success.
                AttestationHelper.clearSafetyNet();

                return setSuccess(null);
            }

            if (isFunction("startPlayIntegrityAttestation")) {

                // Play Integrity attestation is delegated entirely; the Call returned by
                // PlayIntegrityAttestation.run becomes the result.
                return PlayIntegrityAttestation.run(this);

            }


            if (isFunction("startSafetyNetAttestation")) {

                // Remove anything about SafetyNet
                AttestationHelper.clearSafetyNet();

                AppLog.i(TAG, "client version:" +
                        GoogleApiAvailability.getInstance().getClientVersion(getContext()));
                AppLog.i(TAG, "apk version:" +
                        GoogleApiAvailability.getInstance().getApkVersion(getContext()));

                // Unless skipVersionTest is set, Play services must be available and must also
                // pass the check with minimum APK version 13000000. Either failure ends with
                // NoSuchMethodError and a prompt message.
                if (!getB("skipVersionTest")) {


                    if (GoogleApiAvailability.getInstance().
                            isGooglePlayServicesAvailable(getContext())
                            != ConnectionResult.SUCCESS) {
                        setFailure(ErrorTag.NoSuchMethodError, "Prompt user to update Google Play services.");
                        return this;
                    }
                    int version = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext(), 13000000);

                    if (version != ConnectionResult.SUCCESS) {
                        setFailure(ErrorTag.NoSuchMethodError, "Prompt user to update Google Play services (2).");
                        return this;
                    }
                }

                // The earlier result and statement are removed and the status set to Requested
                // before the asynchronous attestation starts. The status stays Requested until a
                // listener replaces it.
                DBB().remove(Constants.Keys.SafetyNetAttestationResult.toString());
                DBB().remove(Constants.Keys.SafetyNetAttestationStatement.toString());

                DBB().setString(Constants.Keys.SafetyNetAttestation.toString(),
                        AttestationHelper.Status.Requested.name());

                // One single-thread executor runs the setup and all three listeners. The
                // completion listener shuts it down once the task has finished, whether it
                // succeeded or failed.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    String pkg = getContext().getPackageName();

                    // The digests of this app's signing certificates and the request time are
                    // captured before attest. validateSafetyNetResponsePayload later compares them
                    // with the response, together with the nonce and package name.
                    List<String> x = Utils.calcApkCertificateDigests(getContext(), pkg);
                    long now = System.currentTimeMillis();

                    SafetyNet.getClient(getContext())
                            .attest((getS("nonce")).getBytes(), getS("apiKey"))
                            .addOnSuccessListener(executor, attestationResponse -> {
                                SafetyNetResponse response = AttestationHelper.parseJsonWebSignature(attestationResponse.getJwsResult());
                                if (response != null) {

                                    JSONObject obj = response.toJson();

                                    AppLog.i(TAG, "safety net log:" + obj);

                                    // The checks run in order: CTS profile mismatch, then basic
                                    // integrity, then payload validation. Only a passed validation
                                    // stores a result and a statement. If validation returns
                                    // false, no key is written and the status stays Requested.
                                    if (!response.isCtsProfileMatch()) {
                                        AppLog.w(TAG, "Invalid CTS profile match");
                                        DBB().setString(Constants.Keys.SafetyNetAttestationResult.toString(), null);
                                        DBB().setString(Constants.Keys.SafetyNetAttestation.toString(), AttestationHelper.Status.Error6_CtsProfileMismatch.name());
                                    } else if (!response.isBasicIntegrity()) {
                                        AppLog.w(TAG, "Invalid basic integrity");
                                        DBB().setString(Constants.Keys.SafetyNetAttestationResult.toString(), null);
                                        DBB().setString(Constants.Keys.SafetyNetAttestation.toString(), AttestationHelper.Status.Error7_InvalidBasicIntegrity.name());

                                    } else {

                                        AppLog.w(TAG, "Valid response");

                                        if (AttestationHelper.validateSafetyNetResponsePayload(getS("nonce"), response, pkg, now, x)) {
                                            DBB().setString(Constants.Keys.SafetyNetAttestation.toString(), AttestationHelper.Status.Success.name());

                                            // The APK identity fields are removed from the JSON
                                            // before it is stored as the attestation result.
                                            obj.remove("apkCertificateDigestSha256");
                                            obj.remove("apkDigestSha256");
                                            obj.remove("apkPackageName");

                                            DBB().setString(Constants.Keys.SafetyNetAttestationResult.toString(), obj.toString());

                                            // The statement keeps only advice, evaluation type and
                                            // timestamp, which reportSafetyNet sends separately
                                            // from the full result.
                                            JSONObject preStatement = new JSONObject();

                                            JS.putS(preStatement, "advice", response.getAdvice());
                                            JS.putS(preStatement, "evaluation", response.getEvaluationType());
                                            JS.putL(preStatement, "timestamp", response.getTimestampMs());

                                            DBB().setString(Constants.Keys.SafetyNetAttestationStatement.toString(), preStatement.toString());
                                        }

                                    }
                                }
                                // reportSafetyNet runs even when parsing returned null, in which
                                // case the status sent is still Requested.
                                reportSafetyNet();
                            })
                            .addOnFailureListener(executor, e -> {
                                // An error occurred while communicating with the service.
                                if (e instanceof ApiException) {
                                    // An error with the Google Play services API contains some
                                    // additional details.
                                    ApiException ae = (ApiException) e;
                                    // API errors and all other errors get different status values;
                                    // in both cases the message is stored as the result before the
                                    // report.
                                    AppLog.w(TAG, "SafetyNetAttestation onFailure:" + ae.getMessage());
                                    DBB().setString(Constants.Keys.SafetyNetAttestationResult.toString(), ae.getMessage());
                                    DBB().setString(Constants.Keys.SafetyNetAttestation.toString(), AttestationHelper.Status.Error4_SafetyNetApiException.name());
                                } else {
                                    // A different, unknown type of error occurred.
                                    Log.d(TAG, "SafetyNetAttestation onFailure: " + e.getMessage());
                                    DBB().setString(Constants.Keys.SafetyNetAttestationResult.toString(), e.getMessage());

                                    DBB().setString(Constants.Keys.SafetyNetAttestation.toString(), AttestationHelper.Status.Error5_SafetyNetGeneric.name());
                                }

                                reportSafetyNet();


                            })
                            .addOnCompleteListener(executor, t -> executor.shutdown());

                });

                // Success here only means the attestation was started. Its outcome arrives later
                // through reportSafetyNet.
                setSuccess(null);

                return this;
            }


            if (isFunction("setBackupServiceEnabled")) {
                // The flag is passed as given; a later block with the same name is never reached
                // because this one matches first.
                manager.setBackupServiceEnabled(component, getB("enabled"));

                setSuccess(null);
                return this;
            }


            if (isFunction("setNetworkLoggingEnabled")) {
                manager.setNetworkLoggingEnabled(component, getB("enabled"));

                setSuccess(null);
                return this;
            }


            if (isFunction("setManagedProfileMaximumTimeOff")) {

                // Below API 30 this branch and the next two return a plain failure; they do not
                // report success without applying anything.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    manager.setManagedProfileMaximumTimeOff(component, getL("timeoutMillis"));
                    setSuccess(null);
                    return this;
                }

                fail();
                return this;
            }


            if (isFunction("setCommonCriteriaModeEnabled")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    manager.setCommonCriteriaModeEnabled(component, getB("enabled"));
                    setSuccess(null);
                    return this;
                }

                fail();
                return this;
            }


            if (isFunction("setConfiguredNetworksLockdownState")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    manager.setConfiguredNetworksLockdownState(component, getB("lockdown"));
                    setSuccess(null);
                    return this;
                }

                fail();
                return this;
            }


            if (isFunction("setLogoutEnabled")) {

                // Below API 28 the logout setting is skipped but success is still reported;
                // setEndUserSessionMessage and setStartUserSessionMessage act the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.setLogoutEnabled(component, getB("enabled"));
                }
                setSuccess(null);
                return this;
            }


            if (isFunction("setDeviceOwnerLockScreenInfo")) {
                manager.setDeviceOwnerLockScreenInfo(component, getS("info"));

                setSuccess(null);
                return this;
            }


            if (isFunction("setFactoryResetProtectionPolicyAll")) {
                // Both factory-reset-protection commands are delegated, with the current manager
                // and component passed in. The helper's returned Call is the result.
                return Android11_12_FRP.run(this, manager, component);

            }

            if (isFunction("setFactoryResetProtectionPolicy")) {
                return Android11_12_FRP.runSingle(this, manager, component);

            }
            if (isFunction("setEndUserSessionMessage")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.setEndUserSessionMessage(component, getS("message"));
                }
                setSuccess(null);
                return this;
            }


            if (isFunction("setShortSupportMessage")) {
                manager.setShortSupportMessage(component, getS("message"));

                setSuccess(null);
                return this;
            }


            if (isFunction("setLocationEnabled")) {

                // Location can only be switched on API 30 and later; older levels fail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    manager.setLocationEnabled(component, getB("enabled"));
                    setSuccess(null);

                    return this;
                }

                return fail();

            }


            if (isFunction("setPersonalAppsSuspended")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    manager.setPersonalAppsSuspended(component, getB("suspended"));
                    setSuccess(null);
                    return this;
                }
                return fail();

            }

            if (isFunction("setStartUserSessionMessage")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.setStartUserSessionMessage(component, getS("message"));
                }
                setSuccess(null);

                return this;

            }


            if (isFunction("setLongSupportMessage")) {
                manager.setLongSupportMessage(component, getS("message"));

                setSuccess(null);
                return this;
            }

            if (isFunction("setOrganizationColor")) {
                // The color is an int passed as given to the platform.
                manager.setOrganizationColor(component, getI("color"));

                setSuccess(null);
                return this;
            }


            if (isFunction("setOrganizationName")) {
                manager.setOrganizationName(component, getS("title"));

                setSuccess(null);
                return this;
            }


            if (isFunction("setCameraDisabled")) {

                manager.setCameraDisabled(component, getB("disabled"));
                setSuccess(null);
                return this;

            }

            if (isFunction("setCrossProfileCallerIdDisabled")) {

                manager.setCrossProfileCallerIdDisabled(component, getB("disabled"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setGlobalSetting")) {
                // Writes a global setting by name. Which names are accepted is decided by the
                // platform, which throws for names it does not allow to this admin.
                manager.setGlobalSetting(component, getS("setting"), getS("value"));
                setSuccess(null);
                return this;
            }

            if (isFunction("showStatus")) {
                // Logs platform version, app version and storage paths for diagnosis. Only success
                // goes back to the caller.
                AppLog.w(TAG, "STATUS@public folder:" + Util.getPublicFolder().getAbsolutePath());
                AppLog.w(TAG, "STATUS@sdkint:" + Build.VERSION.SDK_INT);
                AppLog.w(TAG, "STATUS@release:" + Build.VERSION.RELEASE);
                AppLog.w(TAG, "STATUS@codename:" + Build.VERSION.CODENAME);
                AppLog.w(TAG, "STATUS@app-version:" + getContext().getString(R.string.app_version));
                AppLog.w(TAG, "STATUS@storagedirectory:" + Environment.getExternalStorageDirectory());
                AppLog.w(TAG, "STATUS@datadirectory:" + Environment.getDataDirectory());
                AppLog.w(TAG, "STATUS@downloadcachedir:" + Environment.getDownloadCacheDirectory());
                AppLog.w(TAG, "STATUS@cachedir:" + ApplicationContext.getContext().getCacheDir());
                AppLog.w(TAG, "STATUS@datadir:" + ApplicationContext.getContext().getDataDir());
                AppLog.w(TAG, "STATUS@filesdir:" + ApplicationContext.getContext().getFilesDir());

                setSuccess(null);
                return this;
            }


            if (isFunction("setRequiredStrongAuthTimeout")) {

                // The timeout in milliseconds goes to the platform unchanged.
                manager.setRequiredStrongAuthTimeout(component, getL("timeoutMs"));

                setSuccess(null);
                return this;
            }
            if (isFunction("setDevicePasswordPolicy")) {

                // Each setting is applied only when its key is present, and each in its own try
                // block. A rejected value is logged and the remaining settings are still applied.
                try {
                    if (has("complexity")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            manager.setRequiredPasswordComplexity(getI("complexity"));
                        }
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "complexity:" + tt.getMessage(), tt);
                }

                try {
                    if (has("qualityByName")) {


                        // An unknown name leaves qualityValue at 0, so no quality is set. When
                        // both qualityByName and quality are given, the numeric quality applied
                        // next is the one left in force.
                        String qualityName = getS("qualityByName").toUpperCase();
                        int qualityValue = 0;

                        if (qualityName.equalsIgnoreCase("ALPHABETIC")) {
                            qualityValue = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                        }
                        if (qualityName.equalsIgnoreCase("ALPHANUMERIC")) {
                            qualityValue = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                        }
                        if (qualityName.equalsIgnoreCase("BIOMETRIC_WEAK")) {
                            qualityValue = DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
                        }
                        if (qualityName.equalsIgnoreCase("COMPLEX")) {
                            qualityValue = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                        }
                        if (qualityName.equalsIgnoreCase("MANAGED")) {
                            qualityValue = DevicePolicyManager.PASSWORD_QUALITY_MANAGED;
                        }
                        if (qualityName.equalsIgnoreCase("NUMERIC_COMPLEX")) {
                            qualityValue = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
                        }
                        if (qualityName.equalsIgnoreCase("SOMETHING")) {
                            qualityValue = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                        }
                        if (qualityName.equalsIgnoreCase("NUMERIC")) {
                            qualityValue = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                        }
                        if (qualityValue != 0) {
                            PasswordQualityHelper.set(manager, component, qualityValue);
                        }
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "minimumLength:" + tt.getMessage(), tt);
                }
                try {
                    if (has("quality")) {
                        PasswordQualityHelper.set(manager, component, getI("quality"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "quality:" + tt.getMessage(), tt);
                }

                try {
                    // A positive minimum length first raises quality to at least NUMERIC through
                    // ensureQuality. The length itself is applied even when it is zero or
                    // negative.
                    if (has("minimumLength")) {
                        if (getI("minimumLength") > 0) {
                            ensureQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                        }

                        manager.setPasswordMinimumLength(component, getI("minimumLength"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "minimumLength:" + tt.getMessage(), tt);
                }
                try {
                    if (has("minimumUpperCase")) {
                        manager.setPasswordMinimumUpperCase(component, getI("minimumUpperCase"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "minimumUpperCase:" + tt.getMessage(), tt);
                }
                try {
                    if (has("minimumLowerCase")) {
                        manager.setPasswordMinimumLowerCase(component, getI("minimumLowerCase"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "minimumLowerCase:" + tt.getMessage(), tt);
                }
                try {
                    if (has("minimumLetters")) {
                        manager.setPasswordMinimumLetters(component, getI("minimumLetters"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "minimumLetters:" + tt.getMessage(), tt);
                }
                try {
                    if (has("minimumNumeric")) {
                        manager.setPasswordMinimumNumeric(component, getI("minimumNumeric"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "minimumNumeric:" + tt.getMessage(), tt);
                }
                try {
                    if (has("minimumSymbols")) {
                        manager.setPasswordMinimumSymbols(component, getI("minimumSymbols"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "minimumSymbols:" + tt.getMessage(), tt);
                }
                try {
                    if (has("minimumNonLetter")) {
                        manager.setPasswordMinimumNonLetter(component, getI("minimumNonLetter"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "minimumNonLetter:" + tt.getMessage(), tt);
                }
                try {
                    if (has("historyLength")) {
                        manager.setPasswordHistoryLength(component, getI("historyLength"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "historyLength:" + tt.getMessage(), tt);
                }

                try {
                    // The platform reads this timeout as milliseconds. Because the value comes
                    // from getI, the largest timeout is 2147483647 ms, about 24.8 days. The same
                    // int limit applies to maximumTimeToLock below.
                    if (has("expirationTimeout")) {
                        manager.setPasswordExpirationTimeout(component, getI("expirationTimeout"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "expirationTimeout:" + tt.getMessage(), tt);
                }

                try {
                    if (has("maximumFailedPasswordsForWipe")) {
                        manager.setMaximumFailedPasswordsForWipe(component, getI("maximumFailedPasswordsForWipe"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "maximumFailedPasswordsForWipe:" + tt.getMessage(), tt);
                }

                try {
                    if (has("maximumTimeToLock")) {
                        manager.setMaximumTimeToLock(component, getI("maximumTimeToLock"));
                    }
                } catch (Throwable tt) {
                    AppLog.w(TAG, "maximumTimeToLock:" + tt.getMessage(), tt);
                }

                try {

                    // Writes the resulting policy to the trace; an error here is logged and does
                    // not stop the compliance check.
                    ParentProfilePolicy.tracePasswordPolicy(manager, component);

                } catch (Throwable tt) {
                    AppLog.w(TAG, "TRACE:" + tt.getMessage(), tt);
                }

                // checkCompliance defaults to true when the parameter is missing.
                boolean checkCompliance = true;

                if (has("checkCompliance")) {
                    checkCompliance = getB("checkCompliance");
                }

                if (checkCompliance)
                    try {
                        // a quality is required but the current password does not meet it
                        boolean needsNewPassword = manager.getPasswordQuality(component) > 0
                                && !manager.isActivePasswordSufficient();

                        // The policy flag is chosen by parentDevice, which is true when either the
                        // parameter or the payload target selected the parent profile.
                        if (parentDevice) {
                            PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, needsNewPassword);
                        } else {
                            PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, needsNewPassword);
                        }
                    } catch (Throwable tt) {
                        AppLog.w(TAG, "checkCompliance:" + tt.getMessage(), tt);
                    }


                // The result string is COMPLIANT or NOT_COMPLIANT. If the check throws, it stays
                // empty and success is still reported.
                String active = "";
                try {
                    active = (manager.isActivePasswordSufficient() ? "COMPLIANT" : "NOT_COMPLIANT");
                } catch (Throwable tt) {
                    AppLog.w(TAG, "checkCompliance:" + tt.getMessage(), tt);

                }
                setSuccess(active);
                return this;
            }


            if (isFunction("setKeyguardDisabledFeatures")) {
                // Waits one second after applying the keyguard features before reporting success.
                manager.setKeyguardDisabledFeatures(component, getI("which"));
                Thread.sleep(1000);

                setSuccess(null);
                return this;
            }

            if (isFunction("setLockTaskFeatures")) {
                // Below API 28 the lock-task features are skipped but success is still reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.setLockTaskFeatures(component, getI("flags"));
                }
                setSuccess(null);
                return this;
            }


            if (isFunction("disableAllAppsExcept")) {
                // The list is built from the enabled launcher apps, all launcher apps, or both,
                // depending on two flags. With both set a package can appear twice and is then
                // handled twice. Whitelist matching ignores case, and every package not listed is
                // passed to enableApp with false.
                ArrayList<String> allApps = InventoryHelper.findLauncherApps();
                ArrayList<String> disableApps = new ArrayList<>();

                if (getB("addEnabled")) {
                    disableApps.addAll(InventoryHelper.findEnabledApps(allApps, manager, component));
                }

                if (getB("addLaunched")) {
                    disableApps.addAll(allApps);
                }

                for (String pkgName : disableApps) {
                    boolean found = false;
                    for (String exception : getStringArray("whitelist")) {
                        if (exception.equalsIgnoreCase(pkgName)) {
                            found = true;
                            AppLog.w(TAG, "Except:" + pkgName);
                            break;
                        }
                    }
                    if (!found) {
                        AppLog.w(TAG, "Disabling:" + pkgName);
                        enableApp(pkgName, false);
                    }
                }
                return setSuccess(null);
            }


            if (isFunction("wipeData")) {


                // With connect set, the wipe is deferred. The flags, mode and parent choice are
                // saved, an audit event is pushed, WipeState is set to 2 and a forced connection
                // with the OnWipe source is requested. Nothing is wiped in this branch.
                if (getB("connect")) {

                    MDM.DB().setLong("wipe_flags", getI("flags"));
                    MDM.DB().setString("wipe_mode", "wipeData");
                    MDM.DB().setLong("wipe_parent", getB("parentDevice") ? 1 : 0);


                    AuditLogPolicy.push(AuditLogPolicy.EventType.Stop, AuditLogPolicy.Level.Info, "wipe");
                    MDM.DB().setString(Constants.Keys.WipeState.toString(), "" + 2);


                    MDMWrapper.forceConnection(getContext(),
                            PeriodicScheduler.Source.OnWipe, false);


                    return setSuccess(null);

                } else {

                    // Immediate path: restrictions are removed first. With no delay the requested
                    // flags are tried, and if wipeData throws, the wipe is retried with 0. A delay
                    // starts a thread that sleeps waitBeforeMs and then wipes with the requested
                    // flags, without the retry. Example: waitBeforeMs 3000 reports success at once
                    // and wipes about three seconds later.
                    WipeHelper.removeRestrictions();

                    long waitFor = getL("waitBeforeMs");
                    if (waitFor == 0) {
                        try {
                            manager.wipeData(getI("flags"));
                        } catch (Throwable e) {
                            manager.wipeData(0);
                        }

                    } else {
                        new Thread(() -> {
                            try {
                                Thread.sleep(waitFor);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            manager.wipeData(getI("flags"));
                        }).start();
                    }

                }

                return setSuccess(null);
            }

            if (isFunction("setWipeFlags")) {

                // Stores the flags for a later wipe without wiping now.
                MDM.DB().setLong("wipe_flags", getI("flags"));

                return setSuccess(null);
            }


            if (isFunction("wipeDevice")) {

                // The connect path is the same deferred wipe as wipeData, saved with mode
                // wipeDevice.
                if (getB("connect")) {


                    MDM.DB().setLong("wipe_flags", getI("flags"));
                    MDM.DB().setString("wipe_mode", "wipeDevice");
                    MDM.DB().setLong("wipe_parent", getB("parentDevice") ? 1 : 0);

                    AuditLogPolicy.push(AuditLogPolicy.EventType.Stop, AuditLogPolicy.Level.Info, "wipe");
                    MDM.DB().setString(Constants.Keys.WipeState.toString(), "" + 2);


                    MDMWrapper.forceConnection(getContext(),
                            PeriodicScheduler.Source.OnWipe, false);


                    return setSuccess(null);
                } else {

                    WipeHelper.removeRestrictions();
                    // wipeDevice is used only on API 34 and later when MDM.DO() is true. It falls
                    // back first to wipeDevice with 0 and then to wipeData with 0. The delayed
                    // variant has no fallback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && MDM.DO()) {

                        long waitFor = getL("waitBeforeMs");
                        if (waitFor == 0) {

                            try {
                                manager.wipeDevice(getI("flags"));
                            } catch (Throwable e) {
                                try {
                                    manager.wipeDevice(0);
                                } catch (Throwable e2) {
                                    manager.wipeData(0);
                                }
                            }
                        } else {
                            new Thread(() -> {
                                try {
                                    Thread.sleep(waitFor);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                                manager.wipeDevice(getI("flags"));
                            }).start();
                        }


                        return setSuccess(null);
                    }
                }

                // In every other case control reaches wipeData with the given flags, retried with
                // 0, and the result is reported as NoSuchMethodError.
                try {
                    manager.wipeData(getI("flags"));
                } catch (Throwable e) {
                    manager.wipeData(0);
                }

                return setFailure(ErrorTag.NoSuchMethodError);
            }


            if (isFunction("enableAllApps")) {

                // For each known app: enables it as a system app, unhides it and, on API 28 and
                // later, installs the existing package for this user. Failures are caught per
                // package, so one package that fails does not stop the rest.
                for (String pkgName : InventoryHelper.findAllApps()) {

                    try {
                        manager.enableSystemApp(component, pkgName);
                        manager.setApplicationHidden(component, pkgName, false);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                            manager.installExistingPackage(component, pkgName);

                        }

                        AppLog.w(TAG, "Enabling OK:" + pkgName);
                    } catch (Throwable tt) {
                        AppLog.w(TAG, "Enabling FAIL:" + pkgName + " " + tt.getMessage());
                    }
                }

                return setSuccess(null);
            }

            if (isFunction("traceKiosk")) {


                // Logs, for each lock-task package, whether the platform permits it to lock, and
                // on API 28 and later the current feature flags.
                for (String pkg : manager.getLockTaskPackages(component)) {
                    AppLog.i(TAG, "isTaskLockPermitted:" + pkg + "=>" + manager.isLockTaskPermitted(pkg));
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AppLog.i(TAG, "getLockTaskFeatures:" + manager.getLockTaskFeatures(component));
                }

                return setSuccess(null);
            }


            if (isFunction("promptLockTask")) {

                // The key joins the LockTaskApp type and the package name, so add and remove
                // requests for the same package use the same entry in PolicyUserCommandsList.
                // clearPolicyTimer is called after either change.
                String key = Constants.PolicyType.LockTaskApp + "-" + getS("packageName");

                if (getB("remove")) {

                    DBB().removeByKey(Constants.Collections.PolicyUserCommandsList.toString(),
                            key);
                    MDMWrapper.getInstance().clearPolicyTimer();
                    setSuccess(null);
                    return this;

                } else {

                    JSONObject content = new JSONObject();
                    content.put("type", Constants.PolicyType.LockTaskApp.toString());
                    content.put("packageName", getS("packageName"));
                    content.put("mainText", getS("mainText"));
                    content.put("buttonText", getS("buttonText"));
                    content.put("key", key);

                    AppLog.d(TAG, "content:" + content);

                    DBB().
                            safePushAs
                                    (Constants.Collections.PolicyUserCommandsList.toString(),
                                            content.optString("key"),
                                            content.toString(), 0);
                    MDMWrapper.getInstance().clearPolicyTimer();

                    setSuccess(null);
                    return this;

                }

            }

            if (isFunction("startLockTaskApplication")) {

                // setLockTaskEnabled needs API 28, so on older levels the app is started without
                // lock task mode. A package with no launch intent gives a plain failure.
                ActivityOptions options = ActivityOptions.makeBasic();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    options.setLockTaskEnabled(true);
                }
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(getS("packageName"));
                if (intent != null) {
                    getContext().startActivity(intent, options.toBundle());
                    return setSuccess(null);
                }

                return fail();


            }


            if (isFunction("setLockTaskPackages")) {


                // packages may be a JSON array or a string. A non-array value is split by
                // getSimpleArray, and an array is copied element by element into a String[].
                if (getParameters().optJSONArray("packages") == null) {
                    LockTaskHelper.apply(manager, component, getSimpleArray(getS("packages")));
                } else {
                    List<String> values = getStringArray("packages");
                    String[] array = new String[values.size()];
                    for (int i = 0; i < values.size(); i++) {
                        array[i] = values.get(i);
                    }
                    LockTaskHelper.apply(manager, component, array);
                }


                // The packages the platform now reports are logged, so the applied list can be
                // compared with the request.
                for (String pkg : manager.getLockTaskPackages(component)) {
                    AppLog.w(TAG, "Lock Task: " + pkg);
                }
                return setSuccess(null);

            }


            if (isFunction("addUserRestriction")) {

                // With global set, API 34 and later use addUserRestrictionGlobally; older levels
                // fall back to the per-admin call.
                if (getB("global")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        manager.addUserRestrictionGlobally(getS("key"));
                    } else {
                        manager.addUserRestriction(component, getS("key"));
                    }
                } else {
                    manager.addUserRestriction(component, getS("key"));

                }
                setSuccess(null);
                return this;
            }

            if (isFunction("setKeyguardDisabled")) {

                // Turns the keyguard off or back on for this admin; the boolean returned by the
                // platform is not checked.
                manager.setKeyguardDisabled(component, getB("disabled"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setKiosk")) {

                String[] sa = getSimpleArray(getS("packages"));

                // Success is set before the extra kiosk steps; an empty package list stops after
                // applying the lock-task packages.
                LockTaskHelper.apply(manager, component, sa);

                setSuccess(null);

                if (sa.length > 0) {

                    // A non-empty list keeps the screen on while charging, stores the first
                    // package as the boot app and launches it. Example: BATTERY_PLUGGED_AC, USB
                    // and WIRELESS are 1, 2 and 4, so the setting written is the string 7.
                    manager.setGlobalSetting(component, "stay_on_while_plugged_in",
                            Integer.toString(BatteryManager.BATTERY_PLUGGED_AC
                                    | BatteryManager.BATTERY_PLUGGED_USB
                                    | BatteryManager.BATTERY_PLUGGED_WIRELESS));
                    DBB().setString(Constants.Keys.AFW_COSU_BootAppPackageName.toString(), sa[0]);
                    AFWHelper.launchKioskApp(getContext(), sa[0]);


                }

                return this;
            }

            if (isFunction("setMasterVolumeMuted")) {

                manager.setMasterVolumeMuted(component, getB("on"));
                setSuccess(null);
                return this;
            }

            if (isFunction("setPermittedInputMethods")) {
                // The package names are parsed by getArray; the boolean from
                // setPermittedInputMethods decides success through mustBeTrue.
                mustBeTrue(
                        manager.setPermittedInputMethods(component, getArray(getS("packageNames")))
                );
                setSuccess(null);
                return this;
            }

            if (isFunction("setSuspendedPackages")) {

                // input is checked for null only for the log. requireNonNull in the loop then
                // throws for null, and the outer handler reports it. setPackagesSuspended returns
                // the packages it could not change, and those are logged.
                String[] input = getSimpleArray(getS("packageNames"));
                if (input == null) {
                    Log.i(TAG, "packages:" + getS("packageNames") + "=>NULL");
                } else {
                    Log.i(TAG, "packages:" + getS("packageNames") + "=>" + input.length);
                }

                for (int i = 0; i < Objects.requireNonNull(input).length; i++) {
                    AppLog.i(TAG, "input " + i + "=" + input[i]);
                }

                String[] output = manager.setPackagesSuspended(component,
                        input, getB("suspended"));
                for (int i = 0; i < output.length; i++) {
                    AppLog.i(TAG, "output " + i + "=" + output[i]);
                }

                setSuccess(null);
                return this;
            }

            if (isFunction("setProfileEnabled")) {
                // Turns on the managed profile; no result is set here.
                manager.setProfileEnabled(component);
                return this;
            }


            if (isFunction("setProfileName")) {
                // Names the profile with the given text and reports success.
                manager.setProfileName(component, getS("profileName"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setScreenCaptureDisabled")) {
                // The flag is passed unchanged, and success follows without a check.
                manager.setScreenCaptureDisabled(component, getB("disabled"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setSecureSetting")) {
                // For install_non_market_apps a rejected value is retried once with the fixed text
                // no_install_unknown_sources. Any other setting is written once, and an error goes
                // to the outer handler.
                String setting = getS("string");
                if (StringHelper.equals(setting, "install_non_market_apps")) {
                    try {
                        manager.setSecureSetting(component, setting, getS("value"));
                    } catch (Throwable err) {
                        AppLog.w(TAG, "failed to:" + err.getMessage());
                        manager.setSecureSetting(component, setting, "no_install_unknown_sources");

                    }
                } else {
                    manager.setSecureSetting(component, setting, getS("value"));
                }
                setSuccess(null);
                return this;
            }


            if (isFunction("setUninstallBlocked")) {
                // The flag is passed unchanged; success is set without reading back the blocked
                // state.
                manager.setUninstallBlocked(component, getS("packageName"), getB("uninstallBlocked"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setUsbDataSignalingEnabled")) {

                // Three outcomes: applied on API 31 and later when the device allows USB data
                // signaling to be disabled, UsbDataSignalingDisableNotSupported when it does not,
                // and a plain failure below API 31.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (manager.canUsbDataSignalingBeDisabled()) {
                        manager.setUsbDataSignalingEnabled(getB("enabled"));
                        setSuccess(null);
                        return this;
                    } else {
                        setFailure(ErrorTag.UsbDataSignalingDisableNotSupported);
                        return this;
                    }

                } else {
                    return fail();
                }

            }


            if (isFunction("setCarrierConfig")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    final CarrierConfigManager carrierManager =
                            (CarrierConfigManager) getContext().getSystemService(Context.CARRIER_CONFIG_SERVICE);

                    // Ensure the system has the proper permission, otherwise reading carrier config data can fail.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return setFailure(ErrorTag.InvalidPackage);
                    }


                    // The value is written into the config only when getConfig returned one, using
                    // value_type to pick the put method. An unknown type returns InvalidType at
                    // once.
                    PersistableBundle config = carrierManager.getConfig();
                    if (config != null) {

                        String value_type = getS("value_type");

                        switch (value_type) {

                            case "Boolean":
                                config.putBoolean(getS("key"), getB("value"));

                                break;
                            case "Integer":
                                config.putInt(getS("key"), getI("value"));

                                break;
                            case "Double":
                                config.putDouble(getS("key"), getD("value"));

                                break;
                            case "Long":
                                config.putLong(getS("key"), getL("value"));

                                break;
                            case "String":
                                config.putString(getS("key"), getS("value"));
                                break;

                            default:
                                return setFailure(ErrorTag.InvalidType);
                        }
                    }

                    // isConfigForIdentifiedCarrier chooses between the two failing results: fail
                    // when the config belongs to an identified carrier, BadRequest otherwise.
                    // Neither path reports success.
                    boolean isSuccess = CarrierConfigManager.isConfigForIdentifiedCarrier(config);
                    AppLog.i("2gConf", String.valueOf(isSuccess));

                    if (isSuccess) {
                        // getConfig hands over a copy, and only a privileged or carrier app can
                        // apply carrier config, so the value was not set.
                        return fail();
                    } else {
                        setFailure(ErrorTag.BadRequest);
                        return this;
                    }

                } else {

                    return fail();
                }

            }


            if (isFunction("uninstallAllUserCaCerts")) {
                // Same removal as the earlier uninstallAllUserCaCerts block, which matches this
                // name first.
                manager.uninstallAllUserCaCerts(component);
                UserCertificateHelper.removeIdentity(false);
                setSuccess(null);
                return this;
            }

            if (isFunction("addCrossProfileWidgetProvider")) {
                mustBeTrue(manager.addCrossProfileWidgetProvider(component, getS("packageName")));
                return this;
            }


            if (isFunction("playSound")) {
                try {


                    // trigger is called only when the helper reports it has not already been
                    // triggered, so a repeated request does not call it again. An exception from
                    // the helper gives a plain failure.
                    if (!SoundHelper.triggered()) {
                        SoundHelper.trigger();

                    }

                    Log.d(TAG, "#### Play Sound: Success");
                    setSuccess(null);
                    return this;
                } catch (Exception ex) {
                    Log.d(TAG, "#### PlaySound: " + ex.getMessage());
                    return fail();
                }
            }


            if (isFunction("setSystemSetting")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // Below API 28 the system setting is skipped but success is still reported.
                    manager.setSystemSetting(component, getS("setting"), getS("value"));

                }
                setSuccess(null);
                return this;
            }
            if (isFunction("clearPassword")) {


                // Builds a new MDMDeviceAdmin from the app context and resets the password with
                // its manager instead of the manager field.
                MDMDeviceAdmin admin = new MDMDeviceAdmin(MDMWrapper.getInstance()
                        .getAppContext());

                ResetPasswordHelper.reset(getS("password"), getI("flags"), admin.getManager());

                setSuccess(null);
                return this;

            }


            if (isFunction("resetAutolockLegacy")) {
                AutolockPolicy.reset();
                setSuccess(null);
                return this;
            }


            if (isFunction("setVerbosity")) {
                // Both values are static fields changed in memory; this branch does not write them
                // to storage.
                Release.VERBOSE = getB("verbose");
                ApplicationContext.TRACE_APPS = getB("traceApps");

                setSuccess(null);
                return this;
            }


            if (isFunction("showAllLogsAsWarnings")) {
                // Changes ApplicationContext.VERBOSE in memory only.
                ApplicationContext.VERBOSE = getB("enabled");
                setSuccess(null);
                return this;
            }


            if (isFunction("showApps")) {

                // Reports success without doing anything else.
                setSuccess(null);
                return this;
            }


            if (isFunction("exportLogs")) {
                // Calls AppLog.generatePublicLog and reports success.
                AppLog.generatePublicLog();
                setSuccess(null);
                return this;
            }
            if (isFunction("testException")) {
                // Throws a Throwable, which the outer handler reports as SevereException with its
                // text.
                throw new Throwable("HELLO WORLD");
            }
            if (isFunction("runCommands")) {

                // Runs the named command file through PushNotificationHelper and reports success
                // without checking what it did.
                PushNotificationHelper.run(getS("file"));

                setSuccess(null);
                return this;
            }

            if (isFunction("showNotification")) {

                // Opens a generic notification with the given title and ticker under id 50001,
                // leading to DefaultActivity.
                MDMWrapper.getInstance()
                        .openGenericNotification(getS("title"),
                                getS("ticker"),
                                50001,
                                false,
                                DefaultActivity.class);
                setSuccess(null);
                return this;
            }


            if (isFunction("connect")) {
                // Sets the FORCE_CONNECTION request flag and triggers the scheduler with the
                // OnPush source. A second block with the same name further down does the same.
                MDMWrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), getContext());
                PeriodicScheduler.trigger(PeriodicScheduler.Source.OnPush);
                setSuccess(null);
                return this;
            }


            if (isFunction("onUserSwitch")) {

                AppLog.i(TAG, "On user switch");
                // Same steps as connect, after ManagedUserHelper.beforeConnection is called with
                // true, true.
                ManagedUserHelper.beforeConnection(true, true);
                MDMWrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), getContext());
                PeriodicScheduler.trigger(PeriodicScheduler.Source.OnPush);
                setSuccess(null);
                return this;
            }


            if (isFunction("notifyUser")) {
                // Queues the whole parameter JSON in pushCommands and triggers OnPushCommand, so
                // the command is handled later and not here.
                MDM.DB().safePush("pushCommands", getParameters().toString(), 0);
                PeriodicScheduler.trigger(PeriodicScheduler.Source.OnPushCommand);
                setSuccess(null);
                return this;
            }


            if (isFunction("ping")) {


                // A pong with the last connection result and the last attempt time is posted only
                // when sendPong is set. Success is reported in both cases.
                if (getB("sendPong")) {
                    JSONObject object = new JSONObject();
                    object.put("action", "pong");
                    object.put("lastConnection", ConnectionStatusHelper.getLastConnectionResult());
                    object.put("attemptedAt", AntiDozeHelper.getLastConnectionAttemptTime());
                    WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(),
                            object.toString());
                }
                setSuccess(null);
                return this;
            }


            if (isFunction("locate")) {


                // Same server-requested location update as locateDevice.
                LocationPolicyManager.TT_onLocationRequestedByServer();

                setSuccess(null);
                return this;
            }


            if (isFunction("connect")) {

                MDMWrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), getContext());
                PeriodicScheduler.trigger(PeriodicScheduler.Source.OnPush);
                setSuccess(null);
                return this;
            }


            if (isFunction("lockParentProfile")) {
                DevicePolicyManager parent = manager.getParentProfileInstance(component);
                parent.lockNow();
                setSuccess(null);
                return this;
            }


            if (isFunction("setCrossProfileContactsSearchDisabled")) {

                // Neither this branch nor the two setBluetoothContactSharingDisabled blocks below
                // sets a result.
                manager.setCrossProfileContactsSearchDisabled(component, getB("disabled"));
                return this;
            }

            if (isFunction("deleteLocalContacts")) {

                // Removes all contacts imported through ImportVCard.
                ImportVCard.deleteAll();
                setSuccess(null);
                return this;
            }

            if (isFunction("setCrossProfilePackages")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Collects the package list into a set, which drops duplicates, and logs each
                    // entry before applying it on API 30 and later.
                    Set<String> pkgs = new HashSet<>();
                    for (String pkg : getStringArray("packages")) {
                        pkgs.add(pkg);
                        AppLog.w(TAG, "package:" + pkg);
                    }
                    manager.setCrossProfilePackages(component, pkgs);

                    setSuccess(null);
                    return this;
                } else {
                    return fail();
                }
            }

            if (isFunction("setCredentialManagerPolicy")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On API 34 and later the policy number and the package set are wrapped in a
                    // PackagePolicy. Older levels fail. The caller-ID and contacts access policies
                    // below work the same way.
                    HashSet<String> pkgs = new HashSet<>(getStringArray("packages"));
                    manager.setCredentialManagerPolicy(new PackagePolicy(getI("policy"), pkgs));
                    setSuccess(null);
                    return this;
                }
                return fail();
            }

            if (isFunction("clearCredentialManagerPolicy")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Passing null removes the credential manager policy on API 34 and later.
                    manager.setCredentialManagerPolicy(null);
                    setSuccess(null);
                    return this;
                }
                return fail();
            }

            if (isFunction("setNativeKiosk")) {
                // Both kiosk flags store the integer value as given in MDM.DB().
                MDM.DB().setLong(Constants.Keys.ForceNativeKiosk.name(), getI("value"));
                return setSuccess(null);
            }

            if (isFunction("setForceUpdateKiosk")) {
                MDM.DB().setLong(Constants.Keys.ForceUpdateKiosk.name(), getI("value"));
                return setSuccess(null);
            }

            if (isFunction("setManagedProfileCallerIdAccessPolicy")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    HashSet<String> pkgs = new HashSet<>(getStringArray("packages"));
                    manager.setManagedProfileCallerIdAccessPolicy(new PackagePolicy(getI("policy"), pkgs));
                    setSuccess(null);
                    return this;
                }
                return fail();
            }

            if (isFunction("setManagedProfileContactsAccessPolicy")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    HashSet<String> pkgs = new HashSet<>(getStringArray("packages"));
                    manager.setManagedProfileContactsAccessPolicy(new PackagePolicy(getI("policy"), pkgs));
                    setSuccess(null);
                    return this;
                }
                return fail();
            }

            if (isFunction("setCrossProfileCalendarPackages")) {
                // Below API 29 no result is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Set<String> pkgs = new HashSet<>();
                    for (String pkg : getStringArray("packages")) {
                        pkgs.add(pkg);
                        AppLog.w(TAG, "package:" + pkg);
                    }
                    manager.setCrossProfileCalendarPackages(component, pkgs);
                    setSuccess(null);
                }
                return this;
            }

            if (isFunction("allowCrossProfileCalendarPackages")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // null is passed in place of a package set, and success is set on every API
                    // level.
                    manager.setCrossProfileCalendarPackages(component, null);
                }
                setSuccess(null);
                return this;
            }

            if (isFunction("setBluetoothContactSharingDisabled")) {
                manager.setBluetoothContactSharingDisabled(component, getB("disabled"));
                return this;
            }

            if (isFunction("setBluetoothContactSharingDisabled")) {
                manager.setBluetoothContactSharingDisabled(component, getB("disabled"));
                return this;
            }

            if (isFunction("setCertInstallerPackage")) {
                // Names the certificate installer package; no result is set.
                manager.setCertInstallerPackage(component, getS("installerPackage"));
                return this;
            }

            if (isFunction("setMaximumFailedPasswordsForWipe")) {
                // These single-value setters pass num to the platform as given. Unlike the
                // character-count setters further down, none of them raises the password quality
                // first.
                manager.setMaximumFailedPasswordsForWipe(component, getI("num"));
                setSuccess(null);
                return this;
            }

            if (isFunction("setMaximumTimeToLock")) {
                manager.setMaximumTimeToLock(component, getI("num"));
                setSuccess(null);
                return this;
            }

            if (isFunction("setPasswordExpirationTimeout")) {
                manager.setPasswordExpirationTimeout(component, getI("num"));
                setSuccess(null);
                return this;
            }

            if (isFunction("setPasswordHistoryLength")) {
                manager.setPasswordHistoryLength(component, getI("num"));
                setSuccess(null);
                return this;
            }

            if (isFunction("setPasswordMinimumLength")) {
                manager.setPasswordMinimumLength(component, getI("num"));
                setSuccess(null);
                return this;
            }

            if (isFunction("removeNotificationById")) {

                // The boolean from PolicyList.remove for the given _id decides success.
                mustBeTrue(PolicyList.remove(getS("_id")));

                return this;
            }


            if (isFunction("createWifiProfile")) {

                AppLog.i(TAG, "create wifi profile [BEGIN]");
                // Wi-Fi profile creation is delegated, with the current manager and component, and
                // the helper's Call is the result.
                return WifiProfileHelper.create(this, manager, component);

            }

            if (isFunction("setPasswordMinimumLetters")) {

                // Any positive count first raises quality to at least COMPLEX through
                // ensureQuality. The same pattern repeats for lower-case, non-letter, numeric,
                // symbol and upper-case minimums below.
                if (getI("num") > 0) {
                    ensureQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                }
                manager.setPasswordMinimumLetters(component, getI("num"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setPasswordMinimumLowerCase")) {

                if (getI("num") > 0) {
                    ensureQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                }
                manager.setPasswordMinimumLowerCase(component, getI("num"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setPasswordMinimumNonLetter")) {


                if (getI("num") > 0) {
                    ensureQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                }
                manager.setPasswordMinimumNonLetter(component, getI("num"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setPasswordMinimumNumeric")) {


                if (getI("num") > 0) {
                    ensureQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                }
                manager.setPasswordMinimumNumeric(component, getI("num"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setPasswordMinimumSymbols")) {



                if (getI("num") > 0) {
                    ensureQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                }
                manager.setPasswordMinimumSymbols(component, getI("num"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setPasswordMinimumUpperCase")) {


                if (getI("num") > 0) {
                    ensureQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                }
                manager.setPasswordMinimumUpperCase(component, getI("num"));
                setSuccess(null);
                return this;
            }

            if (isFunction("reboot")) {
                // Only sets the Reboot flag; no reboot is started in this branch.
                MDMWrapper.setFlag(Constants.Flags.Reboot.name(), getContext());
                setSuccess(null);
                return this;
            }

            if (isFunction("setPasswordQuality")) {
                // Sets the quality through PasswordQualityHelper, the same helper that
                // ensureQuality uses.
                PasswordQualityHelper.set(manager, component, getI("quality"));
                setSuccess(null);
                return this;
            }

            if (isFunction("setBackupServiceEnabled")) {
                manager.setBackupServiceEnabled(component, getB("enabled"));
                setSuccess(null);
                return this;
            }


            if (isFunction("allowOverlay")) {
                // Raises or clears the AllowOverlay policy for the user interface to act on.
                PolicyHelper.setPolicy(Constants.PolicyType.AllowOverlay, getB("allow"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setPermissionPolicy")) {
                manager.setPermissionPolicy(component, getI("policy"));
                setSuccess(null);
                return this;
            }

            if (isFunction("getPermissionGrantState")) {
                // The result string is the grant state number prefixed by grant state:.
                int state = manager.getPermissionGrantState(component, getS("packageName"), getS("permission"));
                AppLog.w(TAG, "getPermissionGrantState(" + getS("packageName") + "," + getS("permission") + "=" + state);
                setSuccess("grant state:" + state);
                return this;
            }


            if (isFunction("setPermissionGrantState")) {
                // The boolean from setPermissionGrantState decides success.
                mustBeTrue(manager.setPermissionGrantState(component,
                        getS("packageName"), getS("permission"), getI("grantState")));
                return this;
            }


            if (isFunction("setMacRandomizationSetting")) {

                return setSuccess(null);

            }


            if (isFunction("listPermissions")) {
                // Same query as getPermissionGrantState, but the result is only the number.
                int state = manager.getPermissionGrantState(component, getS("packageName"), getS("permission"));
                AppLog.w(TAG, "Permission:" + state);
                setSuccess("" + state);
                return this;
            }


            if (isFunction("setMinimumRequiredWifiSecurityLevel")) {


                // Below API 33 this branch and disallowAllWifiSsids report NoSuchMethodError.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.setMinimumRequiredWifiSecurityLevel(getI("level"));
                    return setSuccess(null);
                } else {
                    return setFailure(ErrorTag.NoSuchMethodError);
                }
            }


            if (isFunction("disallowAllWifiSsids")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Builds a WifiSsidPolicy from type 0 and an empty SSID set and applies it.
                    ArraySet<WifiSsid> ssid = new ArraySet<>();
                    WifiSsidPolicy policy = new WifiSsidPolicy(0, ssid);
                    manager.setWifiSsidPolicy(policy);
                    return setSuccess(null);
                } else {
                    return setFailure(ErrorTag.NoSuchMethodError);
                }
            }


            if (isFunction("setWifiEnabled")) {

                WifiManager wifiManager =
                        (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);

                // The boolean from setWifiEnabled decides success through mustBeTrue.
                mustBeTrue(wifiManager.setWifiEnabled(getB("enabled")));
                return this;
            }
            if (isFunction("setWifiSsidPolicy")) {

                // acknowledged without applying a policy
                return setSuccess(null);
            }

            if (isFunction("clearWifiSsidPolicy")) {

                // Passing null removes any SSID policy set by this admin.
                manager.setWifiSsidPolicy(null);
                return setSuccess(null);
            }
            if (isFunction("setRotation")) {

                // Passes the enabled flag to RotationHelper and reports success.
                RotationHelper.apply(getB("enabled"));
                return setSuccess(null);
            }

            if (isFunction("setTimeoutSecondsKME")) {

                // Stores the value in a static field of PolicyComplianceActivity, in memory only.
                PolicyComplianceActivity.KME_TIMEOUT = getI("value");
                return setSuccess(null);
            }

            if (isFunction("batteryOptimization")) {

                // Raises or clears the BatteryOptimization policy according to the enable flag.
                PolicyHelper.setPolicy(Constants.PolicyType.BatteryOptimization, getB("enable"));
                return setSuccess(null);
            }

            if (isFunction("registerKioskSettings")) {
                // Grants each Bluetooth permission first to this app and then to the packageName
                // parameter. Each permission has its own try block, so one the platform rejects is
                // skipped and the rest are still granted.
                String[] permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_PRIVILEGED,
                        Manifest.permission.BLUETOOTH};

                for (String pm : permissions) {
                    try {

                        boolean result = manager.setPermissionGrantState(component,
                                getContext().getPackageName(), pm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                        AppLog.i(TAG, "Grant  {" + pm + "(" + result);
                        AppLog.i(TAG, "Grant  {" + pm + "(" + manager.setPermissionGrantState(component,
                                getS("packageName"), pm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED));
                    } catch (Throwable tt) {
                        tt.printStackTrace();
                    }
                }
                return setSuccess(null);
            }

            // UI
            if (isFunction("setBluetooth")) {
                // Grants the Bluetooth permissions to this app, then turns the adapter on or off.
                // must records the adapter's boolean, and a one-second pause follows before
                // returning.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                String[] permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH};

                for (String pm : permissions) {
                    try {

                        boolean result = manager.setPermissionGrantState(component,
                                getContext().getPackageName(), pm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                        AppLog.i(TAG, "Grant  {" + pm + "(" + result);

                    } catch (Throwable tt) {
                        tt.printStackTrace();
                    }
                }
                if (getB("enabled")) {
                    must(bluetoothAdapter.enable());
                } else {
                    must(bluetoothAdapter.disable());
                }
                Thread.sleep(1000);

                return this;

            }


            if (isFunction("requestWriteSettingsPermission")) {

                String permission = getS("permission");

                // Only checks the permission. When it is missing, a WriteSettings policy is raised
                // for the user and the result is REQUESTED; otherwise the result is
                // ALREADY_GRANTED.
                if (ContextCompat.checkSelfPermission(ApplicationContext.getContext(),
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, true);
                    setSuccess("REQUESTED");
                    return this;
                } else {
                    setSuccess("ALREADY_GRANTED");
                    return this;
                }
            }

            // UI
            if (isFunction("setScreenBrightness")) {


                // Writing Settings.System needs the write-settings grant; without it putInt throws
                // and the outer handler reports the failure. The mode is set before the level.
                android.provider.Settings.System.putInt(getContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                android.provider.Settings.System.putInt(getContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, getI("level"));

                setSuccess(null);
                return this;
            }
            // UI
            if (isFunction("setScreenAutomatic")) {

                // Same two writes as setScreenBrightness, but switching to automatic mode before
                // writing the level.
                android.provider.Settings.System.putInt(getContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                android.provider.Settings.System.putInt(getContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, getI("level"));

                setSuccess(null);
                return this;
            }
            if (isFunction("setAlwaysOnVpnPackage")) {
                // Sets the always-on VPN package with optional lockdown. The identical block below
                // matches the same name second.
                manager.setAlwaysOnVpnPackage(component, getS("packageName"), getB("lockdownEnabled"));
                setSuccess(null);
                return this;
            }


            if (isFunction("setAlwaysOnVpnPackage")) {
                manager.setAlwaysOnVpnPackage(component, getS("packageName"), getB("lockdownEnabled"));
                setSuccess(null);
                return this;
            }


            if (isFunction("increase counter")) {
                // Increments a static counter in memory and logs its new value.
                ApplicationContext.counter++;
                Log.w(TAG, "================>" + ApplicationContext.counter);

                return setSuccess(null);
            }

            if (isFunction("grant-All")) {

                // Passes the context to Android10Helper.grantAll and reports success without
                // checking the outcome.
                Android10Helper.grantAll(getContext());

                return setSuccess(null);
            }


            if (isFunction("auto-reinstall")) {

                // immediate reinstalls from this app's own APK path now; otherwise only the
                // ReInstall flag is set.
                if (getB("immediate")) {
                    Android10Helper.autoinstall(getContext(), getContext()
                            .getApplicationInfo().publicSourceDir);
                } else {
                    MDMWrapper.getInstance().setFlag(Constants.Flags.ReInstall.name());
                }

                return setSuccess(null);
            }


            if (isFunction("setAlwaysOnVpnPackageWhitelist")) {

                // The helper reads its own parameters from this call; success is set after it
                // returns.
                SdkHelper.setAlwaysOnVpnPackage(manager, component, this);
                setSuccess(null);
                return this;
            }

            if (isFunction("setPermittedAccessibilityServices")) {

                // The service package names are parsed by getArray; the platform's boolean answer
                // is not checked.
                manager.setPermittedAccessibilityServices(component, getArray(getS("packageNames")));
                setSuccess(null);
                return this;
            }


            if (isFunction("setInventoryUpdateOptimized")) {

                // Stores the flag as 1 or 0 under AppInventoryOptimizeCalculation.
                MDM.DB().setLong(Constants.Keys.AppInventoryOptimizeCalculation.name(),
                        getB("optimize") ? 1 : 0);

                setSuccess(null);
                return this;
            }

            if (isFunction("installApp")) {
                // Installs the given file through the work-account install path and reports
                // success without waiting for the result.
                AppInstallationHelper.installAppUsingAFW(getPayload().getContext(), getS("filename"));
                setSuccess(null);
                return this;
            }

            if (isFunction("uninstallApplication")) {

                String packageName = getS("packageName");
                // After the uninstall request, the package is passed to AppUpdateWorker.saveMDM
                // and to ShortcutHelper's uninstall handler.
                AppInstallationHelper.uninstallAppUsingAFW(getPayload().getContext(), packageName);

                AppUpdateWorker.saveMDM(packageName);
                ShortcutHelper.onApplicationUninstalled(packageName);
                setSuccess(null);
                return this;
            }

            if (isFunction("testLogging")) {

                // Writes one line at each level through both Log and AppLog, plus one to standard
                // output, so the logging paths can be compared.
                Log.e("7P", "Log ERROR");
                Log.w("7P", "Log WARNING");
                Log.i("7P", "Log INFO");
                Log.d("7P", "Log DEBUG");
                AppLog.e("7P", "AppLog ERROR");
                AppLog.w("7P", "AppLog WARNING");
                AppLog.i("7P", "AppLog INFO");
                AppLog.d("7P", "AppLog DEBUG");
                System.out.println("7P- ===== BASIC ======");

                setSuccess(null);
                return this;
            }

            if (isFunction("downloadAndInstallApp")) {
                // The downloaded APK is checked with PreventWrongPackage.valid before install; a
                // rejected file fails with InvalidPackage.
                File file = DownloadHelper.downloadToTempFile(getS("url"), "temp.apk");
                if (!PreventWrongPackage.valid(file)) {
                    return setFailure(ErrorTag.InvalidPackage);
                }
                AppLog.i(TAG, "Install with intent:" + file.getAbsolutePath());
                AppInstallationHelper.installAppUsingAFW(getContext(), file.getAbsolutePath());
                AppLog.i(TAG, "Install with intent [END]:" + file.getAbsolutePath());
                setSuccess(null);
                return this;
            }

            if (isFunction("deleteFile")) {
                // Success only when the file existed under the named storage root and delete
                // returned true. A missing file and a file that could not be deleted both give
                // NotFound. deleteSingleFile below does the same with a full path.
                File root = DownloadHelper.getPath(getS("storage"));
                File target = new File(root, getS("filename"));
                if (target.exists()) {
                    if (target.delete()) {
                        setSuccess(null);
                        return this;
                    }
                }

                setFailure(ErrorTag.NotFound);
                return this;
            }

            if (isFunction("deleteSingleFile")) {

                File target = new File(getS("filename"));
                if (target.exists()) {
                    if (target.delete()) {
                        setSuccess(null);
                        return this;
                    }
                }

                setFailure(ErrorTag.NotFound);
                return this;
            }


            if (isFunction("deleteSingleFolder")) {

                File target = new File(getS("folder"));
                // deleteFolder must first empty the folder, and the folder itself is then deleted.
                // A false from either step gives NotFound. deleteFolder below does the same under
                // a storage root.
                if (FileTools.deleteFolder(target, 0)) {
                    if (target.delete()) {

                        setSuccess(null);
                        return this;
                    }
                }

                setFailure(ErrorTag.NotFound);
                return this;
            }
            if (isFunction("deleteFolder")) {
                File root = DownloadHelper.getPath(getS("storage"));
                File target = new File(root, getS("folder"));
                if (FileTools.deleteFolder(target, 0)) {
                    if (target.delete()) {

                        setSuccess(null);
                        return this;
                    }
                }

                setFailure(ErrorTag.NotFound);
                return this;
            }


            if (isFunction("launchDownloadManager")) {

                // Hands url, file name, description, title and MIME type to ForegroundDownload and
                // reports success without waiting for the download.
                ForegroundDownload.download(getS("url"), getS("filename"), getS("description"), getS("title"), getS("mime"));

                setSuccess(null);
                return this;
            }

            if (isFunction("clearPolicies")) {

                // Removes every queued user policy prompt from the collection.
                DBB()
                        .truncate(Constants.Collections.PolicyUserCommandsList.toString());
                setSuccess(null);

                return this;
            }


            if (isFunction("removeScreenLock")) {
                AppLog.w(TAG, "removeScreenLock [BEGIN]");
                // Calls Knox's CustomDeviceManager to remove the lock screen and logs its return
                // value. Success is reported whatever it returns.
                AppLog.w(TAG, "removeScreenLock [END] returned " + CustomDeviceManager
                        .getInstance()
                        .getSystemManager()
                        .removeLockScreen());

                setSuccess(null);
                return this;
            }


            if (isFunction("promptInstall")) {
                // The APK is downloaded before the remove flag is checked, so a removal request
                // also downloads. The file name joins the current time and the MD5 of the url. The
                // removal key uses the DownloadApp type, while the queued entry's type is
                // InstallDownloadedApp.
                String url = getS("url");
                String m = Algorithms.generateHashMD5(url.getBytes());
                File file = DownloadHelper.downloadToPrivateFile(url, System.currentTimeMillis() + "." + m + ".apk");
                String key = Constants.PolicyType.DownloadApp + "-" + getS("packageName");

                if (getB("remove")) {
                    DBB().removeByKey(Constants.Collections.PolicyUserCommandsList.toString(),
                            key);
                    MDMWrapper.getInstance().clearPolicyTimer();
                    setSuccess(null);
                    return this;

                } else {


                    JSONObject content = new JSONObject();
                    content.put("type", Constants.PolicyType.InstallDownloadedApp.toString());
                    content.put("appName", getS("appTitle"));
                    content.put("packageName", getS("packageName"));
                    content.put("source", url);
                    content.put("downloadFile", Objects.requireNonNull(file).getAbsolutePath());
                    content.put("key", key);

                    AppLog.d(TAG, "content:" + content);

                    // With installAutomatically set and a calling activity present, installation
                    // starts at once. Otherwise the entry is queued for the user under its key.
                    if (getB("installAutomatically")
                            && getPayload().getCallingActivity() != null) {
                        AppManager.installExternalApk(getPayload().getCallingActivity(),
                                new File(content.getString("downloadFile")),
                                content.optString("key"),
                                getPayload().getCallingActivity());

                        setSuccess(null);
                        return this;
                    }

                    DBB().
                            safePushAs
                                    (Constants.Collections.PolicyUserCommandsList.toString(),
                                            content.optString("key"),
                                            content.toString(), 0);
                    MDMWrapper.getInstance().clearPolicyTimer();

                    setSuccess(null);
                    return this;

                }
            }

            if (isFunction("downloadAndInstallWorkProfile")) {
                // After the package check, opens the system package installer on the downloaded
                // file through a FileProvider uri with read permission granted. It then also calls
                // installAppUsingAFW on the same file.
                File file = DownloadHelper.downloadToTempFile(getS("url"), "temp.apk");
                if (!PreventWrongPackage.valid(file)) {
                    return setFailure(ErrorTag.InvalidPackage);
                }

                Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName(), file);
                Intent delivery = new Intent(Intent.ACTION_VIEW, contentUri);
                delivery.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                delivery.setDataAndType(contentUri, "application/vnd.android.package-archive");
                delivery.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                delivery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(delivery);

                AppInstallationHelper.installAppUsingAFW(getPayload().getContext(), file.getAbsolutePath());
                setSuccess(null);
                return this;
            }

            if (isFunction("canRequestPackageInstalls")) {

                // With check set and installs from this app not yet permitted, an enabled request
                // raises the policy to true. Every other case sets the policy to the enabled
                // value.
                if (getB("check") && !getContext().getPackageManager().canRequestPackageInstalls()) {
                    if (getB("enabled")) {
                        PolicyHelper.setPolicy(Constants.PolicyType.CanRequestPackageInstalls, true);
                        setSuccess(null);
                        return this;
                    }
                }

                PolicyHelper.setPolicy(Constants.PolicyType.CanRequestPackageInstalls, getB("enabled"));
                setSuccess(null);
                return this;
            }

            if (isFunction("downloadAndInstallAppUsingKnox")) {
                File file = DownloadHelper.downloadToTempFile(getS("url"), "temp.apk");
                if (!PreventWrongPackage.valid(file)) {
                    return setFailure(ErrorTag.InvalidPackage);
                }

                // After the package check, the boolean from installWithKnox decides success.
                mustBeTrue(InstallationHelper.installWithKnox(file));

                return this;
            }

            if (isFunction("uninstallApp")) {
                // Requests the uninstall and reports success without the AppUpdateWorker and
                // ShortcutHelper steps that uninstallApplication takes.
                AppInstallationHelper.uninstallAppUsingAFW(getPayload().getContext(), getS("packageName"));
                setSuccess(null);
                return this;
            }

            if (isFunction("createPublicFile")) {

                // Only logs the public folder path.
                AppLog.d(TAG, "path:" + Util.getPublicFolder().getAbsolutePath());
                return setSuccess(null);
            }

            if (isFunction("saveStringAt")) {

                Log.w(TAG, "String written");
                // Writes the value and, with show set, reads the same file back into the log.
                // saveAtDownloads below runs the same steps.
                FileTools.save(getS("filename"), getS("value"));


                if (getB("show")) {
                    Log.w(TAG, "Reading string");
                    String content = FileTools.readFile(getS("filename"));
                    Log.w(TAG, "String content: [" + content + "]");
                }
                return setSuccess(null);
            }


            if (isFunction("saveAtDownloads")) {

                Log.w(TAG, "String written");
                FileTools.save(getS("filename"), getS("value"));


                if (getB("show")) {
                    Log.w(TAG, "Reading string");
                    String content = FileTools.readFile(getS("filename"));
                    Log.w(TAG, "String content: [" + content + "]");
                }
                return setSuccess(null);
            }


            if (isFunction("loadString")) {

                Log.w(TAG, "Reading string");
                // Reads the named file only into the log; the content is not returned.
                String content = FileTools.readFile(getS("filename"));
                Log.w(TAG, "String content: [" + content + "]");

                return setSuccess(null);
            }

            if (isFunction("internalSetFlag")) {
                // These internal commands write, set or remove arbitrary entries by name, in the
                // flag list, the encrypted store or stored strings, without checking the name.
                MDMWrapper.setFlag(getS("flagName"), ApplicationContext.getContext());
                return setSuccess(null);
            }

            if (isFunction("internalSetStringKey")) {

                ThreadSafeEncryptedNoSQLStorage.getInstance().setString(getS("name"), getS("value"));
                return setSuccess(null);
            }


            if (isFunction("internalSetLongKey")) {

                ThreadSafeEncryptedNoSQLStorage.getInstance().setLong(getS("name"), getL("value"));
                return setSuccess(null);
            }

            if (isFunction("removeKey")) {

                ThreadSafeEncryptedNoSQLStorage.getInstance().remove(getS("name"));
                return setSuccess(null);
            }


            if (isFunction("removeSuggestedNetwork")) {
                // Suggested-network removal is delegated; the helper's Call is the result.
                return WifiProfileHelper.remove(this);

            }

            if (isFunction("internalRemoveFlag")) {
                MDMWrapper.removeFlag(getS("flagName"), ApplicationContext.getContext());
                return setSuccess(null);
            }

            if (isFunction("removeInternalFile")) {

                AppLog.w(TAG, "removeInternalFile");

                // The boolean from removeStoredString decides success.
                mustBeTrue(MDMWrapper.removeStoredString(getS("name")));
                AppLog.w(TAG, "removeInternalFile [END]");
                return this;
            }


            if (isFunction("setConnectionSettings")) {
                // Stores the whole parameter object as JSON text under server_url.
                MDM.DB().setString("server_url", getParameters().toString());
                setSuccess(null);
                return this;
            }


            if (isFunction("setInternalFile")) {

                AppLog.w(TAG, "setInternalFile");

                MDMWrapper.storeString(ApplicationContext.getContext(), getS("name"), getS("value"));
                setSuccess(null);
                AppLog.w(TAG, "setInternalFile [END]");
                return this;
            }

            if (isFunction("setStatusBarDisabled")) {

                // The boolean from setStatusBarDisabled decides success.
                mustBeTrue(manager.setStatusBarDisabled(component, getB("disabled")));
                return this;
            }

            if (isFunction("addPersistentPreferredActivity")) {
                // Builds a MAIN filter with each given category and makes packageName with
                // className the persistent preferred activity for it. No result is set.
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                for (String category : getStringArray("filters")) {
                    filter.addCategory(category);
                }
                manager.addPersistentPreferredActivity(component,
                        filter,
                        new ComponentName(getS("packageName"), getS("className")));
                return this;
            }

            if (isFunction("clearPackagePersistentPreferredActivities")) {
                // Same as the earlier block with this name, which matches first.
                manager.clearPackagePersistentPreferredActivities(component,
                        getS("packageName"));
                return this;
            }

            if (isFunction("installSystemUpdate")) {

                String url = getS("url");
                // Downloads the file to a private name made from the current time and the url
                // hash. It is exposed through this app's FileProvider authority and, on API 29 and
                // later, passed to installSystemUpdate. Success is reported once the request is
                // handed over, and below API 29 without any install.
                String m = Algorithms.generateHashMD5(url.getBytes());

                File file = DownloadHelper.downloadToPrivateFile(url, System.currentTimeMillis() + "." + m + ".apk");

                Uri uri = FileProvider.getUriForFile(
                        getContext(),
                        "com.norvivel.mdm.android.client.fileprovider",
                        Objects.requireNonNull(file));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    manager.installSystemUpdate(component, uri, new MainThreadExecutor(), new DevicePolicyManager.InstallSystemUpdateCallback() {
                        @Override
                        public void onInstallUpdateError(int errorCode, String errorMessage) {

                        }
                    });
                }

                setSuccess(null);
                return this;
            }
            if (isFunction("setStorageEncryption")) {


                // Maps each encryption status to a result: UNSUPPORTED fails, each other known
                // status becomes a success string with its name, and any other value gives
                // Unspecified.
                int r = manager.setStorageEncryption(component, getB("encrypt"));
                if (r == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
                    return setFailure(ErrorTag.EncryptionFailure);
                }

                if (r == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                    return setSuccess("INACTIVE");
                }

                if (r == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING) {
                    return setSuccess("ACTIVATING");
                }
                if (r == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
                    return setSuccess("ACTIVE");
                }

                if (r == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY) {
                    return setSuccess("ACTIVE_DEFAULT_KEY");
                }

                if (r == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER) {
                    return setSuccess("ACTIVE_PER_USER");
                }

                return setFailure(ErrorTag.Unspecified);

            }


            if (isFunction("clearSystemUpdatePolicy")) {
                // Passing null removes the system update policy.
                manager.setSystemUpdatePolicy(component, null);
                setSuccess(null);
                return this;
            }
            if (isFunction("setSystemUpdatePolicy")) {


                // Success is set first, so a value that matches none of the three names leaves the
                // policy unchanged and still succeeds. The windowed policy takes startTime and
                // endTime as minutes after midnight.
                setSuccess(null);
                String scheduled = getS("value");
                if (scheduled.equals("AutomaticInstallPolicy")) {

                    manager.setSystemUpdatePolicy(component, SystemUpdatePolicy.createAutomaticInstallPolicy());

                }
                if (scheduled.equals("PostponeInstallPolicy")) {

                    manager.setSystemUpdatePolicy(component, SystemUpdatePolicy.createPostponeInstallPolicy());

                }
                if (scheduled.equals("WindowedInstallPolicy")) {

                    manager.setSystemUpdatePolicy(component, SystemUpdatePolicy.createWindowedInstallPolicy(
                            getI("startTime"),
                            getI("endTime")
                    ));

                }
                return this;
            }


            // Reached when no block matched, or when a matched block fell through, as
            // showAuthToken does when verbose logging is off.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);

            return this;
        } catch (NoClassDefFoundError err) {
            setFailure(ErrorTag.NoClassDefFoundError, err.toString());
            AppLog.e(TAG, "Executing  policy function failed: " + err, err);
            return this;
        } catch (NoSuchMethodError err) {
            setFailure(ErrorTag.NoSuchMethodError, err.toString());
            AppLog.e(TAG, "Executing  policy function failed: " + err, err);
            return this;
        } catch (Throwable tt) {
            AppLog.e(TAG, "Original exception:" + tt.getMessage(), tt);
            setFailure(ErrorTag.SevereException, tt.toString());
            AppLog.e(TAG, "Executing  policy function failed: " + tt);
        }

        return this;
    }


    /**
     * Runs the account removal on a new thread and polls status, a shared two-slot array: slot 0
     * becomes 1 on success or 2 on failure, and slot 1 holds the error text. The loop continues
     * while the 10-second deadline has not passed or fewer than 20 one-second sleeps have run.
     * With no answer it waits about 20 seconds before reporting Timeout.
     */
    private void removeEMMAccounts(Context ctx) throws InterruptedException {

        ManagedConfigurationsSupport support = new ManagedConfigurationsSupport(ctx, component);
        support.enableManagedConfigurations();
        final Object status[] = {null, null};
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AndroidForWorkAccountSupport androidForWorkAccountSupport =
                        new AndroidForWorkAccountSupport(ctx, component);

                androidForWorkAccountSupport
                        .removeAllAndroidForWorkAccounts(new WorkAccountsRemovedCallback() {
                            @Override
                            public void onSuccess() {
                                AppLog.i(TAG, "succesful remove");

                                // On success, slot 0 is set to 1 before the flag and string
                                // updates. The polling loop may therefore end while the rest of
                                // this callback is still running.
                                status[0] = 1;
                                MDMWrapper.getInstance().setFlag(Constants.Flags.AFW_AccountRemoved.name());

                                MDMWrapper.storeString(getContext(), Constants.Flags.AFW_AccountSupport.toString(),
                                        "failure" + "|" + "account_removed");
                                MDMWrapper.removeString(Constants.Flags.AFW_AccountSupport.toString());

                            }

                            @Override
                            public void onFailure(WorkAccountsRemovedCallback.Error error) {
                                status[0] = 2;
                                status[1] = error.toString();
                                AppLog.i(TAG, "failed remove " + error.toString());

                            }
                        });
            }
        }).start();

        long now = System.currentTimeMillis() + 10000;
        int seconds = 0;


        AppLog.i(TAG, "Waiting for an answer");
        while (System.currentTimeMillis() < now || (seconds < 20)) {
            seconds++;
            Thread.sleep(1000);

            if (status[0] != null) {
                break;
            }
        }

        if (status[0] == null) {
            setFailure(ErrorTag.Timeout);
        } else {
            // Compares the text form of slot 0, so the Integer 1 gives success. A value of 2 gives
            // InvalidStatus with the error text from slot 1.
            if (("" + status[0]).equals("1")) {
                setSuccess(null);
            } else {

                setFailure(ErrorTag.InvalidStatus, "" + status[1]);
            }
        }


    }

    /**
     * Posts the stored attestation status, result and statement to the mobile endpoint on a new
     * thread, then removes all three keys; when no status is stored, nothing is sent. If the post
     * throws, the removals are skipped and the values stay for a later report.
     */
    private void reportSafetyNet() {

        final AttestationHelper.Status status = AttestationHelper.getSafetyNetStatus();
        if (status == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject root = new JSONObject();
                    JS.putS(root, "action", "setAttestation");
                    JSONObject content = new JSONObject();
                    JS.putS(content, "safetynet_attestation_status",
                            status.name());

                    JS.putS(content, "safetynet_attestation_info", AttestationHelper.getLastSafetyNetResult());


                    JS.putS(content, "safetynet_attestation_statement",
                            AttestationHelper.getLastSafetyNetStatement());

                    root.put("attestationData", content);
                    WebServicesHelper.postRaw(WebServicesHelper.getMobileServiceEndPoint(),
                            root, WebServicesHelper.buildAuth());

                    // and remove
                    MDM.DB().remove(Constants.Keys
                            .SafetyNetAttestation.toString());
                    MDM.DB().remove(Constants.Keys
                            .SafetyNetAttestationResult.toString());
                    MDM.DB().remove(Constants.Keys
                            .SafetyNetAttestationStatement.toString());

                } catch (Throwable e) {
                    AppLog.e(TAG, e.getMessage(), e);
                }
            }
        }).start();

    }

    /**
     * Returns MDMWrapper's encrypted store; the branches above use it for keys read or written
     * through DBB().
     */
    public ThreadSafeEncryptedNoSQLStorage DBB() {
        return MDMWrapper.getInstance().getDB();
    }


    /**
     * Only raises quality: if the current quality is already at or above the requested one,
     * nothing changes. Example: a current NUMERIC with COMPLEX requested sets COMPLEX, while a
     * current ALPHANUMERIC with NUMERIC requested is left alone.
     */
    private void ensureQuality(int quality) {
        if (manager.getPasswordQuality(component) < quality) {
            PasswordQualityHelper.set(manager, component, quality);
        }
    }


    /**
     * Builds a JSON body whose action field is the given name, with one entry per security event,
     * and posts it. If retrieveSecurityLogs returned null, the loop throws, the inner catch logs
     * it, and the post still goes out with only the action field.
     */
    private void send(List<SecurityLog.SecurityEvent> securityEvents, String name) throws Exception {


        JSONObject content = new JSONObject();
        try {
            content.put("action", name);

            JSONArray array = new JSONArray();

            for (SecurityLog.SecurityEvent event : securityEvents) {
                array.put(toJson(event));
            }

            content.put("events", array);
        } catch (Throwable tt) {
            AppLog.w(TAG, tt.getMessage());
        }

        WebServicesHelper.post(WebServicesHelper.getMobileServiceEndPoint(), content, WebServicesHelper.buildAuth());
    }

    /**
     * Below API 28 no event fields are read and an empty object is returned, so the server
     * receives one empty entry per event.
     */
    private JSONObject toJson(SecurityLog.SecurityEvent event) throws JSONException {
        JSONObject json = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            json.put("id", event.getId());
            json.put("data", event.getData());
            json.put("level", event.getLogLevel());
            json.put("tag", event.getTag());
            json.put("time", event.getTimeNanos());
        }

        return json;
    }


    /**
     * Each optional field is applied only when present, and most also require a non-empty string.
     * Numeric fields are read with getI only after that check. Below API 28 the method returns
     * null.
     */
    private ApnSetting buildApnSetting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ApnSetting.Builder builder = new ApnSetting.Builder();
            if (contains("friendlyName")) {
                builder.setEntryName(getS("friendlyName"));
            }
            if (contains("apnName")) {
                builder.setApnName(getS("apnName"));
            }
            if (contains("password") && !StringHelper.isEmpty(getS("password"))) {
                builder.setPassword(getS("password"));
            }
            if (contains("port") && !StringHelper.isEmpty(getS("port"))) {
                builder.setProxyPort(getI("port"));
            }
            if (contains("mvno") && !StringHelper.isEmpty(getS("mvno"))) {
                builder.setMvnoType(getI("mvno"));
            }
            if (contains("mmsPort") && !StringHelper.isEmpty(getS("mmsPort"))) {
                builder.setMmsProxyPort(getI("mmsPort"));
            }
            if (contains("mmsc") && !StringHelper.isEmpty(getS("mmsc"))) {
                builder.setMmsc(Uri.parse(getS("mmsc")));
            }
            if (contains("mmsProxy") && !StringHelper.isEmpty(getS("mmsProxy"))) {
                builder.setMmsProxyAddress(convert(getS("mmsProxy")));
            }
            if (contains("proxy") && !StringHelper.isEmpty(getS("proxy"))) {
                builder.setProxyAddress(convert(getS("proxy")));
            }
            if (contains("user") && !StringHelper.isEmpty(getS("user"))) {
                builder.setUser(getS("user"));
            }
            // Comma-separated type names are combined into one bitmask, ignoring case. Names added
            // to the platform later are set only on API levels that define them, and unknown names
            // add nothing. Example: default,mms gives TYPE_DEFAULT or-ed with TYPE_MMS.
            if (contains("type")) {
                int m = 0;


                for (String t : getComaArray(getS("type"))) {
                    AppLog.i(TAG, "====>t:" + t);
                    if (t.equalsIgnoreCase("default")) {
                        m |= ApnSetting.TYPE_DEFAULT;
                        AppLog.i(TAG, "Set bit mask >> :" + m + " DEFAULT");
                    } else if (t.equalsIgnoreCase("mms")) {
                        m |= ApnSetting.TYPE_MMS;
                    } else if (t.equalsIgnoreCase("dun")) {
                        m |= ApnSetting.TYPE_DUN;
                    } else if (t.equalsIgnoreCase("hipri")) {
                        m |= ApnSetting.TYPE_HIPRI;
                    } else if (t.equalsIgnoreCase("fota")) {
                        m |= ApnSetting.TYPE_FOTA;
                    } else if (t.equalsIgnoreCase("ims")) {
                        m |= ApnSetting.TYPE_IMS;
                    } else if (t.equalsIgnoreCase("VSIM")) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            m |= ApnSetting.TYPE_VSIM;
                        }
                    } else if (t.equalsIgnoreCase("cbs")) {
                        m |= ApnSetting.TYPE_CBS;
                    } else if (t.equalsIgnoreCase("ia")) {
                        m |= ApnSetting.TYPE_IA;
                    } else if (t.equalsIgnoreCase("emergency")) {
                        m |= ApnSetting.TYPE_EMERGENCY;
                    } else if (t.equalsIgnoreCase("mcx")) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            m |= ApnSetting.TYPE_MCX;
                        }
                    } else if (t.equalsIgnoreCase("BIP")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            m |= ApnSetting.TYPE_BIP;
                        }
                    } else if (t.equalsIgnoreCase("xcap")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            m |= ApnSetting.TYPE_XCAP;
                        }
                    } else if (t.equalsIgnoreCase("enterprise")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            m |= ApnSetting.TYPE_ENTERPRISE;
                        }
                    } else if (t.equalsIgnoreCase("supl")) {
                        m |= ApnSetting.TYPE_SUPL;
                        AppLog.i(TAG, "Set bit mask >> :" + m + " SUPL");
                    }


                }

                AppLog.i(TAG, "Set bit mask:" + m);
                builder.setApnTypeBitmask(m);
            }
            // authType is copied only when it equals one of the four known constants. Any other
            // number leaves the builder's default.
            if (contains("authType")) {
                int type = getI("authType");
                if (type == ApnSetting.AUTH_TYPE_CHAP) {
                    builder.setAuthType(ApnSetting.AUTH_TYPE_CHAP);
                }

                if (type == ApnSetting.AUTH_TYPE_NONE) {
                    builder.setAuthType(ApnSetting.AUTH_TYPE_NONE);
                }
                if (type == ApnSetting.AUTH_TYPE_PAP) {
                    builder.setAuthType(ApnSetting.AUTH_TYPE_PAP);
                }
                if (type == ApnSetting.AUTH_TYPE_PAP_OR_CHAP) {
                    builder.setAuthType(ApnSetting.AUTH_TYPE_PAP_OR_CHAP);
                }
            }
            // The operator numeric is mcc followed by mnc as text; for example, mcc 310 and mnc
            // 260 give 310260. It is set only when both keys are present.
            if (contains("mcc") && contains("mnc")) {
                builder.setOperatorNumeric(getS("mcc") + getS("mnc"));
            }


            // Carrier enabled and IPv4 protocol for home and roaming are fixed for every APN built
            // here.
            builder.setCarrierEnabled(true);
            builder.setProtocol(ApnSetting.PROTOCOL_IP).setRoamingProtocol(ApnSetting.PROTOCOL_IP);

            ApnSetting setting = builder.build();

            // build returns null when required fields are missing, and addOverrideApn then fails
            // with InvalidParameters.
            if (setting == null) return null;
            AppLog.i(TAG, "Creating APN:" + setting);
            return setting;
        }
        return null;
    }

    /**
     * Wraps the given text as the host name of an InetAddress built from a fixed four-byte array,
     * so no DNS lookup happens. getByAddress throws only for an array of illegal length, which
     * four bytes is not.
     */
    private InetAddress convert(String ipv4) {
        byte[] domain = new byte[]{0x00, 0x00, 0x00, 0x00};
        try {
            return InetAddress.getByAddress(ipv4, domain);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the JSON array into a String[], dropping this app's own package name, ignoring case,
     * so a suspend list built here never includes this app. A non-string element is turned into
     * text by getString.
     */
    private String[] toStringList(JSONArray disabled, Context ctx) throws JSONException {

        ArrayList<String> all = new ArrayList<>();
        for (int i = 0; i < disabled.length(); i++) {
            String item = disabled.getString(i);
            if (!item.equalsIgnoreCase(ctx.getPackageName())) {
                all.add(item);
            }
        }

        String[] list = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            list[i] = all.get(i);
        }
        return list;
    }

    /**
     * Calls MDMClient.uninstallMe with false; no result is set here.
     */
    private void uninstall() {
        MDMClient.uninstallMe(false);
    }

    /**
     * Runs once: while the AfwProfileProvisioning flag is positive it only logs. Otherwise the
     * activation value loses its first and last characters, is Base64-decoded and saved; the
     * profile name and UserHasBeenNotified state are set, the flag is raised and a notification is
     * shown. A one-character value makes substring throw, which the outer handler reports.
     */
    private void profileProvisioning() throws IOException {
        MDMWrapper wrapper = getPayload().getWrapper();
        String FLAG = Constants.Flags.AfwProfileProvisioning.toString();
        if (wrapper.getFlag(FLAG) > 0) {
            AppLog.w(TAG, "Already a AFW flag");
        } else {
            String activation = getS("activation");
            activation = activation.substring(1, activation.length() - 1);
            String output = new String(Base64.decode(activation));
            wrapper.getDB().setString(Constants.Keys.AFWProvisioningActivation.toString(), output);
            AFWHelper.setProfileName(getS("profileName"));

            AFWHelper.setState(wrapper, AFWHelper.ProvisioningState.UserHasBeenNotified);
            wrapper.setFlag(FLAG);
            wrapper.openGenericNotification(getContext().getString(R.string.afw_notification_title),
                    getContext().getString(R.string.afw_notification_ticker),
                    1023,
                    true,
                    DefaultActivity.class);
        }
    }


    /**
     * Removes this app, by its own package name, as device owner. No result is set here.
     */
    private void clearDeviceOwnerApp() {
        manager.clearDeviceOwnerApp(getPayload().getContext().getPackageName());
    }


    /**
     * For an app installed for this user, enabling means unhiding and disabling means hiding. For
     * a package present but not installed for this user, enabling first enables it as a system app
     * and then unhides it, while disabling only hides it.
     */
    private void enableApp(String packageName, boolean enabled)
            throws PackageManager.NameNotFoundException {

        ApplicationInfo info =
                DeprecationHelper.getUninstalled(packageName, getContext().getPackageManager());

        // installed for the current user (ApplicationInfo.FLAG_INSTALLED)
        boolean isInstalled = (info.flags & 0x00800000) != 0;

        if (isInstalled) {

            manager.setApplicationHidden(component, packageName, !enabled);

        } else {

            if (enabled) {
                manager.enableSystemApp(component, packageName);
                manager.setApplicationHidden(component, packageName, false);
            } else {
                manager.setApplicationHidden(component, packageName, true);
            }

        }
    }

    /**
     * A null bundle clears the managed restrictions of the named package. No result is set here.
     */
    private void clearRestrictions() {
        manager.setApplicationRestrictions(component,
                getS("packageName"),
                null);
    }

    /**
     * Converts the whole parameter object into a Bundle and applies it as the package's
     * restrictions. A second conversion gives the key set for the debug log, while the values are
     * read from the first. Unlike clearRestrictions, this helper sets success.
     */
    private void setRestrictions() {
        Bundle bundle = buildBundleFromParameters();

        Bundle bundle2 = buildBundleFromParameters();
        for (String key : bundle2.keySet()) {
            Object obj = bundle.get(key);
            Log.d(TAG, key + " = " + obj + " (" +
                    (obj != null ? obj.getClass().getSimpleName() : "null") + ")"
            );
        }

        manager.setApplicationRestrictions(component,
                getS("packageName"),
                bundle);
        setSuccess(null);
    }

    private Bundle buildBundleFromParameters() {
        return JSONHelper.convert(getParameters());
    }

    /**
     * When enabled, ACTION_SEND with each listed MIME type is forwarded in both directions between
     * the profiles. When disabled, every cross-profile filter this admin added is cleared, not
     * only the ACTION_SEND one. A malformed MIME type throws before any filter is added.
     */
    private void enableFormwarding() throws IntentFilter.MalformedMimeTypeException {
        if (getB("enabled")) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            for (String mime : getArray(getS("dataTypes"))) {

                filter.addDataType(mime);
            }
            manager.addCrossProfileIntentFilter(component, filter,
                    DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT |
                            DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
        } else {
            manager.clearCrossProfileIntentFilters(component);
        }
    }


}
