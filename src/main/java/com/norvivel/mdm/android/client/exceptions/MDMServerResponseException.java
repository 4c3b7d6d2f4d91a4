/*
 * Checked exception for a failed server response that can carry a Type, a queued flag and the
 * exception that caused it. Each setter returns this, so these values are attached by chaining
 * after construction. The no-argument constructor leaves the message null.
 */
package com.norvivel.mdm.android.client.exceptions;

public class MDMServerResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private boolean queued;
    private Type type;
    private Exception originalException;

    public MDMServerResponseException(String err) {
        super(err);
    }

    public MDMServerResponseException() {
    }

    public boolean getQueued() {
        return this.queued;
    }

    public MDMServerResponseException setQueued(boolean queued) {
        this.queued = queued;
        return this;
    }

    public Type getType() {
        return this.type;
    }

    public MDMServerResponseException setType(Type e) {
        this.type = e;
        return this;
    }

    public Exception getOriginalException() {
        return this.originalException;
    }

    public MDMServerResponseException setOriginalException(Exception e) {
        this.originalException = e;
        return this;
    }

    /**
     * Categories a caller may attach with setType; type stays null unless set, and queued stays
     * false unless setQueued is called.
     */
    public enum Type {
        Queued,
        ParsingError,
        TooSoon,
    }
}
