package com.norvivel.mdm.android.client.thirdparty.generic;

/** Just a marker for the Exception.
 */
public class TimeoutException extends Exception {
	/**
	 * A marker with no message or cause. The fixed UID is there because exceptions are
	 * Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
