/*
 * Defines a two-value Destination enum (Device or Container), a log tag and a private
 * MDMDeviceAdmin field.
 */
package com.norvivel.mdm.android.client.main;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.security.MDMDeviceAdmin;

public class MDMPasswordPolicy
{
    private static final String TAG = Constants.TAG_PREFFIX + "PasswordPolicy";

    public enum Destination
    {
        Device,
        Container
    }

    private MDMDeviceAdmin deviceAdmin;
}
