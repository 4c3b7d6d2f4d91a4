/*
 * Holds one app-installation request: where the app comes from, its package name and version, the
 * command's fcid and the install target. The public constructor normalizes a raw source in a fixed
 * order: first it maps it to a portable path and records whether that is non-empty, then it
 * rewrites Google Play web detail links to the market scheme, and last it splits off a "#version"
 * suffix. build creates a payload from values that are already known and skips that normalization.
 * After construction, findPackageName or extractPackageName fill in the package name, which
 * findIfAlreadyInstalled needs before it can return true.
 */
package com.norvivel.mdm.android.client.filecommands;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.fileio.DriveRemap;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallationPayload {
    private static final String TAG = Constants.TAG_PREFFIX + "InstallationPayload";

    private String source;
    private int fcid;
    /**
     * The source as first received, kept unchanged for buildReport while source itself is
     * rewritten.
     */
    private String initialSsource;
    private boolean validName;
    private String packageName;
    /**
     * Null means no version is known; hasVersion reports exactly this.
     */
    private String version;
    private String appName;
    private DelayedInstallationHelper.Target target;
    private boolean shortcut;

    public InstallationPayload(String source, int fcid,
                               DelayedInstallationHelper.Target t) {

        this.initialSsource = source;
        this.fcid = fcid;
        this.target = t;

        // fixSource runs before findVersion, so the scheme rewrite sees the whole string;
        // findVersion then cuts at the first '#'. For example, a Play web link ending
        // "id=com.x#2.1" becomes a market-scheme source for com.x with version "2.1".
        validateSource();
        fixSource();
        findVersion();
    }

    private InstallationPayload(DelayedInstallationHelper.Target t) {
        this.target = t;
    }

    /**
     * Bypasses validateSource, fixSource and findVersion, so initialSsource stays null, validName
     * stays false and version stays unset unless set later.
     */
    public static InstallationPayload build(String source,
                                            String packageName,
                                            int fcid,
                                            DelayedInstallationHelper.Target t,
                                            boolean shortcut) {

        InstallationPayload pl = new InstallationPayload(t);
        pl.setSource(source);
        pl.setPackageName(packageName);
        pl.setFcid(fcid);
        pl.setTarget(t);
        pl.setShortcut(shortcut);

        return pl;
    }

    /**
     * Everything after the first '#' becomes the version and is removed from source; a source with
     * no '#' leaves version unchanged.
     */
    private void findVersion() {
        int posHash = source.indexOf("#");
        if (posHash >= 0) {
            setVersion(source.substring(posHash + 1));
            source = source.substring(0, posHash);
        }
    }

    /**
     * validName is true only if the portable path is non-empty.
     */
    private void validateSource() {
        source = FileCommand.getPortablePath(ApplicationContext.getContext(), initialSsource);
        validName = source.length() != 0;
    }

    public int getFcid() {
        return fcid;
    }

    private void setFcid(int fcid) {
        this.fcid = fcid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isValidName() {
        return validName;
    }

    /**
     * Only the http and https forms of the Play details prefix are rewritten; any other source is
     * left as it is.
     */
    private void fixSource() {
        if (null == source) {
            return;
        }
        if (source.startsWith("https://play.google.com/store/apps/details?id=")) {
            source = source.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
        } else if (source.startsWith("http://play.google.com/store/apps/details?id=")) {
            source = source.replace("http://play.google.com/store/apps/details?id=", "market://details?id=");
        }
    }

    /**
     * Clears packageName first, so a source not in market-scheme form leaves it null and returns
     * false even if a package name was set earlier.
     */
    public boolean findPackageName() {
        setPackageName(null);
        if (source.startsWith("market://details?id=")) {
            setPackageName(source.substring("market://details?id=".length()));
            return true;
        }
        return false;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * With absolute false the source is left untouched.
     */
    public void remapAsFile(boolean absolute) {
        if (absolute) {
            this.source = DriveRemap.remapDriveName(this.source);
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns false without asking AppManager while no package name is known; the version passed
     * on may be null.
     */
    public boolean findIfAlreadyInstalled(Context context) {
        if (null != packageName) {
            return AppManager.isAppInstalled(context, getPackageName(), getVersion(), target);
        }

        return false;
    }

    /**
     * Serializes the request state for reporting; appName and shortcut are not included, and a
     * JSON failure returns the message prefixed with "ERROR:" instead of throwing.
     */
    public String buildReport() {
        try {
            return (new JSONObject())
                    .put("fcid", fcid)
                    .put("initialSource", initialSsource)
                    .put("validName", validName)
                    .put("source", source)
                    .put("version", version)
                    .put("packageName", packageName)
                    .put("target", target)
                    .toString();
        } catch (JSONException e) {
            return "ERROR:" + e.getMessage();
        }
    }

    public boolean hasVersion() {
        return version != null;
    }

    /**
     * Parses the archive at source. It first takes the package name of the first activity that has
     * one, which leaves version unchanged. Without such an activity it parses again with no flags
     * and takes both the package name and versionName. It returns false only when that second
     * parse fails.
     */
    @SuppressWarnings("deprecation")
    public boolean extractPackageName(Context context) {
        String filePath = getSource();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (null != pi && null != pi.activities) {
            for (ActivityInfo activityInfo : pi.activities) {
                if (null != activityInfo.packageName) {
                    this.packageName = activityInfo.packageName;
                    AppLog.d(TAG, "packageName found = [" + this.packageName + "]");
                    return true;
                }
            }
        }
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, 0);

        if (packageInfo == null) {
            return false;
        }
        this.packageName = packageInfo.packageName;
        this.version = packageInfo.versionName;

        return true;
    }

    /**
     * Falls back to the package name when no display name was set, so it can still return null.
     */
    public String getAppName() {
        return appName == null ? packageName : appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public DelayedInstallationHelper.Target getTarget() {
        return this.target;
    }

    private void setTarget(DelayedInstallationHelper.Target t) {
        target = t;
    }

    public boolean getShortcut() {
        return this.shortcut;
    }

    public void setShortcut(boolean shortcut) {
        this.shortcut = shortcut;
    }
}
