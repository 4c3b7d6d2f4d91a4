/*
 * Holds one integer constant, imei, whose value is 0.
 */
package com.norvivel.mdm.android.client.ui;

public class DebugMode
{
    public static final int imei = 0;
}
