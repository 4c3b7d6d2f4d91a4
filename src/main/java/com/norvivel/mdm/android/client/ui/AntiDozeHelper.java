/*
 * Tracks whether the app is exempt from Android battery optimization (Doze) and keeps the
 * RemoveBatteryOptimization policy in step with it. The policy is set true while the exemption is
 * missing and false once it is granted or cannot apply. verifyPolicy runs the checks,
 * requestFromTheBackground opens the system exemption prompt, and processResult reads the outcome;
 * all three write the shared static state and lastRequestAt. A second group stores a failed server
 * post in encrypted storage so that sendPendingPayload can resend it, and protect applies a
 * one-time Knox whitelist on matching devices.
 */
package com.norvivel.mdm.android.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.knox.AppIdentity;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.ConnectionReturnCode;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.data.SharedStorageUID;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.web.HTTPPostConnection;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.helpers.ExceptionHelper;
import com.norvivel.mdm.android.client.main.MDMDataGathering;
import com.norvivel.mdm.android.client.main.MDMDeviceInfo;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.preferences.PolicyHelper;

import java.util.ArrayList;
import java.util.List;

public class AntiDozeHelper {
    /**
     * Uninitialized until the first check. Requested when an exemption is due or its prompt was
     * opened. DozeIgnored when exempt or when the context makes it moot. Unavailable when the
     * check throws. UserDidNotConfirm when processResult finds no exemption.
     */
    public enum State {Uninitialized, Requested, Unavailable, DozeIgnored, UserDidNotConfirm};
    /**
     * Static, so it is shared by every caller in the process and starts over as Uninitialized
     * after a process restart.
     */
    private static State state = State.Uninitialized;
    public static final int ANTIDOZE_REQUEST_CODE = 105;

    private final static String TAG = Constants.TAG_PREFFIX + "AntiDoze";

    /**
     * Epoch millis of the latest request or processed result; 0 until one happens.
     */
    static private long lastRequestAt = 0;

    /**
     * Storage keys for a failed connection; saveFailedConnection writes the first four and
     * clearFailedConnection removes them together.
     */
    private static final String ANTIDOZE_LAST_URL =   "antidoze-last-url";
    private static final String ANTIDOZE_LAST_POST =  "antidoze-last-post";
    private static final String ANTIDOZE_LAST_RESULT = "antidoze-last-result";
    private static final String ANTIDOZE_LAST_TIME =  "antidoze-last-time";
    private static final String ANTIDOZE_LAST_CONNECTION_ATTEMPT_TIME =  "antidoze-last-connection-attempt-time";

    /**
     * The checks run in order and the first match returns: work profile, the KME flag, device
     * owner, a stored whitelist marker equal to 1, and finally the live PowerManager answer. Each
     * exempt path sets DozeIgnored and turns the policy off. Only a non-exempt app that matched
     * nothing earlier becomes Requested with the policy on. No prompt is shown from here.
     */
    private static void askUserIfAvailable(Context context) {
        try {

            /**
             * We assume that in WorkProfile we get the permission automatically
             */
            if (AFWHelper.isWorkProfile(context)) {
                state = State.DozeIgnored;
                setPolicy(false);
                return;
            }

            if (MDMWrapper.hasFlag(context, Constants.Flags.KMEDevice.toString())){
                state = State.DozeIgnored;
                setPolicy(false);
                return;
            }

            MDMDeviceInfo info = new MDMDeviceInfo(context);
            String manufacturer = info.getManufacturer();

            /***
             * If we are a LDM, there is no way that we could prohibit deleteing our app,
             * so ANY verification of doze will remove us from the tablet if the user
             * rejects doze protection, in other words, stay inactive.
             * We are a device owner, we just apply.
             */
            if (AFWHelper.isDeviceOwner(context)){
                state = State.DozeIgnored;
                setPolicy(false);
                return;
            }

            /***
             * If this samsung had the app whitelisted, let's not retry
             */
            ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();
            // Reads 0 when nothing was stored, and only the exact value 1 counts as whitelisted.
            long isAlreadyWhitelisted = storage.getLong(Constants.Keys.AppAddedToBatteryOptimizationWhiteList.toString(), 0);
            if (isAlreadyWhitelisted == 1){
                state = State.DozeIgnored;
                setPolicy(false);
                return;
            }



            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {

                lastRequestAt = System.currentTimeMillis();
                state = State.Requested;
                setPolicy(true);
            }else{
                setPolicy(false);
                state = State.DozeIgnored;
            }
        }catch(NoSuchMethodError exp){
            state = State.Unavailable;
            setPolicy(false);
            AppLog.w(TAG, "no anti-doze in this Android build");
        }
        catch(Throwable exp){
            state = State.Unavailable;
            setPolicy(false);
            AppLog.w(TAG, "checkPower failed:" + exp.getMessage());
        }
    }

