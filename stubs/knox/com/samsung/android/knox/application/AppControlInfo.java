// Stand-in for the Knox SDK class com.samsung.android.knox.application.AppControlInfo (the real one exists only on
// Samsung devices): one administrator's entries of an application list.
package com.samsung.android.knox.application;

import java.util.List;

public class AppControlInfo {
    public String adminPackageName;
    public List<String> entries;
}
