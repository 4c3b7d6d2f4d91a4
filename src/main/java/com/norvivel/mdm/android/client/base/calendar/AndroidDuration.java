/*
 * Turns a length in milliseconds into a string of whole seconds, dropping any remainder: 90500
 * gives "P90S".
 */
package com.norvivel.mdm.android.client.base.calendar;

public class AndroidDuration {
	private final int seconds;

	public AndroidDuration(long duration) {
		this.seconds = (int) (duration / 1000);
	}

	@Override
	public String toString() {
		
		return "P" + seconds + "S";
	}
}
