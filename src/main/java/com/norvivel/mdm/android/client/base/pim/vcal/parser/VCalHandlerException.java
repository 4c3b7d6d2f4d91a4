package com.norvivel.mdm.android.client.base.pim.vcal.parser;

/**
 * An exception thrown by the {@link IVCalHandler} to notify the reader to skip.
 */
public class VCalHandlerException extends Exception {

    /**
     * Carries no message or cause. Callers recognise it by type alone.
     */
    private static final long serialVersionUID = 1L;

}
