/*
 * Checked exception that only carries the caller's message text.
 */
package com.norvivel.mdm.android.client.base.exceptions.io;

public class WriteNotAllowedException extends Exception {

	private static final long serialVersionUID = -6060405120994702959L;

	public WriteNotAllowedException(String message) {
        super(message);
    }
}
