/*
 * Performs a remote wipe through DevicePolicyManager, choosing the call by management mode and API
 * level. wipe first runs removingRestrictions, which deletes the files queued by addFileToWipe and
 * lifts the factory-reset user restriction, the factory-reset protection policy and Knox reset
 * blocks. It then reads wipe_parent, wipe_mode and wipe_flags through MDM.DB() to choose between
 * wiping the parent device and the plain wipeData path. Most wipe calls fall back to a retry with
 * no flags, and the two logit overloads send each step to both logcat and AppLog.
 */
package com.norvivel.mdm.android.client.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.security.MDMDeviceAdminReceiver;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.thirdparty.afw.AFWHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class WipeHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "WPHR";

    /**
     * A flags value of 0 means "use the stored wipe_flags"; any nonzero value from the caller
     * wins. For example, wipe(dpm, 0) with wipe_flags stored as 1 on an API 33 device in the first
     * branch calls wipeData(1).
     */
    public static void wipe(DevicePolicyManager dpm, int flags)
    {
        // Restrictions are lifted before the mode is read, and their errors are logged, so the
        // wipe still goes ahead when lifting them fails.
        removingRestrictions(dpm);
        logit(TAG, "Wiping");

        boolean wipe_organisation = false;

        try{
            // Only a stored value of exactly 1 selects the parent wipe. A missing key reads as 0,
            // and a failed read leaves the flag false.
            int value = (int) MDM.DB().getLong("wipe_parent", 0);
            if (value == 1){
                wipe_organisation = true;
            }
        }
        catch(Throwable t){

        }
        String mode = null;
        try {
            mode = MDM.DB().getString("wipe_mode", null);
        }
        catch(Throwable t){

        }
        // A missing key or a failed read falls back to "wipeData". The COPE branch below only
        // tests for "wipeDevice", so any other stored mode acts like this default.
        if (mode == null){
            mode = "wipeData";
        }
        // Stored flags are used only when the caller passes 0. A failed read keeps 0.
        if (flags == 0) {
            try {
                flags = (int) MDM.DB().getLong("wipe_flags", 0);
            }
            catch(Throwable t){

            }
        }

        logit(TAG,"using wipe:" + flags + ":" + wipe_organisation + ":" + mode);

        // There are three branches: MDM.DO() true, AFWHelper.isCOPE() true, or neither.
        // wipe_parent and wipe_mode only matter in the COPE branch.
        if (MDM.DO()){
            try{
                // wipeDevice exists from API 34 (UPSIDE_DOWN_CAKE). Older releases go through
                // wipeData with the same flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    logit(TAG, "wipe device with flags " + flags);
                    dpm.wipeDevice(flags);
                }
                else{
                    logit(TAG, "wipe data (per sdk) with flags " + flags);
                    dpm.wipeData(flags);
                }
            }
            catch(Throwable t){
                logit(TAG, "Can't wipe", t);
                // The retry drops the flags. On API 34 and later an exception from this retry is
                // not caught, so it leaves wipe before "Wiped" is logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    logit(TAG, "wipe device with no flags");
                    dpm.wipeDevice(0);
                }
                else{
                    logit(TAG, "wipe data (per sdk) with no flags");
                    wipeDataWithAndWithoutFlags(dpm, flags);
                }
            }
        }
        else if (AFWHelper.isCOPE()){

            // Either wipe_parent=1 or mode "wipeDevice" targets the parent user. Otherwise only
            // this profile's own wipeData runs.
            if (wipe_organisation || StringHelper.equals(mode, "wipeDevice")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    logit(TAG, "wipe device with flags " + flags);
                    try {

                        // getParentProfileInstance scopes the call to the parent user, so the wipe
                        // reaches beyond the work profile.
                        DevicePolicyManager p = dpm.getParentProfileInstance(MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext()));
                        p.wipeDevice(flags);
                    }
                    catch(Throwable t){
                        // The fallback chain is: parent with flags, then parent with 0, then this
                        // profile's wipeData with flags, then with 0.
                        logit(TAG, "Can't wipe", t);
                        logit(TAG, "wipe parent device with flags " + flags);
                        ComponentName component = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
                        try {
                            logit(TAG, "wipe parent device without flags");
                            DevicePolicyManager p = dpm.getParentProfileInstance(component);
                            p.wipeDevice(0);
                        }
                        catch(Throwable eex){
                            logit(TAG, "Can't wipe", eex);
                            wipeDataWithAndWithoutFlags(dpm, flags);
                        }
                    }
                }
                else{
                    try {
                        DevicePolicyManager p = dpm.getParentProfileInstance(MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext()));
                        p.wipeData(flags);
                    }
                    catch(Throwable t){
                        // Before API 34 there is no flag-less parent retry; control goes straight
                        // to the profile-level wipeData chain.
                        logit(TAG, "Can't wipe", t);
                        logit(TAG, "wipe parent device with flags " + flags);
                        wipeDataWithAndWithoutFlags(dpm, flags);
                    }
                }
            }
            else{
                logit(TAG, "wipe data with flags " + flags);
                wipeDataWithAndWithoutFlags(dpm, flags);
            }
        }
        else{
            wipeDataWithAndWithoutFlags(dpm, flags);
        }
        logit(TAG, "Wiped");
    }

    /**
     * Each step has its own try block, so one failed step does not stop the later ones.
     */
    private static void removingRestrictions(DevicePolicyManager dpm) {
        try{
            String table = Constants.Collections.FilesToDeletBeforeWipe.toString();
            // Each queued record holds a "filename" written by addFileToWipe. A failed delete is
            // only logged, and this loop does not remove the records.
            List<NoSQLObject> files = MDM.DB().getAll(table);
            for(NoSQLObject object:files){
                JSONObject json = object.toJSONCursor();
                String filename = JS.s(json, "filename");
                File removeFile = new File(filename);
                boolean deleted = removeFile.delete();
                logit(TAG, "deleting " + filename + "=" + deleted);
            }
        }
        catch(Throwable t){
            // The try wraps the whole loop, so one exception skips every remaining deletion.
            logit(TAG, t.getMessage());
        }

        logit(TAG, "Wipe removing restriction");
        try {
            // Lifts the DISALLOW_FACTORY_RESET user restriction held by this app's admin
            // component.
            dpm.clearUserRestriction(MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext()), UserManager.DISALLOW_FACTORY_RESET);
        } catch (Throwable t) {
            logit(TAG, "Wipe removing restriction error:" + t.getMessage(), t);
        }
        try{
            // Passing null removes any factory-reset protection policy this admin had set.
            dpm.setFactoryResetProtectionPolicy(MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext()), null);
            AppLog.i(TAG, "Policy removed");
        }
        catch(Throwable t){
            logit(TAG, "Removing policy:" + t.getMessage(), t);
        }


        if (KNOX.isSamsungDevice()) {
            try {
                KNOX3.enterprise().getRestrictionPolicy().allowFactoryReset(true);
            } catch (Throwable t) {
                logit(TAG, "Wipe removing restriction error:" + t.getMessage(), t);
            }

            // On COPE the parent-instance Knox policy is tried as well. If that fails, the plain
            // instance is asked again.
            if (AFWHelper.isCOPE()){
                try {
                    KNOX3.enterprise();
                    EnterpriseDeviceManager work = EnterpriseDeviceManager.getParentInstance(ApplicationContext.getContext());
                    work.getRestrictionPolicy().allowFactoryReset(true);
                } catch (Throwable t) {
                    logit(TAG, "Wipe removing restriction error:" + t.getMessage(), t);
                    try {
                        KNOX3.enterprise().getRestrictionPolicy().allowFactoryReset(true);
                    } catch (Throwable t2) {
                        logit(TAG, "Wipe removing restriction error:" + t.getMessage(), t2);
                    }
                }
            }
        }
    }


    /**
     * Warning-level log to both sinks. Any error is swallowed, so logging never interrupts a wipe
     * step.
     */
    private static void logit(String TAG, String s) {
        try{
            Log.w(TAG, s);
            AppLog.w(TAG, s);
        }
        catch(Throwable t){
            ;
        }
    }

    /**
     * Tries wipeData with the given flags, then once more with 0. An exception from the second
     * call reaches the caller.
     */
    private static void wipeDataWithAndWithoutFlags(DevicePolicyManager dpm, int flags) {
        try{

            logit(TAG, "wipeDataWithAndWithoutFlags (per sdk) with no flags");
            dpm.wipeData(flags);
        }
        catch(Throwable t){
            logit(TAG, "Can't wipe", t);
            logit(TAG, "wipe data (per wp) with no flags");
            dpm.wipeData(0);
        }
    }



    /**
     * Error-level variant that also records the throwable. Like the warning version, it never
     * throws.
     */
    private static void logit(String TAG, String s, Throwable t) {
        try{
            Log.e(TAG, s,t);
            AppLog.e(TAG, s, t);
        }
        catch(Throwable th){
            ;
        }
    }

    /**
     * On API 34 and later, wipeDevice is used only when AFWHelper.isDeviceOwner is true. There is
     * no fallback, so any exception reaches the caller.
     */
    private static void attemptWipe(DevicePolicyManager dpm, int flags) {
        logit(TAG, "attemptWipe:" +flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (AFWHelper.isDeviceOwner(ApplicationContext.getContext())){
                logit(TAG, "wipeDevice:" +flags);
                dpm.wipeDevice(flags);
            }
            else {
                logit(TAG, "wipeData:" + flags);
                dpm.wipeData(flags);
            }
        }
        else {
            logit(TAG, "wipeData:" +flags);
            dpm.wipeData(flags);
        }
    }

    /**
     * Lifts the reset restrictions and deletes the queued files without wiping, using the system
     * DevicePolicyManager.
     */
    public static void removeRestrictions() {
        DevicePolicyManager dpm = (DevicePolicyManager) ApplicationContext.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        removingRestrictions(dpm);
    }

    /**
     * Queues a path in FilesToDeletBeforeWipe. The next wipe or removeRestrictions call tries to
     * delete it.
     */
    public static void addFileToWipe(String path) {
        JSONObject obj = new JSONObject();
        JS.putS(obj, "filename", path);
        MDM.DB().push(Constants.Collections.FilesToDeletBeforeWipe.toString(), obj.toString(), 0);
        AppLog.w(TAG, "Adding " + path);
    }
}
