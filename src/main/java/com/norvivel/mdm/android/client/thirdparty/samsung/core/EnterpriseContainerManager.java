/*
 * Declares container status codes, activation flags and a container limit of one. createContainer
 * returns false for every callback and flag value, and it neither invokes the callback nor creates
 * anything.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung.core;

public class EnterpriseContainerManager
{
    /**
     * The status codes are distinct ints; only this one is negative, while the others span 90 to
     * 96 with 92 unused.
     */
    public final static int CONTAINER_DOESNT_EXISTS = -1;
    public final static int CONTAINER_INACTIVE = 90;
    public final static int CONTAINER_ACTIVE = 91;
    public final static int CONTAINER_CREATION_IN_PROGRESS = 93;
    public final static int CONTAINER_REMOVE_IN_PROGRESS = 94;
    public final static int CONTAINER_LOCKED = 95;
    public final static int CONTAINER_CREATED_NOT_ACTIVATED = 96;

    /**
     * Flag values 1 and 2 are passed as the flags argument of createContainer, which does not read
     * them.
     */
    public static final int FLAG_ENABLE_CONTAINER_ACTIVATION_FLOW = 1;
    public static final int FLAG_DISABLE_CONTAINER_ACTIVATION_FLOW = 2;

    public static final int MAX_CONTAINER_NUMBER = 1;
    /**
     * Returns false immediately; the callback is never called, so status updates never arrive.
     */
    public static boolean createContainer(final EnterpriseContainerCallback callback, final int flags)
    {
        return false;
    }
}
