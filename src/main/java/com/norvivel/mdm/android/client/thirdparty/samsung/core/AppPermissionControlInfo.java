/*
 * Holds an admin package name together with a map from string keys to sets of strings.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

import java.util.HashMap;
import java.util.Set;

public class AppPermissionControlInfo
{
    public String adminPackageName;
    public HashMap<String, Set<String>> mapEntries;
}
