package com.welderel.pressmatrix.android.task;

/**
 * Callback of a task that runs before the shop opens (SplashAsyncTask): told when the task starts and ends.
 * Implementers are activities.
 */
public interface IAsyncTaskCallback {

	void preTask();

	/**
	 * @param result -1 when the task succeeded, 0 when it failed
	 * @param goAhead true when the caller asked for a follow-up (e.g. opening the help edition)
	 */
	void postTaskFinished(Integer result, boolean goAhead);
}
