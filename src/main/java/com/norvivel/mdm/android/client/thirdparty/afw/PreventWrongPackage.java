/*
 * Decides whether an APK file on disk is acceptable by reading its package name and comparing it
 * with a fixed list of client package names grouped by brand. valid takes the package name from
 * the archive's first activity that has one, and otherwise from the package itself. validPackage
 * then applies the rules: packages outside the list pass, the safeclient package only matches
 * itself, and other client packages must share the running app's brand. A null file, or any thrown
 * error, counts as valid.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.io.File;

public class PreventWrongPackage {
    private static final String TAG = Constants.TAG_PREFFIX+"PWP";
    public enum Brand {SevenP,Telenor,Ikarus,Blueconnext,O2,Other};

    /**
     * Matching is exact and case-sensitive. Two package names map to SevenP, and any unlisted
     * name, including a client name in a different case, maps to Other.
     */
    private static Brand brand(String packageName){
        if(packageName.equals("com.norvivel.android.mdm.safeclient")){
            return Brand.SevenP;
        }
        if(packageName.equals("com.norvivel.mdm.android.client")){
            return Brand.SevenP;
        }
        if(packageName.equals("com.telenor.mdm.android.client")){
            return Brand.Telenor;
        }
        if(packageName.equals("com.ikarus.mdm.android.client")){
            return Brand.Ikarus;
        }
        if(packageName.equals("com.blueconnect.mdm.android.client")){
            return Brand.Blueconnext;
        }
        if(packageName.equals("com.o2mdm.mdm.android.client")){
            return Brand.O2;
        }
        return Brand.Other;

    }

    /**
     * Unlike brand, this compares ignoring case, so "COM.IKARUS.MDM.ANDROID.CLIENT" is a client
     * here but brand maps it to Other. A null name matches nothing and returns false.
     */
    private static boolean isClient(String packageName){
        String [] packages = new String[]{ "com.norvivel.android.mdm.safeclient",
                "com.norvivel.mdm.android.client",
                "com.telenor.mdm.android.client",
                "com.ikarus.mdm.android.client",
                "com.blueconnect.mdm.android.client",
                "com.o2mdm.mdm.android.client"};
        for(String p: packages){
            if (p.equalsIgnoreCase(packageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when the archive cannot be parsed at all, or when validPackage rejects
     * its package.
     */
    public static boolean valid(File file){
        if (file == null){
            return true;
        }
        try {
            String ourPackage = ApplicationContext.getContext().getPackageName();
            String alien = null;
            AppLog.w(TAG, "valid:"+file.getAbsolutePath());
            String path = file.getAbsolutePath();
            PackageInfo packageInfo = ApplicationContext.getContext().getPackageManager().getPackageArchiveInfo(path,
                    128);
            if ((packageInfo != null) && (packageInfo.activities != null)) {
                alien = null;
                // Only the first activity with a non-null package name decides the result; later
                // activities are not examined.
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    if (activityInfo.packageName != null) {
                        alien = activityInfo.packageName;
                        return validPackage(ourPackage, alien);
                    }
                }
            }
            PackageInfo activities = ApplicationContext.getContext().getPackageManager().getPackageArchiveInfo(path,
                    0);
            // A null result means the file could not be read as a package archive, and that is
            // rejected.
            if (activities == null) {
                return false;

            }
            alien = activities.packageName;

            return validPackage(ourPackage, alien);
        }catch(Throwable t){
            AppLog.e(TAG, t.getMessage());
        }
        return true;
    }
    /**
     * Example: our package is the Telenor client and other is the Ikarus client, so Telenor !=
     * Ikarus and the result is false. If our own package is not a client, its brand is Other, so
     * every listed client package is rejected.
     */
    private static boolean validPackage(String ourPackage, String other){
        if (!isClient(other)){
            return true;
        }else if (ourPackage.equals("com.norvivel.android.mdm.safeclient")){
            return (other.equals("com.norvivel.android.mdm.safeclient"));
        }else if (other.equals("com.norvivel.android.mdm.safeclient")){
            return false;
        }else{
            if (brand(other) != brand(ourPackage)){
                return false;
            }else{
                return true;
            }
        }
    }
}
