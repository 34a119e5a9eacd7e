package com.welderel.pressmatrix.android.task;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the help mags shipped as assets into storage, decrypts their widgets and writes scaled
 * page images. The result is -1 when every mag is ready and 0 on the first failure.
 */
public class SplashAsyncTask extends AsyncTask<Boolean, Void, Integer> {

	private static final String LOG_TAG = SplashAsyncTask.class.getSimpleName();

	/**
	 * Number of help mags shipped in the assets
	 */
	private static final int NUMBER_AVAILABLE_HELP_EMAGS = 2;

	/**
	 * Preferences key holding the version code of the last unpacked help mag
	 */
	private static final String PREFERENCES_LAST_UNPACKED_HELP_EMAG = LOG_TAG
			+ "_preferences_last_unpacked_help_emag";

	/**
	 * Besides receiving the pre/post hooks, this must be an Activity, because unzipFile casts it
	 * to reach the assets.
	 */
	private final IAsyncTaskCallback mCallback;

	/**
	 * Whether the help mag should be shown once the task is finished
	 */
	private boolean mShowHelpEmag = false;

	private final SharedPreferencesHelper mPreferences;

	/**
	 * Constructor
	 * 
	 * @param callback
	 */
	public SplashAsyncTask(IAsyncTaskCallback callback) {
		mCallback = callback;
		mPreferences = PressMatrixApplication.getPreferences();
	}

	@Override
	protected void onPreExecute() {
		mCallback.preTask();
	}

	@Override
	protected Integer doInBackground(Boolean... params) {
		// -1 means success, so a mag whose folder already exists leaves it untouched.
		int result = -1;

		if (params != null && params.length > 0) {
			mShowHelpEmag = params[0];
		}

		// Read once, so that every help mag is compared against the previously stored version
		long lastUnpackedVersion = mPreferences.getLong(PREFERENCES_LAST_UNPACKED_HELP_EMAG, -1);

		// Mag 1 unpacks into content/1 from help_de.emag, and mag 2 into content/2 from
		// help_en.emag.
		for (int currentHelpEmagNumber = 1; currentHelpEmagNumber <= NUMBER_AVAILABLE_HELP_EMAGS; currentHelpEmagNumber++) {

			String unzipFolder = FileHelper
					.getFullPath("content/" + currentHelpEmagNumber);

			// Stays 0 if the package lookup fails, so the stored version then never matches and
			// both mags are unpacked again.
			int versionCode = 0;
			try {
				versionCode = PressMatrixApplication.getApplicationInstance()
						.getPackageManager()
						.getPackageInfo(
								PressMatrixApplication.getApplicationInstance().getPackageName(), 0)
						.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
			}

			// A missing key reads as -1 and also forces a clean re-unpack. Because
			// lastUnpackedVersion was read before the loop, storing it for mag 1 does not spare
			// mag 2.
			if (lastUnpackedVersion != versionCode) {
				// If version number changed then we remove the old file to
				// unzip a new one
				cleanUpHelpEmag(unzipFolder);
			}

			if (!new File(unzipFolder).exists()) {

				String helpEmagName;

				if (currentHelpEmagNumber == Constants.HELP_EMAG_DE_ID) {
					helpEmagName = "help_de.emag";
				} else {
					helpEmagName = "help_en.emag";
				}

				// Unzips the help mag contained in the assets to sdcard
				result = unzipFile(unzipFolder, helpEmagName);

				// An exception occurred while unzipping
				if (result != -1) {
					// Stops at the first unzip failure, and later mags are not attempted.
					return result;
				}

				// Decrypts the widgets of the unpacked mag
				SQLiteDatabase tmpDb = PressMatrixApplication.getDatabaseAdapter().open(
						DatabaseAdapter.OPEN_PREPARE, unzipFolder + "emag.db");
				PrepareMagTask.decryptWidgets(unzipFolder, tmpDb);

				try {
					Log.v(LOG_TAG, "Generating scaled pages...");
					generateScaledPagesImages(tmpDb, unzipFolder);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Generating cropped images failed", e);
					// We clean up the folder where the mag resides
					cleanUpHelpEmag(unzipFolder);

					// Unpacking the mag failed; like an unzip failure, later mags are not attempted
					return 0;
				} finally {
					tmpDb.close();
				}
			}

			// A stored version lets the next start skip every mag whose folder still exists.
			if (result == -1) {
				// Saving the version number of the last mag unpacked
				mPreferences.putLong(PREFERENCES_LAST_UNPACKED_HELP_EMAG, versionCode);
			}
		}

		return result;
	}

