/*
 * Migrates older app data to the current layout in a fixed order, then builds derived data. run()
 * first copies an old external-storage folder into the current storage root, which is the only
 * step with no preference flag. It then deletes preview files, resets last-opened page 1 to 0,
 * shrinks generated page images, converts bookmarks and makes their thumbnails, and fills search
 * data for downloaded emags. Each later step checks a preference flag before it runs and sets it
 * afterwards. Bookmark thumbnails made from HTML, text, widget or URL content go through a
 * screen-taker view on the UI thread.
 */
package com.welderel.pressmatrix.android.task;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.ViewHotzone;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.reader.view.PmxScreenTakerView;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MigrationThread extends Thread {
	private final String LOG_TAG = MigrationThread.class.getSimpleName();
	private final Activity mActivity;
	/**
	 * Set when copying the old folder throws; migrateFileSystem reads it to choose which folder it
	 * deletes afterwards.
	 */
	private boolean mError = false;
	/**
	 * Both helpers come from the application once, when the object is built, and every step shares
	 * them.
	 */
	private final SharedPreferencesHelper mPreferences = PressMatrixApplication.getPreferences();
	private final DatabaseAdapter mDatabaseAdapter = PressMatrixApplication.getDatabaseAdapter();

	/**
	 * The activity must hold the view with id activity_splashscreen_screen_taker_view, and its
	 * runOnUiThread carries every call made on that view.
	 */
	public MigrationThread(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		/* migrate previous file system types to new **/
		migrateFileSystem();

		migrateNewPreviewBehavior();

		/* reset last opened page number 1 to 0 for all emags **/
		migrateLastPageNumbers();

		migratePageThumbnails();

		// migrate bookmarks and create their thumbnails
		migrateBookmarks();

		/* create search results for all downloaded emags **/
		migrateSearchResultDatabase();

		// The thread was built without a Runnable, so Thread.run() has no target to call here.
		super.run();
	}

	/**
	 * Deletes the preview files from the content folder
	 */
	private void migrateNewPreviewBehavior() {
		SharedPreferencesHelper preferences = PressMatrixApplication.getPreferences();
		// The result of delete is not checked, so the flag is set after one pass whatever happens
		// to each file.
		if (!preferences.getBoolean("preview_migration_done", false)) {

			// listFiles gives null when the folder is missing or is not a directory, so the loop
			// is skipped and the flag is still set.
			File[] contentFiles = new File(FileHelper.getFullPath("content/")).listFiles();
			if (contentFiles != null) {
				for (File file : contentFiles) {
					if (file.getName().startsWith("preview_")) {
						file.delete();
					}
				}
			}

			preferences.putBoolean("preview_migration_done", true);
		}
	}

	private void migrateLastPageNumbers() {
		// This uses contains rather than the stored value, so any stored value, even false, counts
		// as done.
		if (!mPreferences.contains("last_page_number_migration_done")) {
			Cursor allEmags = mDatabaseAdapter.getAllEmags();
			while (allEmags != null && allEmags.moveToNext()) {
				long currentId = allEmags.getLong(allEmags.getColumnIndex("original_id"));
				// Each row is loaded again as an Emag by its original_id, and only page 1 is
				// rewritten: a stored 1 becomes 0, while 5 stays 5.
				Emag emag = mDatabaseAdapter.getEmag(currentId);
				if (emag.lastOpenedPageNumber == 1) {
					emag.lastOpenedPageNumber = 0;
					mDatabaseAdapter.upsertEmag(emag);
				}
			}

			allEmags.close();
			mPreferences.putBoolean("last_page_number_migration_done", true);
		}
	}

	private void migrateBookmarks() {
		// The flag is not set here; in this class only executeRemainingScreenShotTasks sets it,
		// and only when the screen-taker has no tasks left.
		if (!mPreferences.contains("bookmarks_migration_done")) {
			mDatabaseAdapter.migrateBookmarks();
			createBookmarkThumbnails();
		}
	}

	private void migrateFileSystem() {
		// The old folder is the lower-cased app name directly under the external storage root.
		File oldFolder = new File(Environment.getExternalStorageDirectory(), PressMatrixApplication.getApplicationInstance().getResources()
				.getString(R.string.app_name).toLowerCase());
		if (oldFolder.exists()) {
			try {
				copy(oldFolder, new File(FileHelper.getFullPath("")));
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				mError = true;
			}
		}
		// On success the old folder is deleted, even when it did not exist. On a copy failure the
		// whole current root is deleted and the old folder is kept, so with no flag the next run
		// copies from it again.
		if (!mError) {
			FileHelper.deleteDirectory(oldFolder, true);
		} else {
			FileHelper.deleteDirectory(new File(FileHelper.getFullPath("")), true);
		}
	}

	private void migrateSearchResultDatabase() {
		Context context = PressMatrixApplication.getApplicationInstance().getApplicationContext();
		if (!mPreferences.getBoolean("search_migration_done", false)) {
			Cursor allEmags = mDatabaseAdapter.getAllEmags();

			while (allEmags != null && allEmags.moveToNext()) {
				long currentId = allEmags.getLong(allEmags.getColumnIndex("original_id"));
				// Only emags reported as downloaded are indexed; each gets a fresh helper with its
				// id and its folder "content/<id>".
				if (FileHelper.isEmagDownloaded(currentId, false)) {
					String emagRootPath = FileHelper.getFullPath("content/" + String.valueOf(currentId));
					new SearchResultDatabaseHelper(context).createAndInsertSearchResultInDb(currentId, emagRootPath);
				}
			}
			mPreferences.putBoolean("search_migration_done", true);
			allEmags.close();
		}
	}

	private void migratePageThumbnails() {
		if (!mPreferences.getBoolean("page_thumbnails_migration_done", false)) {
			Cursor allEmags = mDatabaseAdapter.getAllEmags();
			while (allEmags != null && allEmags.moveToNext()) {
				long currentId = allEmags.getLong(allEmags.getColumnIndex("original_id"));
				if (FileHelper.isEmagDownloaded(currentId, false)) {
					// Every file in the emag's "generated" folder is handed on, and each one is
					// overwritten in place by its scaled version.
					String thumbnailsPath = FileHelper.getFullPath("/content/" + currentId + "/generated/");
					String[] pageThumbnails = FileHelper.getAllFiles(thumbnailsPath);
					generateScaledPageImages(thumbnailsPath, pageThumbnails);
				}
			}
			mPreferences.putBoolean("page_thumbnails_migration_done", true);
			allEmags.close();
		}
	}

	// ---------------------------------
	// page images
	// ---------------------------------
	private void generateScaledPageImages(String thumbnailsPath, String[] pageThumbnails) {
		// The new height is PREFERRED_PAGETUMBNAIL_SIZE times the screen density, and the width
		// keeps the aspect ratio. With a preferred size of 200, a 1000x1400 image at density 2
		// gives a scale of 0.1429, a width of 285 and a height of 400.
		if (pageThumbnails != null) {
			for (String pageThumbnail : pageThumbnails) {
				DisplayMetrics displayMetrics = PressMatrixApplication.getDisplayMetrics();
				Bitmap originalPageBitmap = BitmapLoader.getDecryptedBitmapDoubleTry(thumbnailsPath + "/" + pageThumbnail);
				if (originalPageBitmap != null) {
					float scaleFactor = (float) PrepareMagTask.PREFERRED_PAGETUMBNAIL_SIZE / originalPageBitmap.getHeight();
					int width = (int) (originalPageBitmap.getWidth() * scaleFactor * displayMetrics.density);
					int height = (int) (originalPageBitmap.getHeight() * scaleFactor * displayMetrics.density);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Bitmap scaledPage = Bitmap.createScaledBitmap(originalPageBitmap, width, height, true);
					// The PNG bytes go through EncryptionHelper.decryptByteArray before they are
					// written over the original file name. Any exception is printed, and the loop
					// goes on with the next file.
					scaledPage.compress(Bitmap.CompressFormat.PNG, Constants.COMPRESS_VALUE_MAX_QUALITY, baos);
					try {
						File newBitmapFile = new File(thumbnailsPath + "/" + pageThumbnail);
						FileOutputStream fos = new FileOutputStream(newBitmapFile);
						fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
						fos.flush();
						fos.close();
						baos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					originalPageBitmap.recycle();
					scaledPage.recycle();
				}
			}
		}
	}

	/**
	 * Copies recursively: directories are made with mkdirs and files are streamed through
	 * copyAndClose. An IOException stops the copy and reaches migrateFileSystem, which sets
	 * mError.
	 */
	private void copy(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			targetLocation.mkdirs();
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copy(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		} else {
			InputStream input = new FileInputStream(sourceLocation);
			OutputStream output = new FileOutputStream(targetLocation);
			FileHelper.copyAndClose(input, output, false);
		}
	}

	private void createBookmarkThumbnails() {
		// The view is only looked up on this thread. init and the saving path are posted to the UI
		// thread before any screenshot task, and posts from one thread run in the order they were
		// queued.
		final PmxScreenTakerView screenTakerView = (PmxScreenTakerView) mActivity.findViewById(R.id.activity_splashscreen_screen_taker_view);
		initScreenShotTakerView(screenTakerView);
		// get all bookmarks grouped by emag
		ArrayList<List<Bookmark>> emagList = mDatabaseAdapter.getBookmarks(Constants.GET_BOOKMARKS_ALL);

		// iterate over emag list
		for (List<Bookmark> bookmarks : emagList) {
			String rootFolder = FileHelper.getFullPath("content/" + bookmarks.get(0).emag_id);
			// open database
			SQLiteDatabase emagDb = mDatabaseAdapter.open(DatabaseAdapter.OPEN_READER, rootFolder + "emag.db");
			// iterate over bookmark list
			for (Bookmark bookmark : bookmarks) {
				Bitmap bitmap = null;
				// JPEG, video, audio and page bookmarks give a bitmap here and are saved on this
				// thread. HTML, text, widget and URL bookmarks queue HTML to be screenshot, with
				// the bookmark id as file name. Any other type makes no thumbnail.
				switch (bookmark.resource_type) {
					case Constants.RESOURCE_TYPE_JPEG: {
						bitmap = createBitmapFromSourceType(bookmark, rootFolder);
						break;
					}
					case Constants.RESOURCE_TYPE_HTML:
					case Constants.RESOURCE_TYPE_TEXT: {
						String htmlContent = Utils.prepareHtmlContent(EncryptionHelper.getDecryptedFileContent(rootFolder + bookmark.content_path), rootFolder);
						addScreenShotTask(screenTakerView, htmlContent, String.valueOf(bookmark.id));
						break;
					}
					case Constants.RESOURCE_TYPE_VIDEO:
					case Constants.RESOURCE_TYPE_AUDIO: {
						bitmap = createClippedBitmap(bookmark, rootFolder);
						break;
					}
					case Constants.RESOURCE_TYPE_WIDGET: {
						String htmlContent = Utils.getWidgetContent(rootFolder + bookmark.content_path);
						addScreenShotTask(screenTakerView, htmlContent, String.valueOf(bookmark.id));
						break;
					}
					case Constants.RESOURCE_TYPE_PAGE: {
						bitmap = BitmapLoader.getDecryptedBitmap(rootFolder + bookmark.content_path);
						break;
					}
					case Constants.RESOURCE_TYPE_URL: {
						String htmlContent = Utils.prepareUrlAsHtmlContent(bookmark.content_path);
						addScreenShotTask(screenTakerView, htmlContent, String.valueOf(bookmark.id));
						break;
					}
				}
				// Bitmaps are saved under the bookmark id in BOOKMARK_FOLDER, the same folder the
				// screen-taker view writes to.
				if (bitmap != null) {
					FileHelper.saveBitmapOnDisk(String.valueOf(bookmark.id), FileHelper.getFullPath(Constants.BOOKMARK_FOLDER), bitmap,
							Constants.BOOKMARK_THUMBNAIL_SIZE);
				}
			}
			emagDb.close();
		}
		executeRemainingScreenShotTasks(screenTakerView);
	}

	/**
	 * Clippings are cropped from a page, remote sources are fetched from content_path as a URL and
	 * decoded, and anything else is read as a decrypted local file. Download errors are logged and
	 * give null.
	 */
	private Bitmap createBitmapFromSourceType(Bookmark bookmark, String rootFolder) {
		Bitmap bitmap = null;
		if (bookmark.source_type == Constants.SOURCE_TYPE_CLIPPING) {
			bitmap = createClippedBitmap(bookmark, rootFolder);
		} else if (bookmark.source_type == Constants.SOURCE_TYPE_REMOTE) {
			try {
				InputStream input = (InputStream) new URL(bookmark.content_path).getContent();
				try {
					bitmap = BitmapFactory.decodeStream(input);
				} finally {
					input.close();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "::createBitmapFromSourceType:: " + e.getMessage(), e);
			}
		} else {
			bitmap = BitmapLoader.getDecryptedBitmap(rootFolder + bookmark.content_path);
		}
		return bitmap;
	}

	/**
	 * This cuts the first hotzone's rectangle out of the page image, or returns null if there are
	 * no hotzones or the page image can't be loaded. createBitmap throws if the rectangle exceeds
	 * the page bitmap.
	 */
	private Bitmap createClippedBitmap(Bookmark bookmark, String rootFolder) {
		Bitmap bitmap = null;
		// The hotzones are looked up by resource and page id, and the image to crop comes from the
		// page's own content path, not from the bookmark's content_path.
		ArrayList<ViewHotzone> hotzones = mDatabaseAdapter.getHotzones(bookmark.resource_id, bookmark.page_id);
		if (!hotzones.isEmpty()) {
			ViewHotzone clippingHotzone = hotzones.get(0);
			String contentPath = mDatabaseAdapter.getPageResourceContentPath(bookmark.page_id);
			Bitmap bitmapToClipp = BitmapLoader.getDecryptedBitmapDoubleTry(rootFolder + contentPath);
			if (bitmapToClipp != null) {
				bitmap = Bitmap.createBitmap(bitmapToClipp, clippingHotzone.mX, clippingHotzone.mY, clippingHotzone.mWidth, clippingHotzone.mHeight);
			}
		}
		return bitmap;
	}

	private void initScreenShotTakerView(final PmxScreenTakerView screenTakerView) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				screenTakerView.init();
				screenTakerView.setSavingPath(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER));
			}
		});
	}

	private void addScreenShotTask(final PmxScreenTakerView screenTakerView, final String htmlContent, final String fileName) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				screenTakerView.addScreenShotTask(htmlContent, fileName);
			}
		});
	}

	private void executeRemainingScreenShotTasks(final PmxScreenTakerView screenTakerView) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (screenTakerView.hasTasks()) {
					screenTakerView.executeRemainingTasks();
				} else {
					// The flag is set only when no tasks are pending at this moment; otherwise
					// executeRemainingTasks runs and the flag stays unset here.
					mPreferences.putBoolean("bookmarks_migration_done", true);
				}
			}
		});
	}
}