    private static void setPolicy(boolean enabled){
        PolicyHelper.setPolicy(Constants.PolicyType.RemoveBatteryOptimization, enabled);
    }

    /**
     * Reads the live exemption rather than any result from the prompt, so an exemption granted
     * some other way also counts. There is no try block, so PowerManager errors reach the caller.
     */
    public static void processResult(Context context){

        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(packageName)){
            state = State.DozeIgnored;
            setPolicy(false);
        }
        else{

            setPolicy(true);
            state = State.UserDidNotConfirm;
        }
        lastRequestAt = System.currentTimeMillis();
    }


    private static void ignore() {
        setPolicy(false);
    }


    /**
     * Encodes the exemption as one character: "1" when not exempt (Doze applies), "2" when exempt,
     * and "0" when the check throws.
     */
    public static String getConnectionParameter(Context context) {

        try{
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                return "1";
            }else{
                return "2";
            }

        }catch(Throwable exp){
            return "0";
        }
    }



    /**
     * Returns true both when the prompt is launched and when the app is already exempt. Any
     * failure, including startActivity, sets Unavailable and rethrows as a generic Exception
     * without the cause.
     */
    static public boolean requestFromTheBackground(Context context) throws Exception {

        try{
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent();

            lastRequestAt = System.currentTimeMillis();
            state = State.Requested;

            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The action expects a package URI of the form "package:<name>", for example
            // "package:com.example.app".
            intent.setData(Uri.parse("package:" + packageName));
            context.startActivity(intent);
            return true;
        }else{
            state = State.DozeIgnored;
            return true;
        }
        }catch(Throwable exp){
            state = State.Unavailable;
            throw new Exception("AntiDoze not available");
        }
    }


    /**
     * A null argument leaves that key's earlier value in place, while the time is always
     * overwritten. buildPayloadOnNetworkFailure passes a null code, so any older result code
     * survives. Storage errors are logged, not thrown.
     */
    public static void saveFailedConnection(ConnectionReturnCode code, String url, StringBuffer content) {
        try {
            ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();
            if (url!=null) {
                instance.setString(ANTIDOZE_LAST_URL, url);
            }
            if (content!=null) {
                instance.setString(ANTIDOZE_LAST_POST, content.toString());
            }
            instance.putLong(ANTIDOZE_LAST_TIME, System.currentTimeMillis());

            if (code!=null) {
                instance.setString(ANTIDOZE_LAST_RESULT, "" + code.getCode());
            }
        }catch(Throwable error){
            AppLog.e(TAG, error.getMessage());
        }
    }

    public static void clearFailedConnection(){
        try {
            ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();
            instance.remove(ANTIDOZE_LAST_URL);
            instance.remove(ANTIDOZE_LAST_POST);
            instance.remove(ANTIDOZE_LAST_TIME);
            instance.remove(ANTIDOZE_LAST_RESULT);
        }catch(Throwable error){
            AppLog.e(TAG, error.getMessage());
        }
    }

    public static void saveLastConnectionAttempTime() {
        try{
            ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();
            instance.putLong(ANTIDOZE_LAST_CONNECTION_ATTEMPT_TIME, System.currentTimeMillis());
        }catch(Throwable error){
            AppLog.e(TAG, error.getMessage());
        }
    }

    /**
     * Returns 0 both when nothing was saved and when reading from storage fails.
     */
    public static long getLastConnectionAttemptTime(){
        try{
            ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();
            return instance.getLong(ANTIDOZE_LAST_CONNECTION_ATTEMPT_TIME, 0);
        }catch(Throwable error){
            AppLog.e(TAG, error.getMessage());
        }
        return 0;
    }

    /**
     * Resends only when the URL, body and time all read back non-null. A non-null response clears
     * the stored attempt; otherwise it stays stored for the next call.
     */
    public static void sendPendingPayload() {
        try{
            ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();
            String url = instance.getString(ANTIDOZE_LAST_URL, null);
            String payload = instance.getString(ANTIDOZE_LAST_POST, null);
            String time = instance.getString(ANTIDOZE_LAST_TIME, null);

            if ((url == null) || (payload == null) || (time == null)){
                AppLog.i(TAG,"not a pending payload");
                return;
            }

            HTTPURLParameter parameter = new HTTPURLParameter(url);
            parameter.addContent(payload);
            HTTPPostConnection connection = new HTTPPostConnection(parameter,false);
            String response = connection.connect();
            if (response != null) {
                AppLog.i(TAG, "pending payload sent OK [" + response.length() + " bytes]");
                clearFailedConnection();
            }else{
                AppLog.w(TAG, "not possible to send pending payload");
            }
        }catch(Throwable error){
            ExceptionHelper.appendToLog(error);
        }
    }

    /**
     * Rebuilds the post body from the stored "server_url" record, which supplies url and password.
     * The URL is normalised to end in /mobile/engine.php: a base x becomes x/mobile/engine.php,
     * and a base already ending in /mobile gains only /engine.php.
     */
    public static void buildPayloadOnNetworkFailure(MDMWrapper wrapper) {
        try{
            AppLog.d(TAG,"building payload on network failure...");
            ThreadSafeEncryptedNoSQLStorage instance = ThreadSafeEncryptedNoSQLStorage.getInstance();
            JSONCursor info = instance.find("server_url");
            String url  = info.getString("url");
            String password = info.getString("password");
            if (!url.endsWith("/mobile")){
                url += "/mobile";
            }
            url += "/engine.php";

            MDMDataGathering dataGathering = new MDMDataGathering();
            saveFailedConnection(null, url, dataGathering.gatherData(url,password, wrapper,info,null).buildPost());

        }catch(Throwable error){
            AppLog.e(TAG, error.getMessage());
        }
    }

    /**
     * True only when the check succeeds and the app is not exempt. Older builds or any failure
     * report false and set Unavailable.
     */
    public static boolean isDozeActive(Context context){

        try {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Log.d(TAG,"Doze is active");
                return true;
            }
        }catch(NoSuchMethodError exp){
            state = State.Unavailable;
        }
        catch(Throwable exp){
            state = State.Unavailable;
            AppLog.w(TAG, "checkPower failed:" + exp.getMessage());
        }
        return false;
    }

    public static void verifyPolicy(Context context){
        askUserIfAvailable(context);
    }

    /**
     * Acts only when the manufacturer matches case-insensitively, the stored license state is 1
     * and the KnoxDozeProtection marker is still at its -1 default. The two Knox calls are tried
     * independently of each other. The marker is then set to the current time even if both fail,
     * so the calls are not retried.
     */
    public static void protect(){

        try {
            Context context = ApplicationContext.getContext();
            MDMDeviceInfo info = new MDMDeviceInfo(context);

            String manufacturer = info.getManufacturer();
            if (!manufacturer.equalsIgnoreCase("samsung")){
                return;
            }
            ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();
            long licenseState = storage.getLong(SharedStorageUID.Names.KnoxLicenseState.toString(),-1);
            long applied =  storage.getLong(Constants.Flags.KnoxDozeProtection.name(),-1);

            AppLog.i(TAG,"Doze-protect: a:" + licenseState+" c:" + applied);

            if ((licenseState==1) && (applied<0)) {

                // Stays -1 in the log line below when the whitelist call throws.
                int result = -1;

                try {
                    AppIdentity appIdentity = new AppIdentity(context.getPackageName(), null);
                    result = KNOX3.enterprise().getApplicationPolicy().addPackageToBatteryOptimizationWhiteList(appIdentity);
                } catch (Throwable exp) {
                    AppLog.e(TAG,exp.getMessage(), exp);
                }

                try {
                    List<String> applications = new ArrayList<>();
                    applications.add(context.getPackageName());
                    KNOX3.enterprise().getApplicationPolicy().addPackagesToForceStopBlackList(applications);
                } catch (Throwable exp) {
                    AppLog.e(TAG, exp.getMessage());
                }
                AppLog.i(TAG, "Doze-protect: applying " + result + ":false");
                storage.setLong(Constants.Flags.KnoxDozeProtection.name(),System.currentTimeMillis());
            }

        }catch(Throwable error) {
            AppLog.w(TAG, "Can't protect antidoze:"+error.getMessage());
        }
    }


}
