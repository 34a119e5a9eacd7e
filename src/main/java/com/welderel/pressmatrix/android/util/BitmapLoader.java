package com.welderel.pressmatrix.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welderel.pressmatrix.android.util.io.EncryptionInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads page images through EncryptionInputStream. Failures are logged and return null or 0
 * instead of throwing.
 */
public class BitmapLoader {

	private static final String LOG_TAG = "BitmapLoader";

	/**
	 * Shared options reused for every decode done by {@link #getDecryptedBitmap(String)}
	 */
	private static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();

	/**
	 * Gets a bitmap according to the given Uri with parameters
	 * 
	 * @param pageUri
	 *            Uri with the bitmap relative or absolute path
	 * @param options
	 *            Specific options for the bitmap generation
	 * @return bitmap
	 */
	public static Bitmap getDecryptedBitmap(String pageUri, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(new File(pageUri));
			EncryptionInputStream eis = new EncryptionInputStream(fis);
			// Null when the file is missing, the data cannot be decoded, or memory runs out.
			bitmap = BitmapFactory.decodeStream(eis, null, options);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found.", e);
		} catch (OutOfMemoryError oome) {
			Log.e(LOG_TAG, "OutOfMemoryError", oome);
		} finally {
			close(fis);
		}

		return bitmap;
	}

	/**
	 * Gets a bitmap according to the given Uri
	 * 
	 * @param pageUri
	 *            Uri with the bitmap relative or absolute path
	 * @return bitmap
	 */
	public static Bitmap getDecryptedBitmap(String pageUri) {
		Bitmap bitmap = null;
		FileInputStream fis = null;

		try {
			// Sets the preferred configuration for the bitmap
			BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
			// No density scaling, so the bitmap keeps the file's pixel size, which
			// generateScaledPagesImages relies on.
			BITMAP_OPTIONS.inScaled = false;
			BITMAP_OPTIONS.inPurgeable = true;

			fis = new FileInputStream(new File(pageUri));
			EncryptionInputStream eis = new EncryptionInputStream(fis);
			bitmap = BitmapFactory.decodeStream(eis, null, BITMAP_OPTIONS);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found.", e);
		} catch (OutOfMemoryError oome) {
			Log.e(LOG_TAG, "OutOfMemoryError", oome);
		} finally {
			close(fis);
		}

		return bitmap;
	}

	/**
	 * Gets the bitmap width according to the given Uri
	 * 
	 * @param pageUri
	 *            Uri with the bitmap relative or absolute path
	 * @return width of the bitmap, 0 if the file was not found
	 */
	public static int getBitmapWidth(String pageUri) {
		int width = 0;
		FileInputStream fis = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the header and allocates no pixels.
			options.inJustDecodeBounds = true;
			fis = new FileInputStream(new File(pageUri));
			EncryptionInputStream eis = new EncryptionInputStream(fis);
			BitmapFactory.decodeStream(eis, null, options);
			width = options.outWidth;
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found.", e);
		} finally {
			close(fis);
		}

		return width;
	}

	/**
	 * Decodes the bitmap, trying a second time if the first attempt failed
	 * 
	 * @param bitmapUri
	 * @return bitmap, or null if both attempts failed
	 */
	public static Bitmap getDecryptedBitmapDoubleTry(String bitmapUri) {
		/*
		 * In some cases decoding the bitmap might fail due to memory availability, so we try twice
		 */

		Bitmap bitmap = getDecryptedBitmap(bitmapUri);
		// The retry runs immediately, with nothing freed in between.
		if (bitmap == null) {
			// Try again if the bitmap is null.
			bitmap = getDecryptedBitmap(bitmapUri);
		}

		return bitmap;
	}

	/**
	 * Creates a scaled bitmap
	 * 
	 * @param originalBitmap
	 * @param width
	 * @param height
	 * @param isFilterEnabled
	 * @return scaled bitmap, else null
	 */
	public static Bitmap getScaledBitmap(Bitmap originalBitmap, int width, int height,
			boolean isFilterEnabled) {
		Bitmap scaledBitmap = null;

		try {
			// Callers must handle null, because out-of-memory is caught here.
			scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, isFilterEnabled);
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "FATAL OOME while scaling bitmap", e);
		}

		return scaledBitmap;
	}

	/** Closes the stream of a read, if it was opened; a failure to close is only logged. */
	private static void close(FileInputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.toString(), e);
			}
		}
	}
}
