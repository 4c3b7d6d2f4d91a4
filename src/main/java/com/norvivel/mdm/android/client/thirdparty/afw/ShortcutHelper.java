/*
 * Places home-screen shortcuts to other apps on request, and clears them when those apps are
 * uninstalled. add either places a Knox home shortcut directly on Samsung devices when MDM.DO() is
 * true, or queues a CreateShortcut command in the policy user command list, keyed by package.
 * Requests for apps not yet installed wait in the "shortcut_requests" collection; process queues
 * them once the app appears, or drops them after 24 hours. create asks the launcher to pin a
 * shortcut from such a JSON object and records it in "created_shortcuts", which
 * onApplicationUninstalled deletes along with the app's shortcuts.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.MDM;
import com.norvivel.mdm.android.client.base.data.JSONCursor;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.tools.WarningHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.RootHelper;
import com.norvivel.mdm.android.client.security.NoSQLObject;
import com.norvivel.mdm.android.client.thirdparty.samsung.KNOX;
import com.norvivel.mdm.android.client.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;
import com.norvivel.mdm.android.client.ui.AppToast;
import com.norvivel.mdm.android.client.ui.JS;
import com.norvivel.mdm.android.client.ui.PoliciesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "SHC";

    /**
     * add returns Success when a matching shortcut already exists or Knox placed one, and
     * WaitForUser when the request was queued or deferred.
     */
    public enum Return {Success, WaitForUser, Error};
    public static Return add(JSONObject o) throws JSONException {
        String packageName = JS.s(o, "packageName");
        // check if we already have it
        try {
            ShortcutManager sm = ApplicationContext.getContext().getSystemService(ShortcutManager.class);
            // The existing-shortcut check needs getShortcuts with match flags, which exists only
            // from Android R. Below R the request always proceeds. Any shortcut type counts if its
            // intent targets the package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<ShortcutInfo> allShortcuts = sm.getShortcuts(ShortcutManager.FLAG_MATCH_MANIFEST | ShortcutManager.FLAG_MATCH_DYNAMIC | ShortcutManager.FLAG_MATCH_PINNED | ShortcutManager.FLAG_MATCH_CACHED);
                for (ShortcutInfo s : allShortcuts) {
                    if (StringHelper.equals(s.getIntent().getPackage(), packageName)) {
                        return Return.Success;
                    }
                }
            }
        }catch(Throwable t){
            AppLog.w(TAG, t.getMessage(), t);
        }

        // The input is copied so the caller's object is not modified. The key takes the form
        // "CreateShortcut|" plus the package name, and createdAt is what process measures the
        // 24-hour expiry from.
        JSONObject root = new JSONObject(o.toString());
        root.put("type", Constants.PolicyType.CreateShortcut.toString());
        // no duplications of shortcuts
        String key = Constants.PolicyType.CreateShortcut + "|" + packageName;
        // adds or replace
        root.put("key", key);
        // if app given is not installed wait 24 hours
        root.put("createdAt", System.currentTimeMillis());

        if (RootHelper.isPackageInstalled(packageName,ApplicationContext.getContext())) {
            if (KNOX.isSamsungDevice() && MDM.DO()) {

                // If Knox cannot add the shortcut, knox returns null and the request falls through
                // to the queued policy command.
                Return r = knox(packageName, KNOX3.enterprise().getApplicationPolicy());
                if (r!=null) return r;
            }
            MDM.DB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), key, root.toString(), 0);
            MDMWrapper.getInstance().clearPolicyTimer();

            AppLog.i(TAG,"Directly creating policy for shortcut:"+packageName);

            return Return.WaitForUser;
        }else{
            // Any earlier request for the same package is deleted first, so at most one pending
            // request per package stays in the list. It is keyed by the bare package name.
            String otherKey = packageName;
            String list = "shortcut_requests";
            MDM.DB().deleteWithKey(list, otherKey);
            MDM.DB().safePushAs(list, otherKey, root.toString(), 0);
            return Return.WaitForUser;
        }
    }

    /**
     * Any existing Knox home shortcut for the package is deleted first, with errors ignored.
     * Returns Success when the add succeeds, and null otherwise so callers can fall back to the
     * policy command.
     */
    private static Return knox(String packageName, ApplicationPolicy ap) {
        try {
            ap.deleteHomeShortcut(packageName, null);
        }catch (Throwable t2) {
        }
        if (ap.addHomeShortcut(packageName, null)){
            return Return.Success;
        }
        return null;
    }

    /**
     * installedApps is turned into a map used as a set for lookups. Any Throwable is passed to
     * WarningHelper and stops processing of the remaining requests.
     */
    public static void process(ArrayList<String> installedApps){
        try {
            HashMap<String,Boolean> map = new HashMap<>();
            for(String s : installedApps){
                map.put(s,true);
            }
            long now = System.currentTimeMillis();
            LinkedList<NoSQLObject> list = MDM.DB().getAll("shortcut_requests");
            if (list == null) list = new LinkedList<>();
            for(NoSQLObject o : list){

                JSONObject item = o.toJSONCursor();
                long created = JS.l(item, "createdAt");
                // 1000*60*60*24 is 86,400,000 ms and fits in an int. A request created 25 hours
                // ago is deleted without producing a shortcut.
                if (now - created > 1000 * 60 * 60 * 24){
                    // has expired
                    AppLog.i(TAG, item.toString() + "=> expired ");
                    MDM.DB().delete("shortcut_requests", (int) o.getId());
                    continue;
                }
                String packageName = JS.s(item, "packageName");
                if (map.containsKey(packageName)){
                    AppLog.i(TAG, item.toString() + "=> created policy");
                    // A matched request is deleted before the shortcut is attempted, so it is
                    // handled once whether Knox or the queued command ends up making it.
                    MDM.DB().delete("shortcut_requests", (int) o.getId());

                    // As in add, Knox is used only on Samsung devices where MDM.DO() is true, and
                    // a Knox success skips the policy command.
                    if (KNOX.isSamsungDevice()) {
                        if (MDM.DO()) {
                            if (knox(packageName, KNOX3.enterprise().getApplicationPolicy())!=null) {
                                continue;
                            }
                        }
                    }
                        // item was stored by add, so it already carries the key and createdAt. The
                        // command pushed here matches what add queues for an installed app.
                        JSONObject root = new JSONObject(item.toString());
                        root.put("type", Constants.PolicyType.CreateShortcut.toString());
                        String key = Constants.PolicyType.CreateShortcut + "|" + packageName;
                        MDM.DB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), key, root.toString(), 0);
                        MDMWrapper.getInstance().clearPolicyTimer();
                        AppLog.i(TAG,"Created new policy:"+root.toString());
                }else{
                    AppLog.i(TAG, "Package name: "+packageName+" not found yet for shortcut");
                }
            }
        }catch(Throwable t){
            WarningHelper.forTheRecord(t);
        }
    }

    /**
     * Returns the drawable's own bitmap when it has one; otherwise it renders the drawable into a
     * new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if ((drawable instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }


        // A drawable with no intrinsic size reports zero or a negative value, such as -1, which
        // createBitmap would reject, so a 1x1 bitmap is used instead.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle, so the bounds are set to
        // cover the whole canvas.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * All failures are caught and shown as a toast, so the declared exceptions never reach the
     * caller. That includes a null launch intent for a package with no launcher activity.
     */
    public static void create(JSONObject o, final Activity activity) throws JSONException, PackageManager.NameNotFoundException {
        try {
            String label = o.getString("appName");
            ShortcutManager manager = ApplicationContext.getContext().getSystemService(ShortcutManager.class);
            String packageName = o.getString("packageName");
            try {
                // drop the existing shortcuts of this package
                List<ShortcutInfo> pinnedShortcuts = manager.getPinnedShortcuts();
                // The ids collected are those of pinned shortcuts whose intent targets the
                // package; an error here is logged and the creation continues.
                ArrayList<String> ids = new ArrayList<>();
                for (ShortcutInfo info : pinnedShortcuts) {
                    if (StringHelper.equals(info.getIntent().getPackage(), packageName)){
                        ids.add(info.getId());
                    }
                }
                manager.removeDynamicShortcuts(ids);
            }catch(Throwable t){
                AppLog.i(TAG, "Removing all existing");
            }
            Intent intent = ApplicationContext.getContext().getPackageManager().getLaunchIntentForPackage(packageName);

            PackageManager pm = activity.getPackageManager();
            // A shortcut intent must carry an action, so ACTION_MAIN is set explicitly.
            intent.setAction(Intent.ACTION_MAIN);
            Drawable appIcon = pm.getApplicationIcon(packageName);
            Bitmap bitmap = drawableToBitmap(appIcon);
            Icon ic = Icon.createWithBitmap(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AppLog.i(TAG, "ic:" + ic.getType());
            }
            // The app label doubles as the shortcut id, so two apps with the same label would
            // share an id.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(ApplicationContext.getContext(), label)
                    .setIntent(intent)

                    .setShortLabel(label)

                    .setIcon(Icon.createWithBitmap(bitmap))
                    .build();


            // The result intent is wrapped in a broadcast PendingIntent, with request code 0 and
            // no flags, and passed as the callback for the pin request.
            Intent pinnedShortcutCallbackIntent = manager.createShortcutResultIntent(shortcut);
            PendingIntent successCallback = PendingIntentHelper.getBroadcast(ApplicationContext.getContext().getApplicationContext(), 0,
                    pinnedShortcutCallbackIntent,0 /* flags */);
            manager.requestPinShortcut(shortcut, successCallback.getIntentSender());
            // The record is keyed by package name so that onApplicationUninstalled can find and
            // delete it.
            MDM.DB().safePushAs("created_shortcuts",packageName,o.toString(), 0);
        }catch(Throwable t){
            AppToast.makeText(2, activity, t.getMessage());
        }
    }

    /**
     * getApplicationIcon throws NameNotFoundException when the package is not installed, and that
     * exception propagates to the caller.
     */
    public static Bitmap createIcon(JSONObject o, PoliciesActivity activity)  throws JSONException, PackageManager.NameNotFoundException {
        String packageName = o.getString("packageName");
        Drawable appIcon = activity.getPackageManager().getApplicationIcon(packageName);
        Bitmap bitmap = ShortcutHelper.drawableToBitmap(appIcon);
        MDM.DB().getAll("app_updates");
        return bitmap;
    }

    /**
     * The stored record is deleted first. The shortcuts are then logged, and those whose intent
     * targets the package are disabled and removed. Errors from the shortcut steps are logged
     * only.
     */
    public static void onApplicationUninstalled(String packageName){
        JSONCursor cursor = MDM.DB().find("created_shortcuts", packageName);
        if (cursor != null){
            MDM.DB().delete("created_shortcuts", (int) cursor._id);
            AppLog.v(TAG,"onApplicationUninstalled("+packageName+"): found with id "+cursor._id);
        }else{
            AppLog.v(TAG,"onApplicationUninstalled("+packageName+"): not found");
        }
        AppLog.v(TAG,"onApplicationUninstalled("+packageName+"): List of existing shortcuts");

        try {
            ShortcutManager manager = ApplicationContext.getContext().getSystemService(ShortcutManager.class);
            for (ShortcutInfo info : manager.getDynamicShortcuts()) {
                AppLog.v(TAG,"dynamic:"+info.getPackage()+":"+info.getActivity().getPackageName());
            }
            for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                AppLog.v(TAG,"pinned:"+info.getPackage()+":"+info.getActivity().getPackageName());
            }

            ArrayList<String> ids = new ArrayList<>();
            // Below Android R no ids are collected, so the calls below operate on an empty list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<ShortcutInfo> allShortcuts = manager.getShortcuts(ShortcutManager.FLAG_MATCH_MANIFEST | ShortcutManager.FLAG_MATCH_DYNAMIC | ShortcutManager.FLAG_MATCH_PINNED | ShortcutManager.FLAG_MATCH_CACHED);
                for (ShortcutInfo info : allShortcuts) {
                    AppLog.v(TAG,"all:"+info.getId()+"=>"+info.getPackage()+":"+info.getActivity().getPackageName() + ":"+info.getIntent().getPackage());
                    if (StringHelper.equals(info.getIntent().getPackage(), packageName)){
                        ids.add(info.getId());
                    }
                }
            }

            // disableShortcuts runs even when ids is empty. The removals below are skipped in that
            // case.
            manager.disableShortcuts(ids);

            if (ids.size()>0) {
                manager.removeDynamicShortcuts(ids);
            }
            // removeLongLivedShortcuts exists only from Android R, which is why the version is
            // checked again.
            if (ids.size()>0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                manager.removeLongLivedShortcuts(ids);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<ShortcutInfo> allShortcuts = manager.getShortcuts(ShortcutManager.FLAG_MATCH_MANIFEST | ShortcutManager.FLAG_MATCH_DYNAMIC | ShortcutManager.FLAG_MATCH_PINNED | ShortcutManager.FLAG_MATCH_CACHED);
                for (ShortcutInfo info : allShortcuts) {
                    AppLog.v(TAG, "AFTER all:" + info.getId() + "=>" + info.getPackage() + ":" + info.getActivity().getPackageName() + ":" + info.getIntent().getPackage());
                }
            }
            AppLog.v(TAG,"onApplicationUninstalled("+packageName+"): removeDynamicShortcuts "+ids.size());

        }catch(Throwable t){
            AppLog.e(TAG,"onApplicationUninstalled("+packageName+"): error "+t.getMessage(), t);

        }



    }
}
