/*
 * Exposes container password settings through one shared instance reachable via singleton(). Every
 * setter discards its admin component and numeric or boolean arguments and keeps no state. Each
 * boolean method returns false without side effects. Calling the setters in any order therefore
 * leaves nothing to read back, and nothing here reports an effect to the caller.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

import android.content.ComponentName;

import java.util.List;

public class ContainerPasswordPolicy
{
    /**
     * Eagerly built shared instance returned by singleton().
     */
    public static final ContainerPasswordPolicy _ref = new ContainerPasswordPolicy();

    public static ContainerPasswordPolicy singleton()
    {
        return _ref;
    }

    public void setMaximumCharacterSequenceLength(int s)
    {

    }

    public void setMaximumTimeToLock(ComponentName admin, int timeMs)
    {

    }

    public void setPasswordVisibilityEnabled(boolean visibilityenabled)
    {

    }

    public void setMaximumCharacterOccurrences(int maximumoccurrences)
    {

    }

    public void setPasswordExpires(ComponentName admin, int days)
    {

    }

    public void setMaximumNumericSequenceLength(int maximumnumericlength)
    {

    }

    public void setPasswordHistory(ComponentName admin, int passwordhistorycount)
    {

    }

    public void setMaximumFailedPasswordsForDeviceDisable(ComponentName admin, int num)
    {

    }

    public void setPasswordQuality(ComponentName admin, int quality)
    {

    }

    /**
     * Always false, so a caller branching on success takes its failure path.
     */
    public boolean resetPassword()
    {
        return false;
    }

    public void setMinPasswordComplexChars(ComponentName admin, int minimumComplexChars)
    {

    }

    /**
     * Reports false for every call, regardless of any setters called before it.
     */
    public boolean isActivePasswordSufficient()
    {
        return false;
    }

    /**
     * The list is not read, so null or duplicate entries make no difference.
     */
    public boolean setForbiddenStrings(List<String> forbiddenstringlist)
    {
        return false;
    }

    public boolean enforcePwdChange()
    {
        return false;
    }

    public void setMinimumCharacterChangeLength(int minimumcharactersdifferent)
    {

    }

    public void setPasswordMinimumLength(ComponentName admin, int minimumlength)
    {

    }
}
