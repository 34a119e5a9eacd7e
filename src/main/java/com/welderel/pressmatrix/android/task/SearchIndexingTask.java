package com.welderel.pressmatrix.android.task;

import android.os.AsyncTask;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;

/**
 * Indexes one prepared edition for the search. The tasks run one at a time from a queue; the
 * callback lets the queue's owner remove this task and start the next one.
 */
public class SearchIndexingTask extends AsyncTask<Void, Void, Void> {

	public interface Callback {
		void onSearchIndexingFinished();
	}

	private final long mEmagId;
	private final String mEmagPath;
	private final boolean mIsPreview;
	private final Callback mCallback;

	public SearchIndexingTask(long emagId, String emagPath, boolean isPreview, Callback callback) {
		mEmagId = emagId;
		mEmagPath = emagPath;
		mIsPreview = isPreview;
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		new SearchResultDatabaseHelper(PressMatrixApplication.getApplicationInstance()).createAndInsertSearchResultInDb(mEmagId, mEmagPath);
		return null;
	}

	/**
	 * The edition is indexed, so it no longer needs the indexing at the next start.
	 */
	@Override
	protected void onPostExecute(Void result) {
		PressMatrixApplication.getPreferences().remove(
				(mIsPreview ? SharedPreferencesHelper.PREVIEW_NEEDS_SEARCH_INDICATION : SharedPreferencesHelper.EMAG_NEEDS_SEARCH_INDICATION) + mEmagId);
		mCallback.onSearchIndexingFinished();
	}

	/**
	 * A cancelled indexing wrote nothing and keeps its preference, so the next start indexes the
	 * edition again if it is still there. The queue still moves on.
	 */
	@Override
	protected void onCancelled() {
		mCallback.onSearchIndexingFinished();
	}
}
