/*
 * Checked exception that only carries the message text the caller supplies.
 */
package com.norvivel.mdm.android.client.base.exceptions.io;

public class TargetAlreadyExistException extends Exception {

	private static final long serialVersionUID = 8567734729789600882L;

	public TargetAlreadyExistException(String message) {
        super(message);
    }
}
