package com.welderel.pressmatrix.android.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Measures how long a phase of work takes and logs it.
 */
public class TimeKeeper {

	private static final String LOG_TAG = "TimeKeeper";

	private String mLabel;
	private long mStartTime;

	public void startTimeKeeping(String label) {
		mLabel = label;
		mStartTime = SystemClock.elapsedRealtime();
	}

	public void stopTimeKeeping() {
		Log.d(LOG_TAG, ":: " + mLabel + " :: " + (SystemClock.elapsedRealtime() - mStartTime) + " ms");
	}
}
