/*
 * Wraps the Knox SDK behind static helpers that resolve managers and policies from the application
 * context. Container-scoped accessors first call getContainerId, which takes the first id from
 * KnoxContainerManager.getContainers(), and then ask EnterpriseKnoxManager for that container, so
 * each call re-queries the current container list. Device-wide helpers go through
 * EnterpriseDeviceManager or CustomDeviceManager. Version helpers translate
 * EnterpriseDeviceManager.getAPILevel() into a numeric code or an underscore-separated string.
 * License removal reads a stored key from encrypted storage and hands it to
 * KnoxCompatibilityLayer.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.mdm.android.client.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.mdm.android.client.thirdparty.samsung.SecurityPolicy;

import java.util.List;

public class KNOX3
{
    private static final String TAG = Constants.TAG_PREFFIX + "K3";

    public static boolean isKNOX3()
    {
        // Performs a substring search for that fixed text within the decimal string from
        // getSDKVersion.
        return getSDKVersion().contains("KNOX_ENTERPRISE_SDK_VERSION_3");
    }

    public static String getSDKVersion()
    {
        // Concatenating with an empty string gives the plain decimal form, for example level 24
        // becomes "24".
        int version = EnterpriseDeviceManager.getAPILevel();
        return "" + version;
    }

    public static EnterpriseDeviceManager enterprise()
    {
        return EnterpriseDeviceManager.getInstance(ApplicationContext.getContext());
    }

    /**
     * Resolves exactly the same way as container(), using the first container id or 0 when none
     * exist.
     */
    public static KnoxContainerManager workspace()
    {
        return manager().getKnoxContainerManager(getContainerId());
    }

    public static EnterpriseKnoxManager manager()
    {
        return EnterpriseKnoxManager.getInstance(ApplicationContext.getContext());
    }

    public static KnoxContainerManager container()
    {
        return manager().getKnoxContainerManager(getContainerId());
    }

    public static boolean hasKnoxContainer()
    {
        // Unlike hasContainer, this does not catch failures, so an exception from the SDK
        // propagates to the caller.
        List<Integer> containers = KnoxContainerManager.getContainers();

        if ( containers == null )
        {
            return false;
        }
        return containers.size() > 0;
    }
    public static int getContainerId()
    {
        List<Integer> containers = KnoxContainerManager.getContainers();

        // Falls back to 0 when the list is null or empty, and callers then request the manager for
        // id 0.
        if (containers == null || containers.size() == 0) {
            return 0;
        }
        // With several containers only the first listed id is used; for example [150, 151] yields
        // 150.
        return containers.get(0);
    }

    /**
     * Same result as hasKnoxContainer, but any Throwable, including Errors, yields false instead
     * of propagating.
     */
    public static boolean hasContainer()
    {
        try
        {
            List<Integer> containers = KnoxContainerManager.getContainers();

            if (containers == null)
            {
                return false;
            }
            return containers.size() != 0;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static boolean isCompatibleWithKnox()
    {
        try
        {
            // The result is discarded; the call serves only as a probe, and any Throwable it
            // raises marks the device incompatible.
            KnoxContainerManager.getContainers();
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Looks up the manager for an explicit id, bypassing the first-container choice made by
     * getContainerId.
     */
    public static KnoxContainerManager container(int id)
    {
        return manager().getKnoxContainerManager(id);
    }

    public static PasswordPolicy getContainerPasswordPolicy() {
        // Re-resolves the container on each call, so a null manager from EnterpriseKnoxManager
        // makes this throw NullPointerException.
        return container().getPasswordPolicy();
    }

    public static com.samsung.android.knox.container.BasePasswordPolicy getBasePasswordPolicy() {
        return  container().getBasePasswordPolicy();
    }

    public static KioskMode getKiosk() {
        return enterprise().getKioskMode();
    }

    public static MultiUserManager getMultiUser() {
        return enterprise().getMultiUserManager();
    }

    /**
     * Returns the local MiscPolicy instance, not an SDK object, so no context or container lookup
     * happens.
     */
    public static MiscPolicy getMiscPolicy() {
        return MiscPolicy.singleton();
    }

    public static SecurityPolicy getSecurityPolicy() {
            return SecurityPolicy.singleton();
    }

    public static ContainerApplicationPolicy getContainerApplicationPolicy() {
        return ContainerApplicationPolicy.singleton();
    }

    public static ContainerConfigurationPolicy getContainerConfigurationPolicy()
    {
        // Depends on container() and inherits its id 0 fallback when no container exists.
        return container().getContainerConfigurationPolicy();
    }

    public static EnterpriseVpnPolicy getEnterpriseVPNPolicy() {
        return EnterpriseVpnPolicy.singleton();
    }

    /**
     * No try block, so any failure from CustomDeviceManager reaches the caller.
     */
    public static void powerOffDevice()
    {
        CustomDeviceManager.getInstance().getSystemManager().powerOff();
    }

    /**
     * Maps levels 6 through 24 one-to-one onto three-digit codes, in parallel with
     * getSDKVersionString; for example, level 17 gives 250 here and "2_5" there. Every level above
     * 24 collapses to 301, and levels below 6 return 0. A failure in getAPILevel is logged as a
     * warning and also yields 0, so 0 cannot tell an unsupported level from an error.
     */
    public static int getKNOXVersionNumber()
    {
        try
        {
            int version = EnterpriseDeviceManager.getAPILevel();
            if ( version == 6 )
            {
                return 100;
            }
            else if ( version == 7  )
            {
                return 101;
            }
            else if ( version == 8 )
            {
                return 102;
            }
            else if ( version == 9 )
            {
                return 110;
            }
            else if ( version == 10 )
            {
                return 120;
            }
            else if ( version == 11 )
            {
                return 200;
            }
            else if ( version == 12 ) {
                return 210;
            }
            else if ( version == 13 ) {
                return 220;
            }
            else if ( version == 14 ) {
                return 230;
            }
            else if ( version == 15 ) {
                return 240;
            }
            else if ( version == 16 ) {
                return 241;
            }
            else if ( version == 17 ) {
                return 250;
            }
            else if ( version == 18 ) {
                return 251;
            }
            else if ( version == 19 ) {
                return 260;
            }
            else if ( version == 20 ) {
                return 270;
            }
            else if ( version == 21 ) {
                return 271;
            }
            else if ( version == 22 ) {
                return 280;
            }
            else if ( version == 23 ) {
                return 290;
            }
            else if ( version == 24 ) {
                return 300;
            }
            else if ( version > 24 ) {
                return 301;
            }
            else
            {
                return 0;
            }
        }
        catch (Throwable t)
        {
            AppLog.w(TAG,"version:"+t.getMessage(), t);
            return 0;
        }
    }

    /**
     * Returns null for levels below 6, for any level without a branch, and on failure, so callers
     * must null-check. Levels 37 and above all map to "3_10". Unlike getKNOXVersionNumber,
     * failures are logged only when Release.VERBOSE is set.
     */
    public static String getSDKVersionString()
    {
        try
        {
            int version = EnterpriseDeviceManager.getAPILevel();
            if (version == 6) {
                return "1_0_0";
            } else if (version == 7) {
                return "1_0_1";
            } else if (version == 8) {
                return "1_0_2";
            } else if (version == 9) {
                return "1_1";
            } else if (version == 10) {
                return "1_2";
            } else if (version == 11) {
                return "2_0";
            } else if (version == 12) {
                return "2_1";
            } else if (version == 13) {
                return "2_2";
            } else if (version == 14) {
                return "2_3";
            } else if (version == 15) {
                return "2_4";
            } else if (version == 16) {
                return "2_4_1";
            } else if (version == 17) {
                return "2_5";
            } else if (version == 18) {
                return "2_5_1";
            } else if (version == 19) {
                return "2_6";
            } else if (version == 20) {
                return "2_7";
            } else if (version == 21) {
                return "2_7_1";
            } else if (version == 22) {
                return "2_8";
            } else if (version == 23) {
                return "2_9";
            } else if (version == 24) {
                return "3_0";
            } else if (version == 25) {
                return "3_1";
            } else if (version == 26) {
                return "3_2";
            } else if (version == 27) {
                return "3_2_1";
            } else if (version == 28) {
                return "3_3";
            } else if (version == 29) {
                return "3_3";
            } else if (version == 30) {
                return "3_4_1";
            } else if (version == 31) {
                return "3_5";
            } else if (version == 32) {
                return "3_6";
            } else if (version == 33) {
                return "3_7";
            } else if (version == 35)
            {
                return "3_8";
            } else if (version == 36) {
                return "3_9";
            } else if (version >= 37) {
                return "3_10";
            } else {
                return null;
            }
        }
        catch (Throwable t)
        {
            if (Release.VERBOSE)
            {
                AppLog.w(TAG,"version:"+t.getMessage(), t);
            }
            return null;
        }
    }
    /**
     * Looks up the license key saved under Constants.Keys.KnoxLicenseUsed and, if one exists, asks
     * KnoxCompatibilityLayer to remove it with the given context. When no key is stored nothing
     * happens. Every Throwable, from storage or from the removal call, is logged at error level
     * and swallowed, so callers get no signal of failure.
     */
    public static void removeLicense(Context context)
    {
        try
        {
            ThreadSafeEncryptedNoSQLStorage singleton = ThreadSafeEncryptedNoSQLStorage.getInstance();
            String key = singleton.getString(Constants.Keys.KnoxLicenseUsed.toString(), null);

            if ( key != null )
            {
                AppLog.i(TAG,"Removing previously used license");
                KnoxCompatibilityLayer.removeLicense(context,key);
            }
        }
        catch (Throwable t)
        {
            AppLog.e(TAG,t.getMessage(),t);
         }

    }

    public static String getDeviceId()
    {
        // Uses the application context, not a caller-supplied one; a null policy from the
        // compatibility layer would throw NullPointerException here.
        return KnoxCompatibilityLayer.getTransparentExchangeAccountPolicy(ApplicationContext.getContext()).getDeviceId();
    }
}
