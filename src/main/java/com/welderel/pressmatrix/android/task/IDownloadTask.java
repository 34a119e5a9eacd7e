package com.welderel.pressmatrix.android.task;

import android.os.AsyncTask;

/**
 * A download the DownloadManager queues and runs one at a time.
 */
public interface IDownloadTask {

	void startDownload();

	/**
	 * @return true when the download was running and got cancelled
	 */
	boolean stopDownload();

	long getDownloadId();

	AsyncTask.Status getStatus();
}
