/*
 * Three fixed four-character tag strings, kept separate from the TAG_PREFFIX scheme.
 */
package com.norvivel.mdm.android.client.base;

public class DebugTags {

    public static final String DefaultActivity = "DATY";
    public static final String DefaultActivityHelper = "DAHH";
    public static final String SSPActivity = "SSPA";

}
