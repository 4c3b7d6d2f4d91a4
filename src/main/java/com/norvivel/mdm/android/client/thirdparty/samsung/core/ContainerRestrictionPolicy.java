/*
 * Exposes container restriction toggles through one shared instance from singleton(). The three
 * setters accept a boolean, ignore it and store nothing.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

public class ContainerRestrictionPolicy
{
    public static final ContainerRestrictionPolicy ref = new ContainerRestrictionPolicy();

    public static ContainerRestrictionPolicy singleton()
    {
        return ref;
    }


    public void allowShareList(boolean enable)
    {

    }

    public void setUseSecureKeypad(boolean secureKeypad)
    {

    }

    /**
     * Takes no effect for either true or false.
     */
    public void setCameraState(boolean enable)
    {

    }



}
