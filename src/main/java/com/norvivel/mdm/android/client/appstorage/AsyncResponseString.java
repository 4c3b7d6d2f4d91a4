/*
 * Callback given the throwable an app install finished with.
 */
package com.norvivel.mdm.android.client.appstorage;

public interface AsyncResponseString
{
    void appInstallFinish(Throwable throwable);
}
