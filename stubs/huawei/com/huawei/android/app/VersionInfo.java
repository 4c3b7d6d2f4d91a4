// Stand-in for the Huawei MDM SDK's VersionInfo (no vendor SDK here). There is no vendor API on
// the host, so it reports API version "0".
package com.huawei.android.app;

public class VersionInfo {

    public static String getApiVersion() {
        return "0";
    }
}