	/**
	 * Unzips a file from the assets folder to a target destination
	 * 
	 * @param unzipFolder
	 *            The target folder
	 * @param helpEmagName
	 *            The name of the asset to unzip
	 * @return -1 if no problem was detected, 0 else.
	 */
	private int unzipFile(String unzipFolder, String helpEmagName) {

		ZipInputStream zipInputStream = null;
		AssetManager assets = null;
		ByteArrayOutputStream baos = null;
		ZipEntry ze;
		byte[] buff;
		byte[] bytesInput;
		int count;
		String filename;
		File outputFile;

		try {
			assets = ((Activity) mCallback).getAssets();
			zipInputStream = new ZipInputStream(new BufferedInputStream(assets.open(helpEmagName)));

			while (((ze = zipInputStream.getNextEntry()) != null)) {
				filename = ze.getName();

				/*
				 * Target file of the current entry
				 */
				outputFile = new File(unzipFolder, filename);
				// Directory entries only create the folder and write no file.
				if (ze.isDirectory()) {
					FileHelper.createDirectory(new File(unzipFolder, ze.getName()));
					continue;
				}
				// Archives may omit directory entries, so the parent is created on demand.
				if (!outputFile.getParentFile().exists()) {
					FileHelper.createDirectory(outputFile.getParentFile());
				}
				buff = new byte[1024];
				// Each entry is held fully in memory before writing, so peak memory follows the
				// largest entry.
				baos = new ByteArrayOutputStream();

				while ((count = zipInputStream.read(buff)) != -1) {
					baos.write(buff, 0, count);
				}

				// Unzipping finished
				buff = null;

				bytesInput = baos.toByteArray();

				// The database and media files are copied unmodified
				boolean isScrambled = true;
				// Only emag.db, .mp4 and .mp3 entries are copied with isScrambled false. All other
				// entries pass true.
				if (filename.equals("emag.db")) {
					isScrambled = false;
				} else if (filename.endsWith(".mp4")) {
					isScrambled = false;
				} else if (filename.endsWith(".mp3")) {
					isScrambled = false;
				}

				FileHelper.copy(new ByteArrayInputStream(bytesInput), new FileOutputStream(
						outputFile), isScrambled);
				bytesInput = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// We clean up the folder where the mag resides
			cleanUpHelpEmag(unzipFolder);

			// Removing the folder and the version key makes the next start retry from scratch.
			return 0;
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
				if (zipInputStream != null) {
					zipInputStream.close();
				}
			} catch (IOException e) {
				Log.w(LOG_TAG, "ZipInputStream couln't be closed correctly");
			}
		}

		return -1;
	}

	/**
	 * Cleans up the help mag and delete the version number from preferences
	 * 
	 * @param unzipFolder
	 */
	private void cleanUpHelpEmag(String unzipFolder) {
		File unzipFile = new File(unzipFolder);
		if (unzipFile.exists()) {
			FileHelper.deleteDirectory(unzipFile, true);
		}
		// With the key gone, the next start reads -1 and re-unpacks.
		mPreferences.remove(PREFERENCES_LAST_UNPACKED_HELP_EMAG);
	}

	/**
	 * Save the shrinked-down scaled pages into the generated folder within the mag
	 * directory.
	 */
	private void generateScaledPagesImages(SQLiteDatabase db, String unzipFolder) throws Exception {
		// gets the uris of all pages
		final String[] pagesUri = PressMatrixApplication.getDatabaseAdapter().getPagesUri(db,
				unzipFolder);

		// Does nothing and throws nothing when storage is not accessible.
		if (FileHelper.ensureSdcardAccess()) {

			FileHelper.createDirectory(unzipFolder + "generated/");

			for (String pageUri : pagesUri) {

				DisplayMetrics displayMetrics = PressMatrixApplication.getDisplayMetrics();

				// Decrypting the original page
				Bitmap originalPageBitmap = BitmapLoader.getDecryptedBitmap(pageUri);

				// Calculating the new bitmap size according to a height of 225dp
				float scaleFactor = (float) PrepareMagTask.PREFERRED_PAGETUMBNAIL_SIZE / originalPageBitmap.getHeight();
				// A 1000x1500 page at density 2 gives scaleFactor 0.15, so the result is 300x450 px.
				int width = (int) (originalPageBitmap.getWidth() * scaleFactor * displayMetrics.density);
				int height = (int) (originalPageBitmap.getHeight() * scaleFactor * displayMetrics.density);

				// Resizes bitmap according to the density of the current device
				// The scaled file will be created in the generated folder of the mag

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				Bitmap scaledPageBitmap = Bitmap.createScaledBitmap(originalPageBitmap,
						width, height, true);

				// Compresses the scaled image as PNG into memory
				scaledPageBitmap.compress(Bitmap.CompressFormat.PNG, Constants.COMPRESS_VALUE_MAX_QUALITY, baos);

				File newBitmapFile = new File(unzipFolder + "generated/"
						+ pageUri.substring(pageUri.lastIndexOf("/") + 1));
				FileOutputStream fos = new FileOutputStream(newBitmapFile);
				try {
					// The bytes written are the output of decryptByteArray for the PNG data, not the
					// PNG itself.
					fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
					fos.flush();
				} finally {
					fos.close();
				}
				baos.close();

				// Freeing both bitmaps per page keeps no more than one page pair in memory.
				originalPageBitmap.recycle();
				scaledPageBitmap.recycle();
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		mCallback.postTaskFinished(result, mShowHelpEmag);
	}
}
