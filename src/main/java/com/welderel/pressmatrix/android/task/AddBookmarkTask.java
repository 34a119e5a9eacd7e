package com.welderel.pressmatrix.android.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.FileHelper;

/**
 * Stores a bookmark in the database and its thumbnail as bookmarks/&lt;id&gt;.jpg, then reports back
 * on the UI thread.
 */
public class AddBookmarkTask extends AsyncTask<Void, Void, Boolean> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = AddBookmarkTask.class.getSimpleName();

	public interface Callback {
		void bookmarkAddingFinished(boolean success);
	}

	private final Bookmark mBookmark;
	private final Bitmap mThumbnail;
	private final Callback mCallback;

	/**
	 * The thumbnail source may belong to a view (drawing cache, bitmap on screen), so it is copied
	 * here, still on the UI thread. It may be null; then no thumbnail is written.
	 */
	public AddBookmarkTask(Bookmark bookmark, Bitmap thumbnailSource, Callback callback) {
		mBookmark = bookmark;
		mThumbnail = thumbnailSource != null ? thumbnailSource.copy(Bitmap.Config.ARGB_8888, false) : null;
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		long id = PressMatrixApplication.getDatabaseAdapter().insertBookmark(mBookmark);
		mBookmark.id = id;

		if (id != -1) {
			FileHelper.saveBitmapOnDisk(String.valueOf(id), FileHelper.getFullPath(Constants.BOOKMARK_FOLDER),
					mThumbnail, Constants.BOOKMARK_THUMBNAIL_SIZE);
		}
		return id != -1;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The image screens put up a blocker before starting this task.
		if (PressMatrixApplication.isUiBlockerVisible()) {
			PressMatrixApplication.dismissUiBlocker();
		}
		mCallback.bookmarkAddingFinished(success);
	}
}
