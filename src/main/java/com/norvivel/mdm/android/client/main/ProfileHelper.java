package com.norvivel.mdm.android.client.main;

/**
 * Holds a task name and its start time for profiling.
 */
class ProfileHelper {
	private final String task;
	private final long tic;

	/**
	 * The start time is taken when the object is built.
	 */
	public ProfileHelper(String task) {
		this.task = task;
		this.tic = System.currentTimeMillis();
	}

	public void tick(String msg) {
	}

}
