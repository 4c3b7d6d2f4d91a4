/*
 * Exposes container application operations through one shared instance reachable via singleton().
 * None of the methods reads its arguments or keeps state. Each boolean query or action returns a
 * fixed value; removal from the install allow list gives true and the rest give false. Every array
 * or list getter returns null, and every list-taking mutator returns at once. Callers must
 * null-check the getters and must not treat a false result as proof of a device-side refusal.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

import com.norvivel.mdm.android.client.thirdparty.samsung.ApplicationContainerCallback;

import java.util.List;

public class ContainerApplicationPolicy
{
    /**
     * Created once at class load; singleton() and KNOX3.getContainerApplicationPolicy() both hand
     * back this object.
     */
    public static final ContainerApplicationPolicy ref = new ContainerApplicationPolicy();

    public static ContainerApplicationPolicy singleton()
    {
        return ref;
    }

    /**
     * The callback is never invoked, so a caller waiting on it for completion will not be
     * notified.
     */
    public boolean uninstallPackage(String packagename, ApplicationContainerCallback callback)
    {
        return false;
    }

    public boolean stopApp(String s)
    {
        return false;
    }

    public boolean startApp(String s, Object o)
    {
        return false;
    }

    public boolean setEnableApplication(String s)
    {
        return false;
    }

    public boolean setDisableApplication(String s)
    {
        return false;
    }

    /**
     * Returns true for any input, including null, so callers see success without any list being
     * changed.
     */
    public boolean removePackageFromInstallWhiteList(String s)
    {
        return true;
    }

    /**
     * Returns null rather than an empty array; iterating the result without a null check throws
     * NullPointerException.
     */
    public String[] getPackages()
    {
        return null;
    }

    /**
     * Like the other list getters here, yields null instead of an empty list.
     */
    public List<String> getPackagesFromInstallWhiteList()
    {
        return null;
    }

    public List<String> getPackagesFromClearDataWhiteList()
    {
        return null;
    }

    public List<String> getPackagesFromClearCacheWhiteList()
    {
        return null;
    }

    public boolean getApplicationStateEnabled(String packageName)
    {
        return false;
    }

    public boolean isPackageInInstallWhiteList(String packageName)
    {
        return false;
    }

    public boolean addPackageToInstallWhiteList(String packageName)
    {
        return false;
    }

    public List<String> getPackagesFromClearCacheBlackList()
    {
        return null;
    }

    public List<String> getPackagesFromClearDataBlackList()
    {
        return null;
    }

    /**
     * Ignores the list entirely; passing null or an empty list behaves the same as passing
     * entries.
     */
    public void addPackagesToClearCacheWhiteList(List<String> list)
    {

    }

    public void addPackagesToClearDataWhiteList(List<String> list)
    {

    }

    public void removePackagesFromClearCacheBlackList(List<String> list)
    {

    }

    public void removePackagesFromClearCacheWhiteList(List<String> list)
    {

    }

    public void removePackagesFromClearDataWhiteList(List<String> list)
    {

    }

    public void removePackagesFromClearDataBlackList(List<String> list)
    {

    }

    public void addPackagesToClearDataBlackList(List<String> list)
    {

    }

    public void addPackagesToClearCacheBlackList(List<String> list)
    {

    }


}
