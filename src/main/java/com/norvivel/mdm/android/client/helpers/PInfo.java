/*
 * Plain holder of four fields that start as empty strings and zero.
 */
package com.norvivel.mdm.android.client.helpers;

class PInfo {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;


}
